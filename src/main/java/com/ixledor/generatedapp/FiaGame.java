/*
 * Holds the whole state of a four-seat race game and enforces a roll-then-move cycle on it. Seat 0
 * is the human and seats 1 to 3 are computer players, each counting its pieces in steps from its
 * own start cell. A turn runs rollDice, which fills validMoves, then makeMove, or setting the
 * piece's step and calling finalizeMove, which resolves knocks, goal and win and sets how many
 * rolls remain, then advanceTurn to pass play on. The caller sets rolling and animatingMove so
 * that canRollDice blocks rolls during animations, and each change is reported through the
 * optional GameListener.
 */
package com.ixledor.generatedapp;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Game model for Fia Med Knuff (Ludo).
 *
 * Track layout:
 *   Steps 0..39   : main shared track (40 cells)
 *   Steps 40..43  : home stretch (4 cells, unique per player)
 *   Step 44       : goal
 *
 * Per player:
 *   - 4 pieces
 *   - trackOffset: absolute board index where this player's "step 0" lies
 */
public final class FiaGame {

    /**
     * GOAL_STEP is TRACK_SIZE plus four home cells: steps 0..39 are shared, 40..43 private to each
     * player, 44 the goal.
     */
    private static final int PLAYERS = 4;
    private static final int PIECES_PER_PLAYER = 4;
    private static final int TRACK_SIZE = 40;
    private static final int GOAL_STEP = 44;

    /**
     * Every callback fires synchronously from inside the method that changes the state; with no
     * listener set the game runs silently.
     */
    public interface GameListener {
        void onTurnChanged(FiaPlayer player, boolean humanTurn);
        void onDiceRolled(int value, boolean hasValidMoves, boolean isSix);
        void onKnuff(FiaPlayer attacker, FiaPlayer victim);
        void onPieceMoved(FiaPiece piece, int newStep, int oldStep);
        void onGameOver(FiaPlayer winner);
        void onStatusMessage(String message);
        void onBoardUpdated();
    }

    private final Random random = new Random();
    private final FiaPlayer[] players = new FiaPlayer[PLAYERS];

    /**
     * Index into players; 0 is the only seat isHumanTurn treats as human.
     */
    private int currentTurn = 0;
    private int lastDiceRoll = 0;
    private boolean rolling = false;
    private boolean waitingForMove = false;
    private boolean animatingMove = false;
    /**
     * Rolls still allowed before a move: 3 at the start of a turn with every piece in the nest,
     * otherwise 1; a roll that has moves sets it to 0, and a move made on a six sets it back to 1.
     */
    private int rollsLeftThisTurn = 1;
    private boolean hadSixThisTurn = false;
    private boolean gameOver = false;
    private FiaPlayer winner = null;

    private GameListener listener;

    // Senaste giltiga drag-targets (for UI)
    private final List<FiaPiece> validMoves = new ArrayList<>();
    // Knuff-popup att visa kort efter en knuff (rensas av UI)
    private String knuffBanner = null;
    /**
     * Wall-clock time in ms of the latest knock, set together with knuffBanner.
     */
    private long knuffTimestamp = 0L;

    /**
     * Start offsets 0, 10, 20 and 30 space the four seats a quarter of the 40-cell track apart.
     * resetGame runs here before any listener can be set, so it sends no events.
     */
    public FiaGame() {
        players[0] = new FiaPlayer(0, "Du (Röd)", false,
                Color.rgb(0xEF, 0x44, 0x44),
                Color.argb(60, 0xEF, 0x44, 0x44), 0);
        players[1] = new FiaPlayer(1, "Dator 1 (Blå)", true,
                Color.rgb(0x3B, 0x82, 0xF6),
                Color.argb(60, 0x3B, 0x82, 0xF6), 10);
        players[2] = new FiaPlayer(2, "Dator 2 (Gul)", true,
                Color.rgb(0xEA, 0xB3, 0x08),
                Color.argb(60, 0xEA, 0xB3, 0x08), 20);
        players[3] = new FiaPlayer(3, "Dator 3 (Grön)", true,
                Color.rgb(0x22, 0xC5, 0x5E),
                Color.argb(60, 0x22, 0xC5, 0x5E), 30);
        resetGame();
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    public void resetGame() {
        for (FiaPlayer p : players) p.reset();
        currentTurn = 0;
        lastDiceRoll = 0;
        rolling = false;
        waitingForMove = false;
        animatingMove = false;
        // Pieces leave the nest only on a 1 or a 6, so a seat with everything in the nest gets
        // three tries.
        rollsLeftThisTurn = players[0].allInNest() ? 3 : 1;
        hadSixThisTurn = false;
        gameOver = false;
        winner = null;
        validMoves.clear();
        knuffBanner = null;
        knuffTimestamp = 0L;
        if (listener != null) {
            listener.onStatusMessage("Nytt spel startat! Slå tärningen för att börja.");
            listener.onTurnChanged(getCurrentPlayer(), isHumanTurn());
            listener.onBoardUpdated();
        }
    }

    public FiaPlayer[] getPlayers() { return players; }
    public FiaPlayer getPlayer(int i) { return players[i]; }
    public FiaPlayer getCurrentPlayer() { return players[currentTurn]; }
    public int getCurrentTurn() { return currentTurn; }
    public boolean isHumanTurn() { return currentTurn == 0 && !gameOver; }
    public int getLastDiceRoll() { return lastDiceRoll; }
    public boolean isWaitingForMove() { return waitingForMove; }
    public boolean isGameOver() { return gameOver; }
    public FiaPlayer getWinner() { return winner; }
    /**
     * The live list, not a copy; it is emptied and refilled by the next roll and cleared by any
     * move or turn change.
     */
    public List<FiaPiece> getValidMoves() { return validMoves; }
    public int getRollsLeftThisTurn() { return rollsLeftThisTurn; }
    public boolean hadSixThisTurn() { return hadSixThisTurn; }
    public String getKnuffBanner() { return knuffBanner; }
    public long getKnuffTimestamp() { return knuffTimestamp; }
    public void clearKnuffBanner() { knuffBanner = null; }

    /**
     * rollDice itself checks neither rolling nor rollsLeftThisTurn, so this is where both are
     * enforced.
     */
    public boolean canRollDice() {
        return !gameOver && !waitingForMove && !rolling && !animatingMove && rollsLeftThisTurn > 0;
    }

    public void setRolling(boolean rolling) {
        this.rolling = rolling;
    }

    public boolean isRolling() { return rolling; }
    public boolean isAnimatingMove() { return animatingMove; }
    public void setAnimatingMove(boolean animatingMove) { this.animatingMove = animatingMove; }

    // =========================================================
    // Tarningsslag (generera utfall)
    // =========================================================
    public int rollDice() {
        // While a move is pending or animating, or the game is over, the earlier result is
        // returned and nothing changes.
        if (gameOver || waitingForMove || animatingMove) return lastDiceRoll;
        lastDiceRoll = random.nextInt(6) + 1;
        computeValidMoves(lastDiceRoll);
        boolean hasMoves = !validMoves.isEmpty();
        boolean isSix = lastDiceRoll == 6;
        // E.g. all pieces in the nest with three tries: a 4 gives no moves and the count drops
        // from 3 to 2; a 6 then gives moves, waitingForMove is set and the count goes to 0 until
        // finalizeMove decides on a bonus roll.
        if (hasMoves) {
            waitingForMove = true;
            rollsLeftThisTurn = 0;
            if (isSix) hadSixThisTurn = true;
        } else {
            waitingForMove = false;
            // Keeps the count from going below zero.
            if (rollsLeftThisTurn > 0) rollsLeftThisTurn--;
        }
        if (listener != null) listener.onDiceRolled(lastDiceRoll, hasMoves, isSix);
        return lastDiceRoll;
    }

    // =========================================================
    // Giltighetslogik
    // =========================================================
    private void computeValidMoves(int diceValue) {
        validMoves.clear();
        FiaPlayer player = getCurrentPlayer();
        for (int i = 0; i < PIECES_PER_PLAYER; i++) {
            FiaPiece piece = player.getPiece(i);
            if (isMoveValid(player, piece, diceValue)) {
                validMoves.add(piece);
            }
        }
    }

    public boolean isMoveValid(FiaPlayer player, FiaPiece piece, int diceValue) {
        if (piece.isInGoal()) return false;
        if (piece.isInNest()) {
            // A nest piece may come out only on a 1 or a 6, and only if no other own piece already
            // stands on step 0.
            return (diceValue == 1 || diceValue == 6) && !hasOwnPieceAtStep(player, 0, piece);
        }
        int newStep = piece.getStep() + diceValue;
        if (newStep == GOAL_STEP) {
            return true; // landing exakt i mal
        }
        // Bounce-logik: om inte overskjuter maalet landas pjasen normalt,
        // annars studsar den tillbaka.
        if (newStep > GOAL_STEP) {
            // The overshoot is walked back from the goal, e.g. step 42 plus 5 is 47, overshoot 3,
            // landing on 41; the largest case, 43 plus 6, lands on 39.
            int overshoot = newStep - GOAL_STEP;
            newStep = GOAL_STEP - overshoot;
        }
        // Only own pieces block a landing cell; opponents there are knocked instead.
        if (hasOwnPieceAtStep(player, newStep, piece)) return false;
        return true;
    }

    /**
     * Steps are counted from this player's own start, so comparing them is meaningful only among
     * one player's pieces; exclude keeps the moving piece from blocking itself.
     */
    private boolean hasOwnPieceAtStep(FiaPlayer player, int step, FiaPiece exclude) {
        for (int i = 0; i < PIECES_PER_PLAYER; i++) {
            FiaPiece p = player.getPiece(i);
            if (p == exclude) continue;
            if (p.getStep() == step) return true;
        }
        return false;
    }

    /**
     * Berakna mal-step for en pjas vid givet tarningsvarde.
     */
    public int calculateTargetStep(FiaPiece piece, int diceValue) {
        // From the nest the target is step 0 whatever the die shows; otherwise the bounce matches
        // isMoveValid, so both agree on the landing step.
        if (piece.isInNest()) return 0;
        int newStep = piece.getStep() + diceValue;
        if (newStep > GOAL_STEP) {
            int overshoot = newStep - GOAL_STEP;
            newStep = GOAL_STEP - overshoot;
        }
        return newStep;
    }

    /**
     * Returnera lista med pjas-step for animation av senaste tarningsslaget.
     */
    public List<Integer> getMovePath(FiaPiece piece) {
        // The path follows lastDiceRoll, so it belongs to the current roll. From step 41 with a 5
        // it is 42, 43, 44, 43, 42, ending where calculateTargetStep lands (46 bounced back to
        // 42); a nest piece yields just step 0.
        List<Integer> path = new ArrayList<>();
        if (piece.isInNest()) {
            path.add(0);
            return path;
        }
        int step = piece.getStep();
        // Bygg banan steg for steg; vid malet studsar pjasen tillbaka
        boolean bouncing = false;
        for (int i = 0; i < lastDiceRoll; i++) {
            if (!bouncing) {
                step++;
                if (step == GOAL_STEP) bouncing = true;
            } else {
                step--;
            }
            path.add(step);
        }
        return path;
    }

    // =========================================================
    // Utfor ett drag
    // =========================================================

    public static final class MoveResult {
        /**
         * Outcome of one finalizeMove; victim is the knocked player, or null when nothing was
         * knocked.
         */
        public final boolean knuffed;
        public final FiaPlayer victim;
        public final boolean reachedGoal;
        public final boolean won;
        public MoveResult(boolean knuffed, FiaPlayer victim, boolean reachedGoal, boolean won) {
            this.knuffed = knuffed;
            this.victim = victim;
            this.reachedGoal = reachedGoal;
            this.won = won;
        }
    }

    /**
     * The piece's step must already be its target, and oldStep is where the move began. A piece
     * still in the nest is put on step 0 here.
     */
    public MoveResult finalizeMove(FiaPiece piece, int oldStep) {
        // The moving player comes from currentTurn, not from the piece, so this has to run on the
        // turn whose roll produced the move.
        FiaPlayer player = getCurrentPlayer();
        int newStep = piece.getStep();

        // Om pjasen var i boet, anvands direktflytt till steg 0
        if (piece.isInNest()) {
            // Lets a caller finalize a nest exit without setting the step itself.
            newStep = 0;
            piece.setStep(0);
        }

        // Knuff-kontroll om vi landar pa gemensamma banan (0..39)
        boolean knuffed = false;
        FiaPlayer victim = null;
        // Knocks happen only on the shared cells 0..39; the home stretch and the goal are out of
        // reach.
        if (newStep >= 0 && newStep <= TRACK_SIZE - 1) {
            // Both sides are mapped to absolute cells with (offset + step) % 40, e.g. seat 0 at
            // step 5 and seat 1 (offset 10) at step 35 both sit on cell 5.
            int landingAbsolute = piece.getAbsoluteTrackIndex(player.getTrackOffset());
            outer:
            for (int p = 0; p < PLAYERS; p++) {
                if (p == currentTurn) continue;
                FiaPlayer other = players[p];
                for (int j = 0; j < PIECES_PER_PLAYER; j++) {
                    FiaPiece opp = other.getPiece(j);
                    // Home-stretch pieces count as on track but map to -1, so they never match a
                    // landing cell.
                    if (opp.isOnTrack() && opp.getAbsoluteTrackIndex(other.getTrackOffset()) == landingAbsolute) {
                        // The first matching opponent piece goes back to the nest and the search
                        // stops, so one move knocks at most one piece.
                        opp.reset();
                        knuffed = true;
                        victim = other;
                        break outer;
                    }
                }
            }
        }

        // Uppdatera state
        waitingForMove = false;
        // Move state is cleared before any callback, so listeners already see no pending move.
        validMoves.clear();

        // Fires before the knock, goal and win messages, carrying the new step and the step the
        // move began on.
        if (listener != null) listener.onPieceMoved(piece, newStep, oldStep);

        if (knuffed && victim != null) {
            knuffBanner = "KNUFF! " + player.getName() + " knuffade " + victim.getName() + "!";
            knuffTimestamp = System.currentTimeMillis();
            if (listener != null) {
                listener.onKnuff(player, victim);
                listener.onStatusMessage(knuffBanner);
            }
        }

        // Only an exact landing reaches 44; a bounced move always ends below it.
        boolean reachedGoal = newStep == GOAL_STEP;
        if (reachedGoal && listener != null) {
            listener.onStatusMessage(player.getName() + " fick en pjäs i mål! ("
                    + player.getPiecesInGoalCount() + "/4)");
        }

        boolean won = player.hasWon();
        // A win ends the game and skips the roll bookkeeping below, so rollsLeftThisTurn keeps its
        // value.
        if (won) {
            gameOver = true;
            winner = player;
            if (listener != null) {
                listener.onGameOver(winner);
                listener.onBoardUpdated();
            }
        } else if (lastDiceRoll == 6) {
            // A six earns one more roll on the same turn, since a count of 1 lets canRollDice pass
            // again; any other value leaves 0, so no roll remains until advanceTurn.
            rollsLeftThisTurn = 1;
            hadSixThisTurn = true;
        } else {
            rollsLeftThisTurn = 0;
            hadSixThisTurn = false;
        }
        return new MoveResult(knuffed, victim, reachedGoal, won);
    }

    /**
     * Genomfor drag for vald pjas. Returnerar false om draget inte ar giltigt.
     */
    public boolean makeMove(FiaPiece piece) {
        // Refuses unless a roll is pending and the piece is one of its valid moves; contains
        // compares by identity because FiaPiece does not override equals.
        if (!waitingForMove || !validMoves.contains(piece)) return false;
        int targetStep = calculateTargetStep(piece, lastDiceRoll);
        int oldStep = piece.getStep();
        // The target is written first because finalizeMove reads the piece's step as its landing
        // cell.
        piece.setStep(targetStep);
        finalizeMove(piece, oldStep);
        return true;
    }

    /**
     * Ga vidare till nasta spelares tur.
     */
    public void advanceTurn() {
        // Clears every per-turn flag, animatingMove included, before moving on.
        waitingForMove = false;
        animatingMove = false;
        validMoves.clear();
        hadSixThisTurn = false;
        // Seats rotate 0, 1, 2, 3 and back to 0.
        currentTurn = (currentTurn + 1) % PLAYERS;
        rollsLeftThisTurn = getCurrentPlayer().allInNest() ? 3 : 1;
        if (listener != null) {
            listener.onTurnChanged(getCurrentPlayer(), isHumanTurn());
            listener.onBoardUpdated();
        }
    }

    // =========================================================
    // AI: enkel drag-valsstrategi
    // =========================================================
    public FiaPiece selectAiMove() {
        // With no valid move it returns null, and with one it returns that piece without scoring.
        if (validMoves.isEmpty()) return null;
        if (validMoves.size() == 1) return validMoves.get(0);

        FiaPlayer me = getCurrentPlayer();
        // Starts below any possible score, so the first scored piece always becomes the best.
        int bestScore = -9999;
        FiaPiece best = validMoves.get(0);

        for (FiaPiece p : validMoves) {
            int score = 0;
            int step = calculateTargetStep(p, lastDiceRoll);

            // Knuff-mojlighet ger mycket hog score
            if (step >= 0 && step <= TRACK_SIZE - 1) {
                // Same absolute-cell formula as getAbsoluteTrackIndex, valid here because step
                // lies within 0..39.
                int landingAbs = (me.getTrackOffset() + step) % TRACK_SIZE;
                for (int pp = 0; pp < PLAYERS; pp++) {
                    if (pp == currentTurn) continue;
                    FiaPlayer op = players[pp];
                    for (int j = 0; j < PIECES_PER_PLAYER; j++) {
                        FiaPiece opp = op.getPiece(j);
                        if (opp.isOnTrack() && opp.getAbsoluteTrackIndex(op.getTrackOffset()) == landingAbs) {
                            // Adds 250 for each opponent piece on the landing cell, so two
                            // opponents there add 500 even though finalizeMove knocks only one.
                            score += 250;
                        }
                    }
                }
            }
            // Mal ger mycket
            if (step == GOAL_STEP) score += 180;
            // Hemrampen ar bra
            if (step >= TRACK_SIZE && p.getStep() < TRACK_SIZE) score += 80;
            // Ut ur boet ar bra
            if (p.isInNest()) score += 60;
            // Pusha framatt
            score += step;

            // Weights add up: a nest exit scores 60 plus 0, a piece moving from 38 to 42 scores 80
            // plus 42, or 122, and an exact goal from 40 scores 180 plus 44, or 224; the strict
            // comparison keeps the earlier piece on a tie.
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }
}
