package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCalendarTest {
    private static final String[] FIELDS = { "year", "month", "day", "slot", "tick" };

    private static void set(int... values) throws Exception {
        for (int i = 0; i < FIELDS.length; i++) {
            GameSession.set(GameCalendar.class, null, FIELDS[i], Integer.valueOf(values[i]));
        }
    }

    private static int get(String name) throws Exception {
        return ((Integer) GameSession.get(GameCalendar.class, null, name)).intValue();
    }

    @Test
    public void hundredTicksMakeASlotAndFiveSlotsADay() throws Exception {
        set(1, 3, 10, 0, 0);
        GameCalendar.addTicks(99);
        assertEquals(0, get("slot"));
        GameCalendar.addTicks(1);
        assertEquals(1, get("slot"));
        assertEquals(0, get("tick"));
        GameCalendar.addSlots(4);
        assertEquals(0, get("slot"));
        assertEquals(11, get("day"));
    }

    @Test
    public void daysRollIntoMonthsAndDecemberIntoANewYear() throws Exception {
        set(1, 2, 28, 0, 0);
        GameCalendar.addDays(1);
        assertEquals(3, get("month"));
        assertEquals(1, get("day"));
        set(1, 12, 31, 0, 0);
        GameCalendar.addDays(1);
        assertEquals(2, get("year"));
        assertEquals(1, get("month"));
        assertEquals(1, get("day"));
    }

    @Test
    public void aCountBelowOneStillAdvancesOnce() throws Exception {
        set(1, 1, 5, 2, 7);
        GameCalendar.addDays(0);
        GameCalendar.addSlots(-3);
        GameCalendar.addTicks(0);
        assertEquals(6, get("day"));
        assertEquals(3, get("slot"));
        assertEquals(8, get("tick"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aMonthOutsideTheTableThrows() throws Exception {
        set(1, 13, 1, 0, 0);
        GameCalendar.addDays(1);
    }
}
