package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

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

    @Test
    public void aNewCalendarStartsOnTheFirstOfJanuary() throws Exception {
        // A loader of its own gives the class as the game finds it, with no test's dates set.
        Class<?> calendar = new URLClassLoader(new URL[] {
                GameCalendar.class.getProtectionDomain().getCodeSource().getLocation() }, null)
                .loadClass(GameCalendar.class.getName());
        Method addDays = calendar.getMethod("addDays", int.class);
        addDays.setAccessible(true);
        addDays.invoke(null, 31);
        assertEquals(2, GameSession.get(calendar, null, "month"));
        assertEquals(1, GameSession.get(calendar, null, "day"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aMonthOutsideTheTableThrows() throws Exception {
        set(1, 13, 1, 0, 0);
        GameCalendar.addDays(1);
    }
}
