/*
 * Plays a sit and go, a series and the championship, all on one table set up once for the class.
 * The tests run in name order, so cash, table level and saved games carry over from a_ to b_ to
 * c_. Each stage is won through win, and the tests then check cash, stats, place counts, table
 * level, screens and messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.clearStore();
        Midlet.startIn(0);
        Midlet.quickTable();
    }

    static int cash() throws Exception {
        return (Integer) Midlet.get(Midlet.slot(), "cash");
    }

    static int[] stats() throws Exception {
        return (int[]) Midlet.get(Midlet.slot(), "stats");
    }

    /**
     * Helps the rules along: at the player's first turn every opponent folds with no chips left,
     * so that the hand knocks them all out and the player wins the stage.
     */
    static void win() throws Exception {
        Midlet.waitFor("the table", () -> Midlet.game() != null);
        final Object game = Midlet.game();
        Midlet.play("the player's turn", () -> (Integer) Midlet.canvas("actionMenuState") == 2);
        Midlet.onEventThread(() -> {
            final Object[] seats = (Object[]) Midlet.get(game, "seats");
            // Seats 1 to 5 are every seat except the player's seat 0 in the six-seat games played
            // here.
            for (int i = 1; i < 6; i++) {
                Midlet.set(seats[i], "chips", 0);
                Midlet.set(seats[i], "state", 2);
            }
            return null;
        });
        Midlet.play("the end of the stage", () -> Midlet.game() == null);
        assertEquals(1, Midlet.get(((Object[]) Midlet.get(game, "seats"))[0], "finishPlace"));
    }

    @Test
    public void a_aSitAndGoWonPaysAndUpgradesTheTable() throws Exception {
        Midlet.select(5, -1);
        Midlet.select(12, -1);
        Midlet.select(121, 3);
        // These are checked straight after entering, before any hand is played.
        assertEquals(420, cash());
        assertEquals(1, stats()[2]);
        assertEquals(6, Midlet.get(Midlet.game(), "seatCount"));
        final Object seat = ((Object[]) Midlet.get(Midlet.game(), "seats"))[3];
        // The seat's bet is added back so the check reads its whole starting stack of 1000,
        // whether or not it has already put chips in.
        assertEquals(1000, (Integer) Midlet.get(seat, "chips") - (Integer) Midlet.get(seat, "bet"));
        win();
        // 660 - 420 = 240, the same amount that stats[3] holds and that the message names.
        assertEquals(660, cash());
        assertEquals(240, stats()[3]);
        assertEquals(1, ((int[]) Midlet.get(Midlet.slot(), "placeCounts"))[0]);
        assertEquals(137, Midlet.screen());
        assertEquals(1, Midlet.get(Midlet.slot(), "tableLevel"));
        assertTrue(((String) Midlet.canvas("pendingMessage")).contains("$240"));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
    }

    @Test
    public void b_aSeriesHeatIsSavedResumedAndAbandoned() throws Exception {
        Midlet.select(5, -1);
        Midlet.select(13, -1);
        Midlet.select(121, 6);
        win();
        assertEquals(130, Midlet.screen());
        assertEquals(Midlet.str(109), Midlet.canvas("pendingMessage"));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the stage choice", () -> Midlet.screen() == 132);
        Midlet.select(135, -1);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        // After saving, savedType is 3 and savedGameType keeps the 6 chosen at 121.
        assertEquals(3, Midlet.get(Midlet.slot(), "savedType"));
        assertEquals(6, Midlet.get(Midlet.slot(), "savedGameType"));

        // Play offers the saved final: continue it and win
        final int cash = cash();
        Midlet.select(5, -1);
        assertEquals(Midlet.str(41), Midlet.canvas("menuTitle"));
        Midlet.select(134, -1);
        win();
        assertEquals(0, Midlet.get(Midlet.slot(), "savedType"));
        // Winning the resumed stage pays 1000 on top of the cash held before it, clears savedType
        // and raises the table level from 1 to 2.
        assertEquals(cash + 1000, cash());
        assertEquals(2, Midlet.get(Midlet.slot(), "tableLevel"));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);

        // another heat saved, then abandoned
        Midlet.select(5, -1);
        Midlet.select(13, -1);
        Midlet.select(121, 6);
        win();
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the stage choice", () -> Midlet.screen() == 132);
        Midlet.select(135, -1);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
        Midlet.select(5, -1);
        // Choosing 136 discards the save: the play menu comes back titled str(34) instead of the
        // str(41) shown while a game was saved, and savedType returns to 0.
        Midlet.select(136, -1);
        Midlet.waitFor("the play menu", () -> Midlet.screen() == 5 && Midlet.str(34).equals(Midlet.canvas("menuTitle")));
        assertEquals(0, Midlet.get(Midlet.slot(), "savedType"));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
    }

    @Test
    public void c_theChampionshipNeedsTenThousandThenCostsTwo() throws Exception {
        // 9999 is refused with the cash untouched; the 12000 set below is accepted and drops to
        // 10000, a charge of 2000.
        Midlet.set(Midlet.slot(), "cash", 9999);
        Midlet.select(5, -1);
        Midlet.select(14, -1);
        Midlet.waitFor("the refusal", () -> Midlet.screen() == 139);
        assertEquals(9999, cash());
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the play menu", () -> Midlet.screen() == 5);

        Midlet.set(Midlet.slot(), "cash", 12000);
        // No select(5, -1) is needed here, because the wait above already left the play menu open.
        Midlet.select(14, -1);
        assertEquals(10000, cash());
        assertEquals(9, Midlet.get(Midlet.canvas.getClass(), "gameType"));
        win();
        assertEquals(Midlet.str(116), Midlet.canvas("pendingMessage"));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the stage choice", () -> Midlet.screen() == 132);
        Midlet.select(134, -1);
        assertEquals(6, Midlet.canvas("pendingType"));
        win();
        // Cash goes from 10000 after entry to 30000 after both stages are won.
        assertEquals(30000, cash());
        assertEquals(1, stats()[1]);
        assertEquals(3, Midlet.get(Midlet.slot(), "tableLevel"));
        assertTrue(((Object[]) Midlet.get(Midlet.canvas.getClass(), "images"))[43] != null);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the main menu", () -> Midlet.screen() == 4);
    }
}
