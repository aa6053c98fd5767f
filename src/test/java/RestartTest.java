/*
 * Checks that slot data and settings persist across a JVM restart. The test starts the MIDlet on a
 * cleared store, edits two slots, goes through the menus and captures the state as one line of
 * text. It then runs this class's main in a child JVM that starts again with the same user home
 * and prints that line for comparison.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class RestartTest {

    @Test
    public void slotsAndSettingsAreReadBackAfterARestart() throws Exception {
        Midlet.clearStore();
        Midlet.startIn(0);
        // The expected line below has slot 3 selected with table level 3, matching the value set
        // here on the slot at index 2, while Player1's 1234 comes from the first slot.
        Midlet.set(((Object[]) Midlet.canvas("slots"))[0], "cash", 1234);
        Midlet.set(((Object[]) Midlet.canvas("slots"))[2], "tableLevel", 3);
        Midlet.select(7, -1);
        Midlet.select(170, 2);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        Midlet.select(6, -1);
        Midlet.select(140, -1);
        Midlet.select(141, 2);
        assertEquals("slot 3 1 1 0 1 0 0 0 0 Player1 1234 Player2 500 Player3 500 level 3 true", state());

        // The child uses the same java binary and class path as this test, and user.home is passed
        // on so it finds the store written above.
        final Process restart = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + System.getProperty("user.home"),
                RestartTest.class.getName()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        String line;
        String read = null;
        // All output is drained before waitFor so the child cannot stall on a full pipe. Only the
        // last line starting with "slot " is kept, and if none appears the assertion compares
        // against null.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("slot ")) {
                read = line;
            }
        }
        restart.waitFor();
        assertEquals("slot 3 1 1 0 1 0 0 0 0 Player1 1234 Player2 500 Player3 500 level 3 true", read);
    }

    /**
     * The selected slot, the settings, each slot's name and cash, and the selected slot's table
     * level with its pictures loaded.
     */
    static String state() throws Exception {
        // selectedSlot is zero-based, hence the plus one that turns index 2 into "slot 3".
        final StringBuilder s = new StringBuilder("slot ").append((Integer) Midlet.canvas("selectedSlot") + 1);
        for (final int setting : (int[]) Midlet.get(Midlet.canvas.getClass(), "settings")) {
            s.append(' ').append(setting);
        }
        for (final Object slot : (Object[]) Midlet.canvas("slots")) {
            s.append(' ').append(Midlet.get(slot, "name")).append(' ').append(Midlet.get(slot, "cash"));
        }
        final Object[] images = (Object[]) Midlet.get(Midlet.canvas.getClass(), "images");
        s.append(" level ").append(Midlet.get(Midlet.slot(), "tableLevel")).append(' ')
                .append(images[44] != null && images[37] != null && images[42] != null);
        return s.toString();
    }

    /**
     * The restarted MIDlet, in a process of its own: prints what it read back.
     */
    public static void main(final String[] args) throws Exception {
        Midlet.startIn(0);
        System.out.println(state());
        System.exit(0);
    }
}
