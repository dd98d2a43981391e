package unnamed;

/**
 * 排行榜挑战的结算：赢了按奖励倍数加积分，输了只提示
 */
final class ArenaMatch {

    /**
     * 结束挑战，won 为 1 表示战胜对手、0 表示失败
     */
    public static void finish(int won) {
        if (won == 1) {
            // rewardMultiplier is 1, 2 or 4 by the opponent's level against the player's, set by
            // the ranking screen when the challenge started.
            int points = 10 * GameData.rewardMultiplier;
            // A win adds 10 × rewardMultiplier to save value 8, so multiplier 4 adds 40, the
            // figure the banner shows.
            GameCanvas.saveData.values[8] += points;
            UiRenderer.setBanner("战胜" + GameData.opponentName + "，积分+" + String.valueOf(points));
        } else {
            UiRenderer.setBanner("挑战" + GameData.opponentName + "失败");
        }
    }
}
