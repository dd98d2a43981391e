package unnamed;

/**
 * 开锁小游戏：每把锁一条横杆，光标在杆上来回移动，按确认键停下，停在亮区内就打开这把锁
 */
final class LockPicker {

    // Per lock: 0 waiting for the first press, 1 the cursor moves, 2 stopped (judged on the next
    // pick).
    public int[] pinState;
    // Cursor x per lock, in pixels from the left end of the bar.
    public int[] cursorX;
    public int lockIndex;
    // Ticks left while the cursor moves. GameCanvas sets 32 when a lock starts; at 0 the pick
    // fails.
    public int timer;
    public int lockCount;
    public int barWidth;
    // [lock][pattern][zone] = {start x, end x}; {0, 0} is no zone.
    public int[][][][] segments;
    // Pattern by lock skill: a higher pattern has more and wider zones.
    public int patternIndex;
    public int rewardItem;
    public int rewardCount;
    private int step;

    // Left end of each lock's three zones; every lock has its own layout.
    private static final int[][] zoneStarts = {{30, 100, 160}, {60, 130, 16}, {90, 10, 150}, {120, 40, 160}, {150, 70, 16}};

    LockPicker() {
        this.pinState = new int[5];
        this.cursorX = new int[5];
        // With a 200 px bar and 8 px steps a sweep takes 25 ticks, so a 32-tick timer allows one
        // pass and part of the way back.
        this.barWidth = 200;
        this.step = 8;
        // Zones a pattern does not fill stay {0, 0}.
        this.segments = new int[5][6][3][2];
        for (int lock = 0; lock < 5; ++lock) {
            for (int pattern = 0; pattern < 6; ++pattern) {
                // Patterns 0-1 have one zone, 2-3 two and 4-5 three; zones widen by 4 px a pattern.
                int width = 16 + 4 * pattern;
                // pattern / 2 + 1 zones: patterns 0-1 get one, 2-3 get two, 4-5 get three.
                for (int zone = 0; zone <= pattern / 2; ++zone) {
                    this.segments[lock][pattern][zone][0] = zoneStarts[lock][zone];
                    this.segments[lock][pattern][zone][1] = zoneStarts[lock][zone] + width;
                }
            }
        }
    }

    /**
     * 每帧推进：0 进行中，1 失败，2 打开一把锁，3 全部打开
     */
    public final int pick() {
        int lock = this.lockIndex;
        // A chest with no (more) locks is open.
        if (lock >= this.lockCount) {
            // A lockCount of 0 opens at once.
            return 3;
        }

        if (this.pinState[lock] == 1) {
            // The cursor runs to the end of the bar and back until the timer runs out.
            this.cursorX[lock] += this.step;
            if (this.cursorX[lock] >= this.barWidth) {
                // The cursor is clamped to the bar's ends and turns back there.
                this.cursorX[lock] = this.barWidth;
                this.step = -this.step;
            } else if (this.cursorX[lock] <= 0) {
                this.cursorX[lock] = 0;
                this.step = -this.step;
            }

            // The timer counts down only while the cursor moves.
            if (--this.timer <= 0) {
                return 1;
            }
            return 0;
        }

        if (this.pinState[lock] == 2) {
            int[][] zones = this.segments[lock][this.patternIndex];
            for (int zone = 0; zone < zones.length; ++zone) {
                // {0, 0} slots are skipped; both zone ends count as inside.
                if ((zones[zone][0] != 0 || zones[zone][1] != 0) && this.cursorX[lock] >= zones[zone][0] && this.cursorX[lock] <= zones[zone][1]) {
                    ++this.lockIndex;
                    // The step is reset so the next lock's cursor starts moving right.
                    this.step = 8;
                    return this.lockIndex >= this.lockCount ? 3 : 2;
                }
            }
            // A stop outside every zone fails the pick.
            return 1;
        }

        // State 0 waits for the press; nothing moves and the timer does not run.
        return 0;
    }
}
