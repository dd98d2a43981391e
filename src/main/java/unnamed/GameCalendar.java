/*
 * Keeps a static game clock that carries over in a chain: 100 ticks make a slot, five slots (0 to
 * 4) make a day, daysInMonth[month] days make a month, and twelve months make a year. Each add
 * method repeats the matching single step, so a call with 0 or a negative count still advances one
 * unit.
 */
package unnamed;

final class GameCalendar {
    private static int year;
    private static int month = 1;
    private static int day = 1;
    private static int slot;
    private static int tick;
    private static int[] daysInMonth;

    static {
        // Indexed by month 1..12, so entry 0 is never read. February always has 28 days.
        GameCalendar.daysInMonth = new int[] { 90, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    }

    private static void advanceTick() {
        if (++GameCalendar.tick == 100) {
            GameCalendar.tick = 0;
            advanceSlot();
        }
    }

    private static void advanceSlot() {
        if (++GameCalendar.slot > 4) {
            GameCalendar.slot = 0;
            advanceDay();
        }
    }

    private static void advanceDay() {
        if (++GameCalendar.day > GameCalendar.daysInMonth[GameCalendar.month]) {
            GameCalendar.day = 1;
            if (++GameCalendar.month > 12) {
                GameCalendar.month = 1;
                ++GameCalendar.year;
            }
        }
    }

    public static void addDays(final int days) {
        if (days > 1) {
           for (int i = 0; i < days; ++i) {
                advanceDay();
            }
        } else {
            advanceDay();
        }
    }

    public static void addSlots(final int slots) {
        if (slots > 1) {
           for (int i = 0; i < slots; ++i) {
                advanceSlot();
            }
        } else {
            advanceSlot();
        }
    }

    /**
     * Example: addTicks(250) from tick 0 carries into the slot twice and leaves tick at 50.
     */
    public static void addTicks(final int ticks) {
        if (ticks > 1) {
           for (int i = 0; i < ticks; ++i) {
                advanceTick();
            }
        } else {
            advanceTick();
        }
    }
}
