package unnamed;

/**
 * The game's side of the online platform: it turns the platform's results into what the game
 * shows, under the game's lock (the frame loop's), so a result never lands between the game's
 * own steps. Every result's message is the status screen 41 shows. A rank list (result id 9)
 * also fills screen 38's leaderboard (the first ten: score and nickname), ends its network wait,
 * and puts the players whose data value carries their stats into screen 37's lists: the data
 * value is RankEntry.statData ('|'-separated: 0 the side, 1 for 正派 and 2 for 邪派, 1 the level,
 * 2 the wins, 3 the losses, 4 HP, 5 MP, 6 attack, 7 defence, up to field 25), and the k-th such
 * player of a side takes place k of that side's list; the places after them are emptied.
 */
final class PlatformListener implements GameListener {
    private Object lock;

    PlatformListener(Object lock) {
        this.lock = lock;
    }

    public void onResponse(int id, Response result) {
        synchronized (lock) {
            // Every result sets the status text, not only rank lists.
            GameData.networkStatusText = result.getMessage();
            if (id != 9) {
                return;
            }
            Entity[] entries = SmsSender.sender.getItems();
            // The leaderboard holds at most ten entries; fewer entries give shorter arrays.
            int shown = entries.length < 10 ? entries.length : 10;
            String[] scores = new String[shown];
            String[] names = new String[shown];
            for (int i = 0; i < shown; i++) {
                scores[i] = String.valueOf(entries[i].score);
                names[i] = entries[i].nickname;
            }
            GameData.leaderboardScores = scores;
            GameData.leaderboardNames = names;
            GameData.networkTicks = 0;
            int righteous = 0;
            int evil = 0;
            for (int i = 0; i < entries.length; i++) {
                String[] parts = UiRenderer.splitByChar(entries[i].dataValue, '|');
                // Fields 0..25 are needed; a null data value or fewer fields skips the player.
                if (parts == null || parts.length < 26) {
                    continue;
                }
                int[] stats = new int[26];
                try {
                    // Field 0, the side, stays text. Fields 1..25 must all be integers, though
                    // only 1..7 are kept.
                    for (int k = 1; k < 26; k++) {
                        stats[k] = Integer.parseInt(parts[k]);
                    }
                } catch (NumberFormatException e) {
                    // Stats a challenge could not read make no list entry.
                    continue;
                }
                RankEntry entry = new RankEntry();
                entry.name = entries[i].nickname;
                entry.id = entries[i].uid;
                entry.score = entries[i].score;
                entry.statData = entries[i].dataValue;
                entry.level = stats[1];
                entry.wins = stats[2];
                entry.losses = stats[3];
                entry.hp = stats[4];
                entry.mp = stats[5];
                entry.attack = stats[6];
                entry.defense = stats[7];
                // A side other than "1" or "2", or a list that is already full, drops the player.
                if ("1".equals(parts[0]) && righteous < GameData.righteousRanking.length) {
                    GameData.righteousRanking[righteous++] = entry;
                } else if ("2".equals(parts[0]) && evil < GameData.evilRanking.length) {
                    GameData.evilRanking[evil++] = entry;
                }
            }
            // The places no player filled hold an empty entry, so 37 draws all its rows.
            while (righteous < GameData.righteousRanking.length) {
                GameData.righteousRanking[righteous++] = new RankEntry();
            }
            while (evil < GameData.evilRanking.length) {
                GameData.evilRanking[evil++] = new RankEntry();
            }
        }
    }
}
