package unnamed;

/**
 * The fishing mini-game (screen 43). One bait gives CASTS casts. In each cast the float waits a
 * random time, then a fish bites for BITE_TICKS ticks: pressing 5 while it bites lands it, pressing
 * before the bite scares it off, and not pressing lets it go. The animation set has three
 * animations: 0 the float waiting, 1 the bite, 2 the catch.
 */
final class YuAnimation {
    private static final int CASTS = 3;
    /**
     * The bite window, in calls to update.
     */
    private static final int BITE_TICKS = 12;
    /**
     * [0] casts done, [1] fish lost, [2] fish caught (item 97), [3] rare catches (item 20).
     */
    public int[] rewards = new int[4];
    private Actor actor;
    private SpriteAnimator sprite;
    // 1 waiting for a bite, 2 biting, 3 landing a catch, 4 showing the result, 0 idle.
    private int state;
    private int timer;
    private String status;

    YuAnimation(String anuPath, String imagePath) {
        actor = new Actor();
        actor.load(anuPath);
        actor.setImage(0, UiRenderer.loadImage(imagePath));
        sprite = new SpriteAnimator(actor);
    }

    /**
     * Starts a new session with the rewards cleared.
     */
    public final void play() {
        // Cleared here, so a replay starts again from cast 1.
        for (int i = 0; i < rewards.length; i++) {
            rewards[i] = 0;
        }
        sprite.setOffset(GameData.screenWidth / 2, GameData.screenHeight / 2);
        cast();
    }

    private void cast() {
        state = 1;
        timer = UiRenderer.randomRange(30, 80);
        status = "\u7b49\u5f85\u9c7c\u513f\u4e0a\u94a9...";
        sprite.setAnimation(0);
    }

    /**
     * Ends a cast; after the last one the result stays up for 40 ticks.
     */
    private void endCast() {
        rewards[0]++;
        // Every cast ends here exactly once, lost or caught, so three calls end the session.
        if (rewards[0] < CASTS) {
            cast();
            return;
        }
        // State 4 only shows the result; key 5 cuts its 40 ticks short.
        state = 4;
        timer = 40;
        status = "\u672c\u6b21\u9493\u9c7c\u7ed3\u675f";
    }

    public final void input(int key) {
        // Only key 5 acts, in every state.
        if (key != 5) {
            return;
        }
        switch (state) {
            case 1:
                // Pressing before the bite counts as a lost fish and ends the cast.
                rewards[1]++;
                UiRenderer.setMessage("\u9c7c\u8dd1\u4e86\uff01");
                endCast();
                break;
            case 2:
                // One catch in five is the rare one.
                if (UiRenderer.randomBelow(5) == 0) {
                    rewards[3]++;
                } else {
                    rewards[2]++;
                }
                // A press while landing falls to default and does nothing.
                state = 3;
                timer = 20;
                status = "\u9493\u5230\u4e86\uff01";
                sprite.setAnimation(2);
                break;
            case 4:
                // The next update ends the session.
                timer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Advances one tick; returns 1 once the session is over, else 0.
     */
    public final int update() {
        // Once over, update keeps returning 1 until play starts a new session.
        if (state == 0) {
            return 1;
        }
        // The catch plays once; the other animations loop.
        if (state == 3) {
            sprite.playOnce();
        } else {
            sprite.playLooped();
        }
        switch (state) {
            case 1:
                // Pre-decrement: a timer of n gives n ticks.
                if (--timer <= 0) {
                    state = 2;
                    timer = BITE_TICKS;
                    status = "\u9c7c\u4e0a\u94a9\u4e86\uff01\u5feb\u63095\u952e\uff01";
                    sprite.setAnimation(1);
                }
                break;
            case 2:
                if (--timer <= 0) {
                    rewards[1]++;
                    UiRenderer.setMessage("\u9c7c\u8dd1\u4e86\uff01");
                    endCast();
                }
                break;
            case 3:
                if (--timer <= 0) {
                    endCast();
                }
                break;
            case 4:
                if (--timer <= 0) {
                    // Set so later calls return 1 at once.
                    state = 0;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void draw() {
        UiRenderer.clearScreen(-15192468);
        sprite.paint(UiRenderer.graphics, 0, 0);
        // After the last cast rewards[0] equals CASTS, so the counter stops at 3/3 instead of 4/3.
        UiRenderer.drawTextWithShadow("\u9493\u9c7c " + String.valueOf(rewards[0] < CASTS ? rewards[0] + 1 : CASTS) + "/" + String.valueOf(CASTS), 5, 5, -1063680, 1);
        UiRenderer.drawTextWithShadow(GameData.itemNames[97] + " " + String.valueOf(rewards[2]), 5, 25, -1, 1);
        UiRenderer.drawTextWithShadow(GameData.itemNames[20] + " " + String.valueOf(rewards[3]), 5, 45, -1, 1);
        UiRenderer.drawTextWithShadow(status, 5, GameData.screenHeight - 25, -1, 1);
    }
}
