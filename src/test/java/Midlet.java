import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WPTstud7 in MicroEmulator's headless host, presses keys through the canvas's own
 * keyPressed and keyReleased, and reads the MIDlet's state through the class loader the host
 * loaded it with. Record stores are files under target/home, cleared by clearStore.
 */
final class Midlet {
    /**
     * Key codes passed straight to keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;

    static Object midlet;
    static Object canvas;

    static void clearStore() {
        // Removes the host's folder under user.home, so the next start finds no records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(final File file) {
        final File[] files = file.listFiles();
        if (files != null) {
            for (final File f : files) {
                // Children go first, because File.delete leaves a non-empty folder in place.
                delete(f);
            }
        }
        // Its false result is ignored, so a missing folder is no error.
        file.delete();
    }

    /**
     * Starts the MIDlet and waits for its language menu (screen 2).
     */
    static void start() throws Exception {
        // Kept so that a MIDlet from an earlier start in this JVM is not mistaken for the new one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "WPTstud7"});
        // engine is set only after the MIDlet exists, so both are awaited.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before && get(MIDletBridge.getCurrentMIDlet(), "engine") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "engine");
        waitFor("the language menu", () -> screen() == 2);
    }

    /**
     * From the language menu, the language at that index, through loading to the main menu.
     */
    static void startIn(final int language) throws Exception {
        start();
        // The language menu starts on index 0.
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the main menu", () -> screen() == 4);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(final String what, final Condition condition) throws Exception {
        // Waits up to 60 s, polling every 20 ms; a timeout fails the test, naming what was
        // awaited.
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A key pressed and released through the canvas, each seen by a frame of its own.
     */
    static void press(final int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(final int keyCode) throws Exception {
        onEventThread("keyPressed", keyCode);
    }

    static void release(final int keyCode) throws Exception {
        onEventThread("keyReleased", keyCode);
    }

    private static void onEventThread(final String method, final int keyCode) throws Exception {
        final Method m = method(canvas.getClass(), method, 1);
        // The key and the frame count are taken in one serial call, so only a later frame ends the
        // wait.
        final long frame = (Long) onEventThread(() -> {
            m.invoke(canvas, keyCode);
            return get(canvas.getClass(), "frameCount");
        });
        // A paused canvas draws no frames, so a nonzero pauseState also ends the wait.
        waitFor("a frame", () -> frames() > frame || (Integer) get(canvas.getClass(), "pauseState") != 0);
    }

    private static long frames() throws Exception {
        return (Long) onEventThread(() -> get(canvas.getClass(), "frameCount"));
    }

    interface Action {
        Object run() throws Exception;
    }

    /**
     * Runs the action on the MIDlet's event thread, between two frames, and returns its result.
     */
    static Object onEventThread(final Action action) throws Exception {
        // done[1] holds the result or the exception, and done[0] is set last as the finished mark.
        // An array is used because the lambda can capture only final locals.
        final Object[] done = new Object[2];
        Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).callSerially(() -> {
            try {
                done[1] = action.run();
            } catch (final Exception e) {
                done[1] = e;
            }
            done[0] = "";
        });
        waitFor("the event thread", () -> done[0] != null);
        if (done[1] instanceof Exception) {
            // Rethrown on the test thread, so a failing call fails the test.
            throw (Exception) done[1];
        }
        return done[1];
    }

    /**
     * Calls a method of the object (or a static one of the class) on the event thread.
     */
    static Object call(final Object target, final String name, final Object... args) throws Exception {
        final Method m = method(target instanceof Class ? (Class<?>) target : target.getClass(), name, args.length);
        return onEventThread(() -> m.invoke(target instanceof Class ? null : target, args));
    }

    /**
     * Searches up the superclasses and takes the first declared method with that name and number
     * of parameters; parameter types are not compared.
     */
    private static Method method(Class<?> type, final String name, final int count) {
        for (; type != null; type = type.getSuperclass()) {
            for (final Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == count) {
                    // Opens private members.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class<?> type, final String name) {
        // The nearest class declaring the name wins, so a subclass field hides one in a
        // superclass.
        for (; type != null; type = type.getSuperclass()) {
            try {
                final Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (final NoSuchFieldException e) {
                // the superclass may hold it
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * A field of an object, or a static one of a class.
     */
    static Object get(final Object target, final String name) throws Exception {
        return field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target instanceof Class ? null : target);
    }

    static void set(final Object target, final String name, final Object value) throws Exception {
        field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
    }

    /**
     * Moves the menu cursor to the option leading to target (with that arg, unless arg is -1)
     * and selects it.
     */
    static void select(final int target, final int arg) throws Exception {
        final int[] targets = (int[]) canvas("optionTargets");
        final int[] args = (int[]) canvas("optionArgs");
        // At most 13 positions are tried before failing; a negative selectedOption never matches.
        for (int i = 0; i < 13; i++) {
            final int selected = (Integer) canvas("selectedOption");
            if (selected >= 0 && targets[selected] == target && (arg < 0 || args[selected] == arg)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no option for screen " + target);
    }

    /**
     * Plays at the table with '0' held: the first action offered whenever the action menu waits,
     * the results closed once shown, until the condition holds.
     */
    static void play(final String what, final Condition until) throws Exception {
        // Up to 120 s, twice waitFor's limit, since whole hands are played.
        final long end = System.currentTimeMillis() + 120000;
        while (!until.holds()) {
            assertTrue("playing until " + what, System.currentTimeMillis() < end);
            if (Boolean.TRUE.equals(canvas("showResults"))) {
                press(FIRE);
            } else if ((Integer) canvas("actionMenuState") == 2) {
                // Negative codes mark empty places; the digit pressed is '1' plus the first
                // non-negative index.
                final int[] codes = (int[]) canvas("actionCodes");
                int key = 0;
                while (codes[key] < 0) {
                    key++;
                }
                // the menu takes the lowest digit held, so '0' must be let go
                release('0');
                press('1' + key);
            } else {
                hold('0');
            }
        }
        // Let go so that no key stays held after play returns.
        release('0');
    }

    /**
     * Animations and round banners off, so that hands play quickly.
     */
    static void quickTable() throws Exception {
        final int[] settings = (int[]) get(canvas.getClass(), "settings");
        settings[1] = 0;
        settings[2] = 0;
    }

    /**
     * A field of the canvas, static or not.
     */
    static Object canvas(final String name) throws Exception {
        return get(canvas, name);
    }

    /**
     * Read between two frames, so that a screen is only seen once it is built.
     */
    static int screen() throws Exception {
        return (Integer) onEventThread(() -> get(canvas.getClass(), "screen"));
    }

    static Object slot() throws Exception {
        return canvas("currentSlot");
    }

    static Object game() throws Exception {
        return canvas("game");
    }

    /**
     * The wrapped text of the screen, its lines joined by spaces.
     */
    static String text() throws Exception {
        final StringBuilder s = new StringBuilder();
        for (final Object line : (Vector<?>) canvas("textLines")) {
            s.append(s.length() > 0 ? " " : "").append(line);
        }
        return s.toString();
    }

    /**
     * Text id of the loaded language.
     */
    static String str(final int id) throws Exception {
        return (String) call(canvas, "str", id);
    }
}
