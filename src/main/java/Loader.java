/**
 * A seat at the table: its chips, its cards in stud order (0 and 1 down, 2..5 up, 6 down), the
 * hand it makes and its statistics for the game.
 */
final class Loader {
    String name;
    int chips;
    /**
     * The action bit of the seat's last action; 2 once folded, 256 won at the showdown, 1024 won
     * because all others folded, 512 knocked out of a tournament in this hand.
     */
    int state;
    /**
     * The net for the hand: minus every chip put in, plus what was won once the showdown is paid.
     */
    int bet;
    int betTotal;
    int lastAmount;
    /**
     * -1 keeps the seat out of the hand: isLive, dealing and the showdown pots skip it.
     */
    int position = -1;
    int winnings;
    int biggestPot;
    int bestChips;
    int finishPlace;
    int[] handCounts = new int[9];
    int[] handWins = new int[9];
    int foldedHands;
    int lostHands;
    int wonHands;
    int playedHands;
    int[] cards = new int[7];
    /**
     * [0] the kind: 0 straight flush, 1 high card, 2 pair, 3 two pair, 4 three of a kind, 5
     * straight, 6 flush, 7 full house, 8 four of a kind; then the ranks of the five cards that make
     * it, in the order they are shown, -1 where fewer cards are held.
     */
    int[] handRank = new int[6];
    /**
     * Acted since the last bet or raise of this betting round.
     */
    boolean acted;
    int startChips;

    /**
     * 0 is the deuce, 12 the ace.
     */
    static int rankOf(final int card) {
        // Card 27 is rank 1 (the three) of suit 2 (hearts).
        return card % 13;
    }

    /**
     * 0 clubs, 1 diamonds, 2 hearts, 3 spades.
     */
    static int suitOf(final int card) {
        return card / 13;
    }

    void prepare(final int position) {
        this.position = position;
        for (int i = 0; i < 7; i++) {
            cards[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            handRank[i] = 0;
        }
        state = 0;
        bet = 0;
        betTotal = 0;
        lastAmount = 0;
        winnings = 0;
        acted = false;
        // The chips before the ante; endHand uses them to order seats that go out in the same
        // hand.
        startChips = chips;
    }

    /**
     * Evaluates the best five of the cards held into handRank and reorders cards for the results
     * screen: the five that make the hand first, then the unused ones, -1 last.
     */
    void evaluate() {
        final int[] held = new int[7];
        final int n = held(0, 7, held);
        rank(held, n, handRank);
        for (int i = 0; i < 7; i++) {
            // After this the cards no longer follow stud order.
            cards[i] = i < n ? held[i] : -1;
        }
    }

    /**
     * Copies the cards held at indices from..to-1 into held and returns how many there are.
     */
    int held(final int from, final int to, final int[] held) {
        int n = 0;
        for (int i = from; i < to; i++) {
            if (cards[i] >= 0) {
                held[n++] = cards[i];
            }
        }
        return n;
    }

    /**
     * Above 0 when this seat's hand beats the other's, 0 when they tie.
     */
    int compareTo(final Loader other) {
        return compare(handRank, other.handRank);
    }

    static int compare(final int[] a, final int[] b) {
        // The -1 of a hand with fewer than five cards ranks below any card.
        final int diff = strength(a[0]) - strength(b[0]);
        if (diff != 0) {
            return diff;
        }
        for (int i = 1; i < 6; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return 0;
    }

    /**
     * The straight flush is the only kind out of order: it ranks above four of a kind.
     */
    static int strength(final int kind) {
        return kind == 0 ? 9 : kind;
    }

    /**
     * Ranks the first n cards of held into result and reorders them: the cards that make the hand
     * first, grouped and from high to low, then the others.
     */
    static void rank(final int[] held, final int n, final int[] result) {
        // highest rank first, so every pick below takes the best card left
        for (int i = 1; i < n; i++) {
            final int card = held[i];
            int j = i;
            // Insertion sort by rank then suit, high first, on the first n cards only.
            while (j > 0 && rankOf(held[j - 1]) * 4 + suitOf(held[j - 1]) < rankOf(card) * 4 + suitOf(card)) {
                held[j] = held[j - 1];
                j--;
            }
            held[j] = card;
        }
        final int[] counts = new int[13];
        final int[] suits = new int[4];
        int rankMask = 0;
        for (int i = 0; i < n; i++) {
            counts[rankOf(held[i])]++;
            suits[suitOf(held[i])]++;
            rankMask |= 1 << rankOf(held[i]);
        }
        int flushSuit = -1;
        int flushMask = 0;
        for (int s = 0; s < 4; s++) {
            // Seven cards can put at most one suit at five or more.
            if (suits[s] >= 5) {
                flushSuit = s;
                for (int i = 0; i < n; i++) {
                    if (suitOf(held[i]) == s) {
                        flushMask |= 1 << rankOf(held[i]);
                    }
                }
            }
        }
        final int first = highestWith(counts, 2, -1);
        // second skips first. When three of a kind is held, the branches above take it before two
        // pair is tried.
        final int second = highestWith(counts, 2, first);
        final int trips = highestWith(counts, 3, -1);
        final boolean[] used = new boolean[n];
        final int[] picked = new int[5];
        int count = 0;
        int kind;
        int high;
        if (flushSuit >= 0 && (high = straightHigh(flushMask)) >= 0) {
            kind = 0;
            count = pickStraight(held, n, used, picked, high, flushSuit);
        } else if (highestWith(counts, 4, -1) >= 0) {
            kind = 8;
            count = pickRank(held, n, used, picked, count, highestWith(counts, 4, -1), 4);
        } else if (trips >= 0 && highestWith(counts, 2, trips) >= 0) {
            kind = 7;
            count = pickRank(held, n, used, picked, count, trips, 3);
            count = pickRank(held, n, used, picked, count, highestWith(counts, 2, trips), 2);
        } else if (flushSuit >= 0) {
            kind = 6;
            // held is sorted high first, so these are the five highest of the suit.
            for (int i = 0; i < n && count < 5; i++) {
                if (suitOf(held[i]) == flushSuit) {
                    used[i] = true;
                    picked[count++] = held[i];
                }
            }
        } else if ((high = straightHigh(rankMask)) >= 0) {
            kind = 5;
            count = pickStraight(held, n, used, picked, high, -1);
        } else if (trips >= 0) {
            kind = 4;
            count = pickRank(held, n, used, picked, count, trips, 3);
        } else if (second >= 0) {
            kind = 3;
            count = pickRank(held, n, used, picked, count, first, 2);
            count = pickRank(held, n, used, picked, count, second, 2);
        } else if (first >= 0) {
            kind = 2;
            count = pickRank(held, n, used, picked, count, first, 2);
        } else {
            kind = 1;
        }
        // kickers: the highest cards left
        for (int i = 0; i < n && count < 5; i++) {
            if (!used[i]) {
                used[i] = true;
                picked[count++] = held[i];
            }
        }
        result[0] = kind;
        for (int i = 0; i < 5; i++) {
            // Three cards holding a pair give kind 2, ranks pair, pair, kicker, then -1 and -1.
            result[i + 1] = i < count ? rankOf(picked[i]) : -1;
        }
        final int[] rest = new int[n];
        int r = 0;
        for (int i = 0; i < n; i++) {
            if (!used[i]) {
                rest[r++] = held[i];
            }
        }
        for (int i = 0; i < n; i++) {
            held[i] = i < count ? picked[i] : rest[i - count];
        }
    }

    /**
     * The highest rank held at least min times, other than except, or -1.
     */
    private static int highestWith(final int[] counts, final int min, final int except) {
        for (int r = 12; r >= 0; r--) {
            if (counts[r] >= min && r != except) {
                return r;
            }
        }
        return -1;
    }

    /**
     * The top rank of the highest five ranks in a row in mask; the wheel A-2-3-4-5 gives 3.
     */
    private static int straightHigh(final int mask) {
        // high stops at 3, the wheel, which uses ranks 3, 2, 1, 0 and 12.
        for (int high = 12; high >= 3; high--) {
            int run = 0;
            for (int k = 0; k < 5; k++) {
                final int r = (high - k + 13) % 13;
                if ((mask & 1 << r) != 0) {
                    run++;
                }
            }
            if (run == 5) {
                return high;
            }
        }
        return -1;
    }

    private static int pickStraight(final int[] held, final int n, final boolean[] used, final int[] picked, final int high, final int suit) {
        for (int k = 0; k < 5; k++) {
            final int r = (high - k + 13) % 13;
            for (int i = 0; i < n; i++) {
                if (!used[i] && rankOf(held[i]) == r && (suit < 0 || suitOf(held[i]) == suit)) {
                    used[i] = true;
                    picked[k] = held[i];
                    break;
                }
            }
        }
        // Called only when straightHigh found five ranks in a row, so all five are picked.
        return 5;
    }

    private static int pickRank(final int[] held, final int n, final boolean[] used, final int[] picked, int count, final int rank, final int max) {
        // max limits a full house's pair to two cards of a three of a kind.
        for (int i = 0, taken = 0; i < n && taken < max; i++) {
            if (!used[i] && rankOf(held[i]) == rank) {
                used[i] = true;
                picked[count++] = held[i];
                taken++;
            }
        }
        return count;
    }
}
