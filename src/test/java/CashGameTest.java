/*
 * Drives a cash game through the running MIDlet as a user would, using the Midlet helper to press
 * keys and to read fields by reflection. One MIDlet is started for the whole class, with the store
 * cleared and the table's animations and banners off, and both tests share it. The first test
 * plays a hand, checks that the slot's cash follows the seat's chips, and quits. The second uses
 * the in-game menu and starts from the main menu that the first leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ before b_, and b_ depends on a_ ending at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CashGameTest {

    @BeforeClass
    public static void start() throws Exception {
        // With the record store cleared, the slot and its wallet are whatever a fresh start makes.
        Midlet.clearStore();
        Midlet.startIn(0);
        // Must come after startIn, because it writes into the running canvas's settings array.
        Midlet.quickTable();
    }

    /**
     * Main menu, Play, Cash game, the stakes, the opponents: the game starts with the slot's cash.
     */
    static Object sitDown(final int stakes, final int seats) throws Exception {
        // Each select presses down until the highlighted option leads to that screen, with that
        // argument for stakes and seats, then presses fire; after 13 presses with no match it
        // fails.
        Midlet.select(5, -1);
        Midlet.select(11, -1);
        Midlet.select(15, stakes);
        Midlet.select(20, seats);
        // The game field is still null while the menus show, so waiting for it marks the table
        // being built.
        Midlet.waitFor("the table", () -> Midlet.game() != null);
        return Midlet.game();
    }

    @Test
    public void a_cashGameHandIsPlayedAndTheChipsKept() throws Exception {
        final int cash = (Integer) Midlet.get(Midlet.slot(), "cash");
        final Object game = sitDown(1, 2);
        assertEquals(2, Midlet.get(game, "seatCount"));
        assertEquals(1, Midlet.get(game, "minBet"));
        final Object player = ((Object[]) Midlet.get(game, "seats"))[0];
        // Chips minus bet gives back the wallet, because bet holds the negative of what the seat
        // has already put in: a 500 wallet that paid 1 shows chips 499 and bet -1, and 499 - (-1)
        // = 500.
        assertEquals(cash, (Integer) Midlet.get(player, "chips") - (Integer) Midlet.get(player, "bet"));

        Midlet.play("the results", () -> Boolean.TRUE.equals(Midlet.canvas("showResults")));
        final int kept = (Integer) Midlet.get(player, "chips") + (Integer) Midlet.get(player, "winnings");
        // At the results the wallet already counts this hand's winnings, before they are moved
        // into the seat's chips.
        assertEquals("the wallet follows the table", kept, Midlet.get(Midlet.slot(), "cash"));
        assertEquals(12, Midlet.get(game, "phase"));

        // the in-game menu: Quit game, then Yes
        final int hand = (Integer) Midlet.get(game, "handCount");
        Midlet.press(Midlet.FIRE);
        // Fire on the results starts the next hand, so handCount rises by exactly one.
        Midlet.waitFor("the next hand", () -> (Integer) Midlet.get(game, "handCount") == hand + 1);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the in-game menu", () -> (Integer) Midlet.canvas("popupState") == 3);
        // Read while the menu holds the table, so the figure the wallet must end at is fixed
        // before quitting.
        final int chips = (Integer) Midlet.get(player, "chips") + (Integer) Midlet.get(player, "winnings");
        Midlet.select(10, -1);
        Midlet.waitFor("the quit question", () -> (Integer) Midlet.canvas("popupType") == 3);
        assertEquals(Midlet.str(104), Midlet.text());
        // The left soft key answers yes. The right one, used in the second test, answers no.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        assertNull(Midlet.game());
        assertFalse((Boolean) Midlet.get(Midlet.canvas.getClass(), "inGame"));
        assertEquals(chips, Midlet.get(Midlet.slot(), "cash"));
    }

    @Test
    public void b_theInGameMenuSwitchesSettingsAndAsksBeforeQuitting() throws Exception {
        final Object game = sitDown(0, 3);
        // The array is read once, and the asserts below still see the menu's changes because it is
        // the canvas's own array.
        final int[] settings = (int[]) Midlet.get(Midlet.canvas.getClass(), "settings");
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the in-game menu", () -> (Integer) Midlet.canvas("popupState") == 3);
        assertEquals(Midlet.str(58), Midlet.canvas("menuTitle"));
        final int handsBefore = (Integer) Midlet.get(game, "handCount");
        // quickTable left settings[2] at 0, so the first toggle makes it 1 and the second sets it
        // back to 0.
        Midlet.select(170, 2);
        assertEquals("banners back on", 1, settings[2]);
        assertEquals(Midlet.str(60), ((String[]) Midlet.canvas("optionColumn3"))[2]);
        Midlet.select(170, 2);
        assertEquals(0, settings[2]);

        Midlet.select(10, -1);
        Midlet.waitFor("the quit question", () -> (Integer) Midlet.canvas("popupType") == 3);
        Midlet.press(Midlet.RIGHT_SOFT);
        // Declining keeps the game. An unchanged handCount shows the table did not move on while
        // the popup was open.
        Midlet.waitFor("the popup to close", () -> (Integer) Midlet.canvas("popupState") == 0);
        assertNotNull(Midlet.game());
        assertEquals("the table waited", handsBefore, Midlet.get(game, "handCount"));
        Midlet.play("a hand", () -> (Integer) Midlet.get(game, "handCount") > handsBefore);

        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the in-game menu", () -> (Integer) Midlet.canvas("popupState") == 3);
        Midlet.select(10, -1);
        Midlet.waitFor("the quit question", () -> (Integer) Midlet.canvas("popupType") == 3);
        // Quits for real so the class ends at the main menu.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
    }
}
