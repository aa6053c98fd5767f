/**
 * The stakes and prizes of every game type, as constants.
 */
interface GameRules {

    /**
     * Prize for each place, from first, by game type. Cash games (0..2) pay none.
     */
    short[][] PRIZES = {{}, {}, {}, {240, 144, 96}, {600, 360, 240}, {1200, 720, 480}, {1000, 600, 400},
            {3000, 1800, 1200}, {6000, 3600, 2400}, {20000, 12000, 8000}};

    /**
     * Cash game stakes by game type 0..2: ante, bring-in, small bet, big bet.
     */
    int[][] CASH_STAKES = {{1, 1, 2, 4}, {1, 5, 10, 20}, {3, 5, 20, 40}};

    /**
     * A computer player sits down at a cash table with 40 to 100 big bets.
     */
    int CASH_MIN_BIG_BETS = 40;
    /**
     * A computer player gets 40 + nextInt(61) big bets, so 40..100 inclusive.
     */
    int CASH_MAX_BIG_BETS = 100;

    /**
     * Tournaments: every seat starts with these chips, and the stakes go up a level every
     * HANDS_PER_LEVEL hands until the last level, which is kept.
     */
    int START_CHIPS = 1000;
    /**
     * Level n lasts until handCount reaches 10 × (n + 1).
     */
    int HANDS_PER_LEVEL = 10;
    /**
     * Each row holds ante, bring-in, small bet and big bet, like CASH_STAKES.
     */
    int[][] LEVELS = {{5, 10, 20, 40}, {10, 15, 30, 60}, {15, 25, 50, 100}, {25, 50, 100, 200},
            {50, 75, 150, 300}, {75, 100, 200, 400}, {100, 200, 400, 800}};
}
