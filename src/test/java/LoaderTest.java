/*
 * Tests Loader as a hand evaluator. Cards are written as two-letter names, turned into numbers by
 * card, placed in a fresh Loader and evaluated. The tests then check rank and suit extraction, the
 * order of hand kinds and kickers, and the order in which cards are rearranged for display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoaderTest {

    /**
     * "Ah" is the ace of hearts: ranks 23456789TJQKA, suits c d h s.
     */
    static int card(final String s) {
        // Suit index times 13 plus rank index: "Ah" gives 2 × 13 + 12 = 38, and "2c" gives 0.
        return "cdhs".indexOf(s.charAt(1)) * 13 + "23456789TJQKA".indexOf(s.charAt(0));
    }

    static Loader seat(final String cards) {
        final Loader seat = new Loader();
        // prepare(0) comes first so the slots not filled here stay negative, which the three-card
        // case below relies on.
        seat.prepare(0);
        final String[] names = cards.split(" ");
        for (int i = 0; i < names.length; i++) {
            seat.cards[i] = card(names[i]);
        }
        seat.evaluate();
        return seat;
    }

    static String shown(final Loader seat) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            final int c = seat.cards[i];
            // A negative card prints as "--". Any other prints its rank, then its suit, from the
            // same strings card reads.
            s.append(i > 0 ? " " : "").append(c < 0 ? "--" : "" + "23456789TJQKA".charAt(Loader.rankOf(c)) + "cdhs".charAt(Loader.suitOf(c)));
        }
        return s.toString();
    }

    @Test
    public void cardsHaveTheRankAndSuitTheCanvasDraws() {
        assertEquals(0, Loader.rankOf(card("2c")));
        assertEquals(12, Loader.rankOf(card("As")));
        assertEquals(0, Loader.suitOf(card("Kc")));
        assertEquals(3, Loader.suitOf(card("Ks")));
    }

    @Test
    public void kindsRankInTheirOrder() {
        final Loader wheel = seat("Ah 2c 3d 4s 5h 9c Kd");
        assertEquals(5, wheel.handRank[0]);
        // For the wheel, handRank[1] is 3, the rank number of the five.
        assertEquals(3, wheel.handRank[1]);
        final Loader sixHigh = seat("2c 3d 4s 5h 6c Kd Kh");
        assertTrue("a six-high straight beats the wheel", sixHigh.compareTo(wheel) > 0);
        assertTrue("the wheel beats three kings", wheel.compareTo(seat("Kc Kd Ks 5h 2c 9d 7h")) > 0);

        final Loader straightFlush = seat("5s 6s 7s 8s 9s Ac Ad");
        final Loader quads = seat("Ac Ad Ah As Ks Kd 2c");
        assertEquals(0, straightFlush.handRank[0]);
        assertEquals(8, quads.handRank[0]);
        assertTrue(straightFlush.compareTo(quads) > 0);

        final Loader flush = seat("2h 5h 9h Jh Kh 3c 4d");
        final Loader straight = seat("9c Td Jh Qs Kc 2d 2h");
        assertEquals(6, flush.handRank[0]);
        assertTrue(flush.compareTo(straight) > 0);
        assertTrue(seat("2c 2d 3h 3s 3c 9d Jh").compareTo(flush) > 0);

        final Loader kingKicker = seat("Ac Ad Ks 7h 5c 3d 2h");
        final Loader queenKicker = seat("Ah As Qs Jh 9c 3c 2d");
        assertEquals(2, kingKicker.handRank[0]);
        assertTrue(kingKicker.compareTo(queenKicker) > 0);
        // The same ranks in other suits compare as equal.
        assertEquals(0, kingKicker.compareTo(seat("As Ah Kd 7c 5d 3s 2s")));
        assertTrue("two pair beats a pair", seat("3c 3d 2h 2s 7c 8d Jh").compareTo(kingKicker) > 0);
        assertTrue("a pair beats high card", seat("2c 2d 9h Js 7c 4d 5h").compareTo(seat("Ac Kd Qh 9s 7c 4d 5h")) > 0);
    }

    @Test
    public void resultsShowTheHandGroupedThenTheRest() {
        assertEquals("Ac Kd Jh 9s 7c 4d 3h", shown(seat("3h 9s Ac 4d Kd 7c Jh")));
        // Grouped cards come first, with the higher suit first inside a group (9d before 9c), then
        // the others by falling rank.
        assertEquals("9d 9c Ah Ks 7c 3d 2h", shown(seat("2h Ks 9c 3d Ah 9d 7c")));
        assertEquals("Kd Kc 4s 4h Qc 2h 2d", shown(seat("4h 2d Kc 2h Qc Kd 4s")));
        assertEquals("7h 7d 7c As Kc 3d 2h", shown(seat("3d 7c As 7d 2h Kc 7h")));
        assertEquals("5h 5d 5c Qs Qc 2h 2d", shown(seat("2d Qs 5c 2h 5d Qc 5h")));
        assertEquals("8s 8h 8d 8c Ac Kd 2h", shown(seat("8c Kd 8d Ac 8h 2h 8s")));
        // The wheel lists its cards from the five down, with the ace after the deuce.
        assertEquals("5h 4s 3d 2c Ah Kd 9c", shown(seat("Ah 2c 3d 4s 5h 9c Kd")));
        assertEquals("Kh Jh 9h 5h 2h 4d 3c", shown(seat("2h 5h 9h Jh Kh 3c 4d")));
        assertEquals("9s 8s 7s 6s 5s Ad Ac", shown(seat("5s 6s 7s 8s 9s Ac Ad")));
        // a hand that ended early: three cards, -1 last
        final Loader early = seat("Qd 4c Qs");
        assertEquals("Qs Qd 4c -- -- -- --", shown(early));
        // After the kind number come the rank numbers of the shown cards in order, Q Q 4 as 10 10
        // 2, then -1 for each card that is not there.
        assertArrayEquals(new int[] {2, 10, 10, 2, -1, -1}, early.handRank);
    }
}
