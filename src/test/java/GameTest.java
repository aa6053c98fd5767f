/*
 * Unit tests of Game's rules, run directly on a Game object without the MIDlet. Helpers build a
 * table with fixed names and a seeded random source, stack the deck, advance the game one update
 * at a time, or jump straight to a showdown or to the end of a hand with chosen chips. The tests
 * check bets, pots, turn order, side and split pots, tournament places and stake rises, and the
 * replacement of broke seats. Over forty random hands they also check that chips are kept and that
 * every phase from 1 to 13 is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class GameTest {

    static Game game(final int seats, final int type, final int cash) {
        Game.setNames(new String[] {"Ann", "Bob", "Cy", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jo", "Kit", "Lou",
            "Max", "Ned", "Oz"});
        // Seeding before create means whatever create draws is the same on every run.
        Game.random = new Random(1);
        final Game game = Game.create(seats, type, 0, 0, cash, "Me");
        // computer players' luck at its best: they play their cards at full strength
        Game.random = new Random() {
            public int nextInt(final int bound) {
                return bound - 1;
            }
        };
        return game;
    }

    /**
     * The next cards dealt: three to each seat in turn, then one a seat each street.
     */
    static void deal(final Game game, final String cards) {
        // The named cards go to the top of the deck in the order given. The rest follow in
        // ascending card number, skipping those already used, so the deck stays a permutation of 0
        // to 51. With "Ac Ad", deck[0] is 12 and deck[1] is 25, then deck[2] onward holds 0, 1, 2
        // and so on.
        final String[] names = cards.split(" ");
        final boolean[] taken = new boolean[52];
        for (int i = 0; i < names.length; i++) {
            game.deck[i] = LoaderTest.card(names[i]);
            taken[game.deck[i]] = true;
        }
        for (int c = 0, i = names.length; c < 52; c++) {
            if (!taken[c]) {
                game.deck[i++] = c;
            }
        }
    }

    static void step(final Game game) {
        // Clears waiting before each update, as the random-hands test also does, and passes zero
        // elapsed time.
        game.waiting = false;
        game.update(0);
    }

    /**
     * Gives each listed seat seven cards and takes put[i] from its chips. bet stores the negative
     * of that amount, so bet plus winnings later gives the net result. pot is reset and becomes
     * the sum of put, then phase 11 and one step produce the winnings the tests check.
     */
    static void showdown(final Game game, final String[] hands, final int[] put) {
        game.pot = 0;
        for (int i = 0; i < hands.length; i++) {
            final String[] cards = hands[i].split(" ");
            for (int c = 0; c < 7; c++) {
                game.seats[i].cards[c] = LoaderTest.card(cards[c]);
            }
            game.seats[i].chips -= put[i];
            game.seats[i].bet = -put[i];
            game.pot += put[i];
        }
        game.phase = 11;
        step(game);
    }

    @Test
    public void theLowestUpCardBringsIn() {
        final Game game = game(3, 0, 500);
        game.startHand();
        // Dealt three at a time, seat 0 holds Ac Ad 2c, seat 1 Kc Kd 9h and seat 2 3c 4d 2d. The
        // rest of the deck feeds the later streets.
        deal(game, "Ac Ad 2c Kc Kd 9h 3c 4d 2d");
        step(game);
        assertEquals(2, game.phase);
        // Each of the three seats has put in 1, so the pot is 3 before anyone acts.
        assertEquals(3, game.pot);
        assertEquals(-1, game.seats[1].bet);
        assertEquals(0, game.currentSeat);
        assertTrue(game.isPlayerTurn());
        assertEquals(1 | 64, game.availableActions);
        assertEquals(2, game.betAmount);

        game.applyAction(1);
        assertFalse(game.isPlayerTurn());
        // Seat 0 has now paid 2 in all: 500 - 1 - 1 = 498. Of that, 1 counts in betTotal, and the
        // pot goes from 3 to 4.
        assertEquals(498, game.seats[0].chips);
        assertEquals(1, game.seats[0].betTotal);
        assertEquals(1, game.seats[0].lastAmount);
        assertEquals(1, game.seats[0].state);
        assertEquals(4, game.pot);
        step(game);
        assertEquals(1, game.currentSeat);
        assertEquals(2 | 8 | 64, game.availableActions);

        // With one chip left, actionFor turns code 64 into 128, while code 2 comes back unchanged.
        game.seats[0].chips = 1;
        assertEquals(128, game.actionFor(64, game.seats[0]));
        assertEquals(2, game.actionFor(2, game.seats[0]));
    }

    @Test
    public void aRoundEndsWhenAllHaveMatchedAndRaisesStopAtThree() {
        final Game game = game(2, 0, 500);
        game.startHand();
        // Seat 0 gets 3c 4d 2c and seat 1 Ac Ad Ah. The next cards, 5h and 9s, are dealt on the
        // following street, and 5h is checked below as seat 0's fourth card.
        deal(game, "3c 4d 2c Ac Ad Ah 5h 9s");
        step(game);
        game.applyAction(1);
        step(game);
        step(game);
        assertEquals("the computer completed", 64, game.seats[1].state);
        assertEquals(0, game.currentSeat);
        assertEquals(2 | 8 | 32, game.availableActions);
        game.applyAction(32);
        step(game);
        step(game);
        assertEquals(32, game.seats[1].state);
        assertEquals(2 | 8 | 32, game.availableActions);
        game.applyAction(32);
        assertEquals(8, game.seats[0].betTotal);
        step(game);
        assertEquals(2, game.phase);
        step(game);
        assertEquals("a bet and three raises: the computer may only call", 8, game.seats[1].state);
        assertEquals(3, game.phase);
        // Both seats matched 8 on top of the 1 each had put in first, so the pot is 2 × 9 = 18.
        // betTotal then resets for the new street.
        assertEquals(18, game.pot);
        assertEquals(0, game.seats[0].betTotal);
        assertEquals(0, game.seats[1].betTotal);
        assertEquals(LoaderTest.card("5h"), game.seats[0].cards[3]);
        step(game);
        assertEquals("the ace showing acts first", 1, game.currentSeat);
        assertEquals(4, game.phase);
    }

    @Test
    public void anAllInRaiseIsAnsweredByTheLastSeatThatCanAct() {
        final Game game = game(2, 0, 500);
        // Set before startHand, so seat 1 begins the hand with only 3 chips.
        game.seats[1].chips = 3;
        game.startHand();
        deal(game, "3c 4d 2c Ac Ad Ah");
        step(game);
        game.applyAction(1);
        step(game);
        step(game);
        // Seat 1 has put in all 3 chips, and seat 0 still gets to answer.
        assertEquals(128, game.seats[1].state);
        assertEquals(0, game.seats[1].chips);
        assertTrue(game.isPlayerTurn());
        assertEquals(2 | 8 | 32, game.availableActions);
        game.applyAction(8);
        step(game);
        assertEquals(3, game.phase);
        // Seat 0's call matches only the 3, so the pot holds 3 + 3 = 6.
        assertEquals(6, game.pot);
        step(game);
        assertEquals("no betting with one seat able to act", -1, game.currentSeat);
    }

    @Test
    public void sidePotsGoToTheBestHandThatPaidIntoThem() {
        final Game game = game(3, 0, 500);
        game.startHand();
        // Set after startHand, so paying 10 and 30 below leaves seats 1 and 2 with nothing.
        game.seats[1].chips = 10;
        game.seats[2].chips = 30;
        showdown(game, new String[] {"2c 3d 7h 8s Jd Qc 4h", "Ac Ad Kc Kd 2h 5s 9c", "Qh Qs 3c 5d 6h 9d Th"},
                new int[] {50, 10, 30});
        // Seat 1 put in least, 10, so the first pot is 3 × 10 = 30, and it goes to seat 1's two
        // pair. The next layer, 20 more each from seats 0 and 2, makes 40, and seat 2's queens
        // beat seat 0's high card for it. Seat 0's last 20 was matched by no one and comes back to
        // it.
        assertEquals(20, game.seats[0].winnings);
        assertEquals(30, game.seats[1].winnings);
        assertEquals(40, game.seats[2].winnings);
        // bet ends as winnings minus what was put in: 20 - 50 = -30 for seat 0 and 30 - 10 = 20
        // for seat 1.
        assertEquals(-30, game.seats[0].bet);
        assertEquals(20, game.seats[1].bet);
        assertEquals(256, game.seats[1].state);
        assertEquals(256, game.seats[2].state);
        assertNotEquals(256, game.seats[0].state);
        assertEquals(1, game.seats[0].lostHands);
        assertEquals(1, game.seats[2].handWins[2]);
        assertEquals(1, game.seats[1].handCounts[3]);
        step(game);
        assertEquals(13, game.phase);
        assertEquals(0, game.seats[1].winnings);
        // The next step moves winnings into chips. Seat 1 had 0 left and now holds 30, and seat 2
        // holds 40.
        assertEquals(30, game.seats[1].chips);
        assertEquals(40, game.seats[2].chips);
    }

    @Test
    public void aSplitPotsOddChipGoesToTheFirstWinner() {
        final Game game = game(3, 0, 500);
        game.startHand();
        // Seat 2 is put in state 2 before the showdown. It paid 1 and gets nothing back.
        game.seats[2].state = 2;
        showdown(game, new String[] {"Ac Kd Qh Js 9c 2d 3h", "Ad Kc Qs Jh 9d 2c 3s", "4c 5d 6h 7s Tc Td Th"},
                new int[] {5, 5, 1});
        // Seats 0 and 1 hold the same ranks, so the 11-chip pot splits 6 and 5, with the odd chip
        // going to seat 0. Seat 0's share does not count in wonHands.
        assertEquals(6, game.seats[0].winnings);
        assertEquals(5, game.seats[1].winnings);
        assertEquals(0, game.seats[2].winnings);
        assertEquals(1, game.seats[0].playedHands);
        assertEquals(0, game.seats[0].wonHands);
        assertEquals(1, game.seats[1].handWins[1]);

        // everyone else folded: won uncontested, no showdown counted
        game.startHand();
        game.seats[1].state = 2;
        game.seats[2].state = 2;
        showdown(game, new String[] {"Ac Kd Qh Js 9c 2d 3h", "Ad Kc Qs Jh 9d 2c 3s", "4c 5d 6h 7s Tc Td Th"},
                new int[] {2, 2, 2});
        // With seats 1 and 2 in state 2, seat 0 takes all 6 chips, and this time wonHands counts
        // it.
        assertEquals(1024, game.seats[0].state);
        assertEquals(6, game.seats[0].winnings);
        assertEquals(1, game.seats[0].wonHands);
        assertEquals(1, game.seats[0].handCounts[1]);
    }

    /**
     * Starts a hand, overwrites the listed seats' chips and jumps to phase 12, so one step runs
     * the end-of-hand checks. Seats beyond the array keep their chips.
     */
    static void endHand(final Game game, final int[] chips) {
        game.startHand();
        for (int i = 0; i < chips.length; i++) {
            game.seats[i].chips = chips[i];
        }
        game.phase = 12;
        step(game);
        assertEquals(13, game.phase);
    }

    @Test
    public void tournamentPlacesResultsAndStakes() {
        Game game = game(6, 3, -1);
        assertEquals(1000, game.seats[3].chips);
        game.seats[3].chips = 300;
        game.seats[4].chips = 500;
        // Seats 3 and 4 began the hand with 300 and 500 and both end it with none. Seat 3 started
        // with fewer, so it places 6th and seat 4 places 5th.
        endHand(game, new int[] {1000, 1000, 1000, 0, 0, 1000});
        assertEquals(6, game.result);
        assertEquals(5, game.seats[4].finishPlace);
        assertEquals(6, game.seats[3].finishPlace);
        assertEquals(512, game.seats[3].state);
        assertEquals(-1, game.seats[4].position);
        game.resume();
        game.startHand();
        // Seat 3's position reads -1 once a new hand starts after resume.
        assertEquals(-1, game.seats[3].position);

        game = game(6, 3, -1);
        game.seats[0].chips = 200;
        game.seats[1].chips = 100;
        // Seats 0 and 1 both bust. Seat 0 started with 200 against seat 1's 100, so it places 5th.
        endHand(game, new int[] {0, 0, 1000, 1000, 1000, 1000});
        assertEquals(2, game.result);
        assertEquals(5, game.seats[0].finishPlace);

        game = game(6, 3, -1);
        endHand(game, new int[] {6000, 0, 0, 0, 0, 0});
        // Seat 0 holding all 6000 chips gives the same result, 2, as seat 0 busting, but with
        // place 1. settleTournament leaves that place as it is.
        assertEquals(2, game.result);
        assertEquals(1, game.seats[0].finishPlace);
        game.settleTournament();
        assertEquals(1, game.seats[0].finishPlace);

        game = game(6, 3, -1);
        game.handCount = 9;
        // With handCount at 9, ending the hand reports result 4 and raises minBet to 10.
        endHand(game, new int[] {1000, 1000, 1000, 1000, 1000, 1000});
        assertEquals(4, game.result);
        assertEquals(10, game.minBet);
        game.handCount = 19;
        endHand(game, new int[] {1000, 1000, 1000, 1000, 2000, 0});
        // A seat busts in the hand that would raise the stakes, so the knock-out is reported
        // first. Result 4 and minBet 15 follow at the end of the next hand.
        assertEquals("a knock-out first", 6, game.result);
        endHand(game, new int[] {1000, 1000, 1000, 1000, 2000});
        assertEquals("then the rise that waited", 4, game.result);
        assertEquals(15, game.minBet);
    }

    @Test
    public void aBrokeCashSeatIsReplacedAndABrokePlayerEnds() {
        final Game game = game(3, 0, 500);
        final String name = game.seats[1].name;
        // Seat 1 busts in a cash game. It is replaced under a new name in the same position with
        // 160 to 400 chips, and the result is 7.
        endHand(game, new int[] {500, 0, 300});
        assertEquals(7, game.result);
        assertNotEquals(name, game.seats[1].name);
        assertEquals(1, game.seats[1].position);
        assertTrue(game.seats[1].chips >= 160 && game.seats[1].chips <= 400);
        game.resume();
        endHand(game, new int[] {0, 300, 300});
        // Seat 0 busting gives result 5.
        assertEquals(5, game.result);

        game.seats[0].winnings = 25;
        // Seat 0 had 0 chips, so settleCash leaves it holding exactly its 25 winnings.
        game.settleCash();
        assertEquals(25, game.seats[0].chips);
    }

    @Test
    public void wholeHandsKeepTheChipsAndRunEveryPhase() {
        final Game game = game(6, 2, 2000);
        // One seeded Random serves both the game and the test's own action picks, so the whole run
        // repeats exactly.
        final Random random = new Random(7);
        Game.random = random;
        final boolean[] seen = new boolean[14];
        for (int hand = 0; hand < 40; hand++) {
            game.startHand();
            int total = 0;
            for (int i = 0; i < 6; i++) {
                total += game.seats[i].chips;
            }
            int last = 0;
            for (int steps = 0; game.phase != 13; steps++) {
                assertTrue(steps < 500);
                if (game.isPlayerTurn()) {
                    int code;
                    do {
                        // Draws one of the codes 1, 2, 4 and so on up to 64, and draws again until
                        // availableActions contains it.
                        code = 1 << random.nextInt(7);
                    } while ((game.availableActions & code) == 0);
                    game.applyAction(code);
                }
                seen[game.phase] = true;
                game.waiting = false;
                game.update(50);
                // Phases never go backward within a hand, and the 500-step bound stops a hand that
                // never reaches 13.
                assertTrue(game.phase >= last);
                last = game.phase;
                seen[game.phase] = true;
            }
            // Result 5, which seat 0 busting produced in the cash-seat test, ends the run early.
            if (game.result == 5) {
                break;
            }
            // Result 7 brings a replacement seat with new chips, so the total is compared only on
            // other hands. On those, the chips at phase 13 must add up to the sum right after
            // startHand.
            if (game.result != 7) {
                int now = 0;
                for (int i = 0; i < 6; i++) {
                    now += game.seats[i].chips;
                }
                assertEquals(total, now);
            }
            game.resume();
        }
        for (int phase = 1; phase <= 13; phase++) {
            assertTrue("phase " + phase, seen[phase]);
        }
    }
}
