/*
 * Walks the menus of a MIDlet started in the second language of the list, whose texts the asserts
 * expect in French. The tests run in name order on one shared MIDlet, and each returns to the main
 * menu, screen 4, for the next. They cover player slots (choosing, renaming, topping up,
 * resetting), the four statistics pages, options kept in the record store, sound following its
 * option, help and about texts, and pausing on hide. The exit question comes last because it ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.clearStore();
        Midlet.startIn(1);
    }

    static int[] settings() throws Exception {
        // Returns the canvas's live array, so writes through it change the settings in use.
        return (int[]) Midlet.get(Midlet.canvas.getClass(), "settings");
    }

    static void back(final int screen) throws Exception {
        // The right soft key goes back one level. Waiting for the screen number keeps the next
        // step from acting on the old screen.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("screen " + screen, () -> Midlet.screen() == screen);
    }

    @Test
    public void a_theChosenLanguagesTextsAreShown() throws Exception {
        assertEquals("Menu principal", Midlet.canvas("menuTitle"));
        assertEquals("Jouer", ((String[]) Midlet.canvas("optionLabels"))[0]);
        assertEquals("Choisir", Midlet.canvas("leftLabel"));
        assertEquals("Joueur1", Midlet.get(Midlet.slot(), "name"));
        Midlet.select(5, -1);
        assertEquals("Partie cash", ((String[]) Midlet.canvas("optionLabels"))[0]);
        back(4);
    }

    @Test
    public void b_playersAreSelectedMadeResetAndToppedUp() throws Exception {
        Midlet.select(6, -1);
        Midlet.select(140, -1);
        // Chooses the option with argument 1, the second slot.
        Midlet.select(141, 1);
        assertEquals(6, Midlet.screen());
        assertEquals(1, Midlet.canvas("selectedSlot"));
        assertEquals("Joueur2", Midlet.get(Midlet.slot(), "name"));

        Midlet.select(16, -1);
        Midlet.select(146, -1);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the name editor", () -> Midlet.screen() == 142);
        // Keys reach the name editor as sent, and the name they produce is checked once fire
        // returns to the manage menu.
        Midlet.press('4');
        Midlet.press(Midlet.UP);
        Midlet.press('6');
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the manage menu", () -> Midlet.screen() == 16);
        assertEquals("Joueuss", Midlet.get(Midlet.slot(), "name"));

        // Cash is set below 50 directly so that the top-up is allowed.
        Midlet.set(Midlet.slot(), "cash", 30);
        Midlet.select(145, -1);
        assertEquals(500, Midlet.get(Midlet.slot(), "cash"));
        // stats[10] grows by the amount added: 500 - 30 = 470.
        assertEquals(470, ((int[]) Midlet.get(Midlet.slot(), "stats"))[10]);
        assertEquals("Votre argent a été rechargé à $500.", Midlet.text());
        back(16);
        Midlet.select(145, -1);
        assertEquals("Recharger n'est possible qu'avec moins de $50.", Midlet.text());
        // At 500 the top-up is refused and the cash stays as it is.
        assertEquals(500, Midlet.get(Midlet.slot(), "cash"));
        back(16);

        Midlet.select(143, -1);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the manage menu", () -> Midlet.screen() == 16);
        // Reset brings back the default name and clears stats[10].
        assertEquals("Joueur2", Midlet.get(Midlet.slot(), "name"));
        assertEquals(0, ((int[]) Midlet.get(Midlet.slot(), "stats"))[10]);
        back(6);
        back(4);
    }

    @Test
    public void c_theFourStatisticsPages() throws Exception {
        ((int[]) Midlet.get(Midlet.slot(), "handCounts"))[8] = 3;
        ((int[]) Midlet.get(Midlet.slot(), "handWins"))[8] = 1;
        Midlet.select(6, -1);
        Midlet.select(150, -1);
        final int[] titles = {143, 147, 151, 158};
        // Fire moves from each page to the next, screens 150 to 153, and after the fourth returns
        // to the player menu.
        for (int page = 0; page < 4; page++) {
            final int screen = 150 + page;
            Midlet.waitFor("page " + page, () -> Midlet.screen() == screen);
            assertEquals(Midlet.str(titles[page]), Midlet.canvas("menuTitle"));
            if (page == 3) {
                assertEquals(Midlet.str(142), ((String[]) Midlet.canvas("optionLabels"))[9]);
                // The counts stored at index 8 appear on row 9 of the last page.
                assertEquals("3", ((String[]) Midlet.canvas("optionColumn2"))[9]);
                assertEquals("1", ((String[]) Midlet.canvas("optionColumn3"))[9]);
            }
            Midlet.press(Midlet.FIRE);
        }
        Midlet.waitFor("the player menu", () -> Midlet.screen() == 6);
        back(4);
    }

    @Test
    public void d_optionsAreSwitchedAndKept() throws Exception {
        Midlet.select(7, -1);
        assertEquals(1, settings()[1]);
        // settings[1] starts at 1, and choosing the option with argument 1 toggles it.
        Midlet.select(170, 1);
        assertEquals(0, settings()[1]);
        assertEquals("Non", ((String[]) Midlet.canvas("optionColumn3"))[1]);
        // Only the array changes here, so reading the record back shows the toggle was already
        // saved.
        settings()[1] = 1;
        Midlet.call(Midlet.canvas, "loadRecord");
        assertEquals("read back from the record", 0, settings()[1]);
        back(4);
    }

    @Test
    public void e_soundFollowsItsSetting() throws Exception {
        // soundPlayer is a static field of the canvas class.
        final Object sound = Midlet.get(Midlet.canvas.getClass(), "soundPlayer");
        assertEquals(true, Midlet.get(sound, "enabled"));
        Midlet.select(7, -1);
        // Turning settings[0] off also switches the player off, and a second toggle switches it
        // back on.
        Midlet.select(170, 0);
        assertEquals(0, settings()[0]);
        assertEquals(false, Midlet.get(sound, "enabled"));
        Midlet.select(170, 0);
        assertEquals(true, Midlet.get(sound, "enabled"));
        back(4);
    }

    @Test
    public void f_helpAndAbout() throws Exception {
        Midlet.select(8, -1);
        Midlet.select(17, -1);
        Midlet.select(160, -1);
        assertEquals(Midlet.str(81), Midlet.text());
        back(17);
        back(8);
        Midlet.select(18, -1);
        Midlet.select(166, -1);
        assertEquals(Midlet.str(75), Midlet.canvas("menuTitle"));
        assertEquals(Midlet.str(86), Midlet.text());
        back(18);
        back(8);
        back(4);
        Midlet.select(9, -1);
        assertTrue(Midlet.text().startsWith("AcmePoker7CardStud v: 1.3.4"));
        assertTrue(Midlet.text().contains("www.acmegames.example/stud7"));
        back(4);
    }

    @Test
    public void g_hiddenPausesAndAKeyResumes() throws Exception {
        // Calls the canvas's hide handler on the event thread.
        Midlet.call(Midlet.canvas, "hideNotify");
        assertEquals(1, Midlet.get(Midlet.canvas.getClass(), "pauseState"));
        final long frames = (Long) Midlet.get(Midlet.canvas.getClass(), "frameCount");
        Thread.sleep(300);
        // No frames pass during the 300 ms sleep while paused.
        assertEquals("the loop stops", frames, Midlet.get(Midlet.canvas.getClass(), "frameCount"));
        // press returns once a frame passes or pauseState is non-zero, so a key sent while paused
        // does not hang waiting for a frame.
        Midlet.press('7');
        Midlet.waitFor("the resume", () -> (Integer) Midlet.get(Midlet.canvas.getClass(), "pauseState") == 0);
        Midlet.waitFor("the loop", () -> (Long) Midlet.get(Midlet.canvas.getClass(), "frameCount") > frames + 2);
        assertEquals(4, Midlet.screen());
        // The main menu is back as it was, with its soft key label.
        assertEquals("Choisir", Midlet.canvas("leftLabel"));
    }

    @Test
    public void h_exitAsksFirst() throws Exception {
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the exit question", () -> Midlet.screen() == 10);
        assertEquals(Midlet.str(62), Midlet.text());
        // Going back from the exit question returns to the main menu.
        back(4);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the exit question", () -> Midlet.screen() == 10);
        Midlet.press(Midlet.LEFT_SOFT);
        // Confirming shows a closing splash, screen 191, before exitRequested is set.
        Midlet.waitFor("the closing splash", () -> Midlet.screen() == 191);
        Midlet.waitFor("the exit", () -> (Boolean) Midlet.get(Midlet.canvas.getClass(), "exitRequested"));
    }
}
