import java.util.Random;

/**
 * The seven-card stud engine. The canvas drives it one step at a time: update takes a step and
 * raises waiting, and the canvas clears waiting once it has shown what the step did.
 */
final class Game implements GameRules {
    /**
     * Set by setNames before any game is created; seatNewPlayer draws from it.
     */
    private static String[] names;
    static Random random = new Random();

    Loader[] seats = new Loader[6];
    int seatCount;
    int resultCount;
    /**
     * 0 new game, 1 antes and deal, 2/4/6/8/10 betting on 3rd..7th street, 3/5/7/9 a round opens,
     * 11 showdown, 12 results shown, 13 hand over.
     */
    int phase;
    boolean waiting;
    /**
     * -1 while no seat is to act, so isPlayerTurn is false and the next betting step closes the
     * round.
     */
    int currentSeat = -1;
    int pot;
    int betAmount;
    int minBet;
    int handCount;
    /**
     * Bit 8: tougher computer players.
     */
    int options;
    /**
     * Read at phase 13: 2 the game is over for the player, 4 the stakes went up, 5 the player is
     * broke, 6 a player was knocked out, 7 a new player sat down.
     */
    int result;
    int availableActions;
    int gameType;
    int level;
    /**
     * Ante, bring-in, small bet, big bet.
     */
    int[] stakes;
    /**
     * The betTotal to match in this round, and its bets and raises so far (the bring-in is none).
     */
    int currentBet;
    int raises;
    boolean playerActed;
    /**
     * Shuffled by startHand and dealt from the front.
     */
    int[] deck = new int[52];
    /**
     * Index of the next card to draw. Six seats of seven cards take at most 42 of the 52.
     */
    int dealt;

    /**
     * The computer players' names.
     */
    static void setNames(final String[] names) {
        Game.names = names;
    }

    /**
     * cash is the player's chips in a cash game, -1 in a tournament, where every seat gets the
     * starting chips.
     */
    static Game create(final int seatCount, final int gameType, final int stage, final int level, final int cash, final String name) {
        final Game game = new Game();
        game.seatCount = seatCount;
        game.resultCount = seatCount;
        game.gameType = gameType;
        game.level = level;
        // Game types below 3 are cash tables with fixed stakes; the others are tournaments and
        // start at the given level.
        game.stakes = gameType < 3 ? CASH_STAKES[gameType] : LEVELS[level];
        game.minBet = game.stakes[0];
        final Loader player = new Loader();
        player.name = name;
        player.chips = cash >= 0 ? cash : START_CHIPS;
        player.position = 0;
        game.seats[0] = player;
        for (int i = 1; i < seatCount; i++) {
            game.seatNewPlayer(i);
        }
        return game;
    }

    /**
     * A computer player with a name nobody at the table has.
     */
    private void seatNewPlayer(final int i) {
        String name;
        boolean used;
        do {
            name = names[random.nextInt(names.length)];
            used = false;
            for (int j = 0; j < seatCount; j++) {
                if (seats[j] != null && name.equals(seats[j].name)) {
                    used = true;
                }
            }
        } while (used);
        final Loader seat = new Loader();
        seat.name = name;
        // A cash table seat gets 40..100 big bets; at type 1 (big bet 20) that is 800..2000 chips.
        seat.chips = gameType < 3
                ? (CASH_MIN_BIG_BETS + random.nextInt(CASH_MAX_BIG_BETS - CASH_MIN_BIG_BETS + 1)) * stakes[3]
                : START_CHIPS;
        seat.position = i;
        seats[i] = seat;
    }

    void startHand() {
        handCount++;
        // Seats without chips are not prepared and keep what endHand left them. In a tournament
        // that is position -1, which keeps them out of the hand.
        for (int i = 0; i < seatCount; i++) {
            if (seats[i].chips > 0) {
                seats[i].prepare(i);
            }
        }
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        // Fisher-Yates: each position swaps with one at or before it, so every order of the deck
        // is equally likely.
        for (int i = 51; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        dealt = 0;
        pot = 0;
        currentSeat = -1;
        phase = 1;
        waiting = false;
    }

    boolean isPlayerTurn() {
        // Only the betting phases (even, 2..10) give the player a turn, and only until applyAction
        // is called.
        return phase >= 2 && phase <= 10 && (phase & 1) == 0 && currentSeat == 0 && !playerActed;
    }

    /**
     * Takes one step of the hand, unless the canvas is still showing the last one or the player is
     * to act.
     */
    void update(final long ms) {
        if (waiting || isPlayerTurn()) {
            return;
        }
        switch (phase) {
            case 1: {
                for (int i = 0; i < seatCount; i++) {
                    final Loader seat = seats[i];
                    if (seat.position >= 0) {
                        // A seat short of the ante puts in all it has. With no chips left, canAct
                        // leaves it out of the betting and the bring-in.
                        final int ante = Math.min(stakes[0], seat.chips);
                        seat.chips -= ante;
                        // bet is the net for the hand, so chips put in count against it.
                        seat.bet -= ante;
                        pot += ante;
                        // Cards 0 and 1 go down and card 2 goes up.
                        for (int c = 0; c < 3; c++) {
                            seat.cards[c] = deck[dealt++];
                        }
                    }
                }
                betAmount = stakes[2];
                final boolean betting = openRound();
                // the lowest up card, by rank and then suit, brings in
                int low = -1;
                for (int i = 0; i < seatCount; i++) {
                    // Distinct cards never give equal values, so exactly one seat is lowest.
                    if (canAct(seats[i]) && (low < 0 || value(seats[i].cards[2]) < value(seats[low].cards[2]))) {
                        low = i;
                    }
                }
                phase = 2;
                // With fewer than two seats able to bet, no one is current. The next step then
                // ends the round and deals on.
                setCurrent(betting ? low : -1);
                break;
            }
            case 2:
            case 4:
            case 6:
            case 8:
            case 10: {
                int next = -1;
                if (currentSeat >= 0) {
                    // Seat 0 is current here only after applyAction, since update returns earlier
                    // on the player's turn.
                    if (currentSeat != 0) {
                        act(seats[currentSeat], decide(seats[currentSeat]));
                    }
                    next = nextToAct(currentSeat);
                }
                if (next >= 0) {
                    setCurrent(next);
                    break;
                }
                // betTotal counts only the round just ended, so it must be cleared before the next
                // one opens.
                for (int i = 0; i < seatCount; i++) {
                    seats[i].betTotal = 0;
                }
                currentSeat = -1;
                // Phase 10 is the betting on 7th street, so it always goes to the showdown. So
                // does a hand where one seat is left.
                if (liveCount() < 2 || phase == 10) {
                    phase = 11;
                    break;
                }
                // Phase 2 deals card 3, phase 4 card 4, phase 6 card 5 and phase 8 card 6, the
                // last down card.
                final int card = phase / 2 + 2;
                for (int i = 0; i < seatCount; i++) {
                    // Folded and knocked-out seats get no card; all-in seats still do.
                    if (isLive(seats[i])) {
                        seats[i].cards[card] = deck[dealt++];
                    }
                }
                phase++;
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9: {
                // The small bet on 4th street (phase 3) and the big bet from 5th street on.
                betAmount = phase < 5 ? stakes[2] : stakes[3];
                final boolean betting = openRound();
                int best = -1;
                final int[] rank = new int[6];
                final int[] bestRank = new int[6];
                for (int i = 0; i < seatCount; i++) {
                    if (canAct(seats[i])) {
                        final int[] up = new int[4];
                        // Only up cards 2..5 are ranked, in the scratch array up, so the seat's
                        // cards keep their stud order.
                        Loader.rank(up, seats[i].held(2, 6, up), rank);
                        // Strictly greater keeps the earlier seat on equal showing hands.
                        if (best < 0 || Loader.compare(rank, bestRank) > 0) {
                            best = i;
                            System.arraycopy(rank, 0, bestRank, 0, 6);
                        }
                    }
                }
                phase++;
                setCurrent(betting ? best : -1);
                break;
            }
            case 11:
                showdown();
                phase = 12;
                break;
            case 12:
                // Winnings must be in chips before bestChips is recorded and before endHand looks
                // for broke seats.
                settleCash();
                for (int i = 0; i < seatCount; i++) {
                    final Loader seat = seats[i];
                    if (seat.chips > seat.bestChips) {
                        seat.bestChips = seat.chips;
                    }
                }
                endHand();
                phase = 13;
                break;
            default:
                return;
        }
        // Phases 0 and 13 return above without a step, so only a real step makes the canvas wait.
        waiting = true;
    }

    private static int value(final int card) {
        // Rank first, then suit: the ace of spades (rank 12, suit 3) gives 51, the top value.
        return Loader.rankOf(card) * 4 + Loader.suitOf(card);
    }

    private static boolean isLive(final Loader seat) {
        return seat.position >= 0 && seat.state != 2;
    }

    private static boolean canAct(final Loader seat) {
        return isLive(seat) && seat.chips > 0;
    }

    private int liveCount() {
        int n = 0;
        for (int i = 0; i < seatCount; i++) {
            if (isLive(seats[i])) {
                n++;
            }
        }
        return n;
    }

    /**
     * Clears the round's bets; false when fewer than two seats can act, so that no one bets.
     */
    private boolean openRound() {
        currentBet = 0;
        raises = 0;
        int able = 0;
        for (int i = 0; i < seatCount; i++) {
            seats[i].acted = false;
            if (canAct(seats[i])) {
                able++;
            }
        }
        return able >= 2;
    }

    private void setCurrent(final int seat) {
        currentSeat = seat;
        playerActed = false;
        availableActions = seat >= 0 ? actionsFor(seats[seat]) : 0;
    }

    /**
     * The next seat by position that still has to act, or -1 when the round is over.
     */
    private int nextToAct(final int from) {
        if (liveCount() < 2) {
            return -1;
        }
        // k runs up to seatCount, so from itself is checked last, after every other seat.
        for (int k = 1; k <= seatCount; k++) {
            final Loader seat = seats[(from + k) % seatCount];
            // All-in seats are skipped. A seat that has acted must act again while it is below the
            // current bet.
            if (canAct(seat) && (!seat.acted || seat.betTotal < currentBet)) {
                return (from + k) % seatCount;
            }
        }
        return -1;
    }

    private int actionsFor(final Loader seat) {
        final int toCall = currentBet - seat.betTotal;
        // The first seat on 3rd street must bring in (1) or pay the full small bet (64), with no
        // fold offered.
        if (phase == 2 && currentBet == 0) {
            return 1 | 64;
        }
        // After only the bring-in, the others may fold, call it or complete to the small bet.
        if (phase == 2 && raises == 0) {
            return 2 | 8 | 64;
        }
        if (toCall <= 0) {
            return 2 | 4 | 16;
        }
        // Four raises cap a round. A seat that cannot cover more than the call may only call or
        // fold.
        if (raises < 4 && seat.chips > toCall) {
            return 2 | 8 | 32;
        }
        return 2 | 8;
    }

    private int costOf(final int code, final Loader seat) {
        switch (code) {
            case 1:
                return stakes[1] - seat.betTotal;
            case 8:
                return currentBet - seat.betTotal;
            case 16:
            case 32:
                // A bet or raise adds one betAmount to the current bet. With currentBet 20,
                // betAmount 20 and the seat in for 0, it costs 40.
                return currentBet + betAmount - seat.betTotal;
            case 64:
                return stakes[2] - seat.betTotal;
            case 128:
                return seat.chips;
            default:
                return 0;
        }
    }

    /**
     * 128 where the code would take all of the seat's chips or more, else the code itself.
     */
    int actionFor(final int code, final Loader seat) {
        // A call of 40 with 30 chips gives 128.
        return costOf(code, seat) >= seat.chips ? 128 : code;
    }

    /**
     * The player's choice; 0 moves no chips.
     */
    void applyAction(final int code) {
        if (code != 0) {
            act(seats[0], code);
        }
        playerActed = true;
    }

    private void act(final Loader seat, final int code) {
        seat.acted = true;
        seat.lastAmount = 0;
        if (code == 2) {
            seat.state = 2;
            seat.foldedHands++;
            seat.playedHands++;
            return;
        }
        int amount = costOf(code, seat);
        seat.state = code;
        // A short call stays below currentBet, so it neither raises nor makes anyone act again.
        if (amount >= seat.chips) {
            amount = seat.chips;
            seat.state = 128;
        }
        seat.chips -= amount;
        seat.bet -= amount;
        seat.betTotal += amount;
        seat.lastAmount = amount;
        pot += amount;
        // Any other bet above the current one counts as a raise, completion and short all-in
        // raises included. Every other seat must then act again.
        if (seat.betTotal > currentBet) {
            // the bring-in is no bet: the others may still complete
            if (code != 1) {
                raises++;
                for (int i = 0; i < seatCount; i++) {
                    seats[i].acted = false;
                }
                seat.acted = true;
            }
            currentBet = seat.betTotal;
        }
    }

    /**
     * A computer player's choice: the strength of its cards, with some chance, against the price
     * of a call and the seats still in. It never folds when it may check.
     */
    private int decide(final Loader seat) {
        final int available = actionsFor(seat);
        final boolean tough = (options & 8) != 0;
        // A tough player raises at a lower score and, below, folds at a higher one.
        final int raiseAt = tough ? 62 : 70;
        // Noise is -10..10, and each live seat beyond two costs 3. Strength 60, noise +5 and four
        // live seats give 59.
        final int score = strength(seat) + random.nextInt(21) - 10 - (liveCount() - 2) * 3;
        // When the bring-in is offered there is no fold, only the bring-in or the full small bet.
        if ((available & 1) != 0) {
            return score > raiseAt ? 64 : 1;
        }
        if ((available & 4) != 0) {
            return score > raiseAt ? 16 : 4;
        }
        final int toCall = currentBet - seat.betTotal;
        // Pot odds: a call of 20 into a pot of 80 needs a score above 20 + 22 = 42, or 52 when
        // tough.
        if (score < toCall * 100 / (pot + toCall) + (tough ? 30 : 22)) {
            return 2;
        }
        if (score > raiseAt) {
            if ((available & 32) != 0) {
                return 32;
            }
            if ((available & 64) != 0) {
                return 64;
            }
        }
        return 8;
    }

    /**
     * 0..100 from the hand made so far, with flush and straight draws while cards are to come.
     */
    private static int strength(final Loader seat) {
        final int[] held = new int[7];
        final int n = seat.held(0, 7, held);
        final int[] rank = new int[6];
        Loader.rank(held, n, rank);
        // Indexed by kind: a straight flush (kind 0) scores 100 and high card scores 8.
        final int[] base = {100, 8, 36, 64, 74, 80, 85, 90, 96};
        int score = base[rank[0]];
        if (rank[0] == 1 || rank[0] == 2) {
            // High card and pair gain twice the top rank, up to 24 for aces.
            score += rank[1] * 2;
        }
        // Draws count only while cards are still to come, and only for made hands below a
        // straight.
        if (n < 7 && rank[0] < 5 && rank[0] > 0) {
            final int[] suits = new int[4];
            int mask = 0;
            for (int i = 0; i < n; i++) {
                suits[Loader.suitOf(held[i])]++;
                mask |= 1 << Loader.rankOf(held[i]);
            }
            for (int s = 0; s < 4; s++) {
                // suits[s] == n also counts three cards of one suit on 3rd street.
                if (suits[s] >= 4 || suits[s] == n) {
                    score += 12;
                }
            }
            // low stops at 9, so the top window is ranks 9..12. Four ranks in a row add 8 once;
            // the ace does not wrap to the bottom here.
            for (int low = 0; low < 10; low++) {
                if ((mask >> low & 15) == 15) {
                    score += 8;
                    break;
                }
            }
        }
        return score;
    }

    /**
     * Evaluates every seat still in, pays the pot and its side pots into winnings and bet, and
     * counts each seat's hand.
     */
    private void showdown() {
        final int live = liveCount();
        final int[] put = new int[seatCount];
        final boolean[] won = new boolean[seatCount];
        final boolean[] split = new boolean[seatCount];
        for (int i = 0; i < seatCount; i++) {
            // bet is still minus the chips put in, since nothing has been paid yet this hand.
            put[i] = seats[i].position >= 0 ? -seats[i].bet : 0;
            if (isLive(seats[i])) {
                seats[i].evaluate();
            }
        }
        int paid = 0;
        while (true) {
            // the lowest stake of a seat still in, above the pots already paid, closes the next pot
            int level = Integer.MAX_VALUE;
            for (int i = 0; i < seatCount; i++) {
                if (isLive(seats[i]) && put[i] > paid && put[i] < level) {
                    level = put[i];
                }
            }
            if (level == Integer.MAX_VALUE) {
                break;
            }
            int layer = 0;
            int best = -1;
            int winners = 0;
            for (int i = 0; i < seatCount; i++) {
                // Folded seats' chips fill each layer up to what they put in, but those seats
                // cannot win it.
                layer += Math.max(0, Math.min(put[i], level) - paid);
                if (isLive(seats[i]) && put[i] >= level) {
                    final int cmp = best < 0 ? 1 : seats[i].compareTo(seats[best]);
                    if (cmp > 0) {
                        best = i;
                        winners = 1;
                    } else if (cmp == 0) {
                        winners++;
                    }
                }
            }
            // seats in position order: the first winner takes the odd chip; a pot of the winner's
            // own chips alone is handed back, not won
            int odd = layer % winners;
            // A layer holding only the top seat's own chips (layer == level - paid) is returned
            // without counting as a win.
            final boolean contested = layer > level - paid;
            for (int i = 0; i < seatCount; i++) {
                if (isLive(seats[i]) && put[i] >= level && seats[i].compareTo(seats[best]) == 0) {
                    // A layer of 101 split two ways gives the first winner 51 and the second 50.
                    final int share = layer / winners + odd;
                    odd = 0;
                    seats[i].winnings += share;
                    // Chips are only moved in later, by settleCash.
                    seats[i].bet += share;
                    if (contested) {
                        won[i] = true;
                        split[i] |= winners > 1;
                    }
                }
            }
            paid = level;
        }
        for (int i = 0; i < seatCount; i++) {
            final Loader seat = seats[i];
            if (!isLive(seat)) {
                continue;
            }
            if (seat.winnings > seat.biggestPot) {
                seat.biggestPot = seat.winnings;
            }
            // With one seat left no hand is shown, so handCounts is not updated.
            if (live == 1) {
                seat.state = 1024;
                seat.wonHands++;
                continue;
            }
            seat.handCounts[seat.handRank[0]]++;
            if (won[i]) {
                seat.state = 256;
                seat.handWins[seat.handRank[0]]++;
                // A split pot counts as played, not won.
                if (split[i]) {
                    seat.playedHands++;
                } else {
                    seat.wonHands++;
                }
            } else {
                seat.lostHands++;
            }
        }
    }

    /**
     * Sets the result of the hand just paid.
     */
    private void endHand() {
        result = 0;
        if (gameType < 3) {
            if (seats[0].chips == 0) {
                result = 5;
                return;
            }
            for (int i = 1; i < seatCount; i++) {
                if (seats[i].chips == 0) {
                    // A broke computer player is replaced in the same seat by a new one with fresh
                    // chips.
                    seatNewPlayer(i);
                    result = 7;
                }
            }
            return;
        }
        int holding = 0;
        for (int i = 0; i < seatCount; i++) {
            if (seats[i].chips > 0) {
                holding++;
            }
        }
        // of the seats out in this hand, the one that began it with more places higher
        int place = holding;
        boolean knockedOut = false;
        while (true) {
            int out = -1;
            for (int i = 0; i < seatCount; i++) {
                final Loader seat = seats[i];
                // finishPlace 0 means not yet placed, so earlier knockouts are not placed again.
                if (seat.position >= 0 && seat.chips == 0 && seat.finishPlace == 0
                        && (out < 0 || seat.startChips > seats[out].startChips)) {
                    out = i;
                }
            }
            if (out < 0) {
                break;
            }
            seats[out].finishPlace = ++place;
            if (out == 0) {
                result = 2;
            } else {
                // Position -1 keeps the seat out of every later hand.
                seats[out].prepare(-1);
                seats[out].state = 512;
                knockedOut = true;
            }
        }
        // The player going out ends the tournament, so the stakes do not rise.
        if (result == 2) {
            return;
        }
        // The player is the only holder here, since the player going out returned above.
        if (holding == 1) {
            seats[0].finishPlace = 1;
            result = 2;
        } else if (knockedOut) {
            result = 6;
        } else if (level < LEVELS.length - 1 && handCount >= HANDS_PER_LEVEL * (level + 1)) {
            stakes = LEVELS[++level];
            minBet = stakes[0];
            result = 4;
        }
    }

    void resume() {
        result = 0;
    }

    /**
     * Moves winnings not yet in chips into chips, for a player who quits while the results show.
     */
    void settleCash() {
        // winnings is zeroed, so a second call adds nothing.
        for (int i = 0; i < seatCount; i++) {
            seats[i].chips += seats[i].winnings;
            seats[i].winnings = 0;
        }
    }

    /**
     * The player is first when no other seat holds chips; otherwise its place was set when it went
     * out.
     */
    void settleTournament() {
        // Seat 0 is not checked, so any other seat holding chips leaves the places as they are.
        for (int i = 1; i < seatCount; i++) {
            if (seats[i].chips > 0) {
                return;
            }
        }
        seats[0].finishPlace = 1;
    }
}
