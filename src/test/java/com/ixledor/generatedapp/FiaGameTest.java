/*
 * Checks FiaGame's rules without the screen: valid moves, knuffs, the exact goal with bounce-back,
 * tries per turn, the extra roll after a six, listener reports and the computer's choice of piece.
 * Helpers set steps by hand and script one die value before rollDice, so each case starts from a
 * chosen position. A step's track cell is (offset + step) % 40, with red at offset 0, blue at 10
 * and green at 30, as the inline comments trace.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, each case once. */
@RunWith(RobolectricTestRunner.class)
public class FiaGameTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh game with red, player
     * 0, to move.
     */
    private final FiaGame game = new FiaGame();

    /**
     * Returns the piece so the test can keep checking it after later moves.
     */
    private FiaPiece piece(int player, int index, int step) {
        FiaPiece piece = game.getPlayer(player).getPiece(index);
        piece.setStep(step);
        return piece;
    }

    private void roll(int value) {
        // Swaps in a die that gives this value once and 3 after that.
        GameScreen.script(game, value);
        game.rollDice();
    }

    @Test
    public void nestPieceLeavesOnlyOnOneOrSixNotOntoOwnPieceAndKnuffsOpponent() {
        FiaPlayer red = game.getPlayer(0);
        FiaPiece nestPiece = red.getPiece(0);
        for (int value = 1; value <= 6; value++) {
            // Only a 1 or a 6 lets a nest piece out.
            assertEquals("roll " + value, value == 1 || value == 6, game.isMoveValid(red, nestPiece, value));
        }
        piece(0, 1, 0);
        // Red's own piece on start step 0 blocks the way out of the nest.
        assertFalse(game.isMoveValid(red, nestPiece, 6));

        piece(0, 1, -1);
        // Blue's step 30 is (10 + 30) % 40, red's start cell 0, so leaving the nest knuffs it.
        FiaPiece blueOnRedStart = piece(1, 0, 30);
        roll(6);
        FiaGame.MoveResult result = game.finalizeMove(nestPiece, -1);
        assertEquals(0, nestPiece.getStep());
        assertTrue(result.knuffed);
        assertSame(game.getPlayer(1), result.victim);
        assertTrue(blueOnRedStart.isInNest());
    }

    @Test
    public void ownPieceBlocksTargetOpponentDoesNot() {
        FiaPlayer red = game.getPlayer(0);
        FiaPiece mover = piece(0, 0, 5);
        FiaPiece own = piece(0, 1, 8);
        // 5 + 3 lands on red's own piece at step 8.
        assertFalse(game.isMoveValid(red, mover, 3));
        own.setStep(-1);
        piece(1, 0, 38); // blue's step 38 is the shared cell 8
        assertTrue(game.isMoveValid(red, mover, 3));
    }

    @Test
    public void goalNeedsExactRollAndOvershootBouncesBack() {
        FiaPiece exact = piece(0, 0, 40);
        assertEquals(44, game.calculateTargetStep(exact, 4));
        FiaPiece overshoot = piece(0, 1, 42);
        roll(5);
        // From 42 a 5 walks 43 and 44, then bounces back through 43 and 42 to 41, so the piece
        // stops short of the goal.
        assertEquals(Arrays.asList(43, 44, 43, 42, 41), game.getMovePath(overshoot));
        assertTrue(game.makeMove(overshoot));
        assertEquals(41, overshoot.getStep());
        assertEquals(0, game.getPlayer(0).getPiecesInGoalCount());
    }

    @Test
    public void homeStretchAndGoalAreNeverKnuffedAndTrackWrapsByOffset() {
        FiaPiece blueHome = piece(1, 0, 41); // (10 + 41) % 40 would be cell 11
        FiaPiece blueGoal = piece(1, 1, 44); // (10 + 44) % 40 would be cell 14
        FiaPiece green = piece(3, 0, 15); // (30 + 15) % 40 is cell 5
        game.finalizeMove(piece(0, 0, 11), -1);
        game.finalizeMove(piece(0, 0, 14), -1);
        assertEquals(41, blueHome.getStep());
        assertEquals(44, blueGoal.getStep());
        game.finalizeMove(piece(0, 0, 5), -1);
        assertTrue(green.isInNest());
    }

    @Test
    public void threeTriesWithAllPiecesInNestOtherwiseOne() {
        assertEquals(3, game.getRollsLeftThisTurn());
        // With every piece in the nest, 2, 3 and 4 are three failed tries.
        for (int value = 2; value <= 4; value++) roll(value);
        assertEquals(0, game.getRollsLeftThisTurn());
        assertFalse(game.canRollDice());

        piece(0, 0, 20);
        // Four advances go once round all four players back to red, whose piece on the track now
        // gives only one roll.
        for (int i = 0; i < 4; i++) game.advanceTurn();
        assertEquals(1, game.getRollsLeftThisTurn());
    }

    @Test
    public void sixGivesOneMoreRollAndNextNonSixEndsTurn() {
        FiaPiece red = piece(0, 0, 5);
        // 5 + 6 gives 11, and the 2 afterwards ends the piece at 13.
        roll(6);
        assertTrue(game.makeMove(red));
        assertTrue(game.hadSixThisTurn());
        assertTrue(game.canRollDice());
        roll(2);
        assertTrue(game.makeMove(red));
        assertFalse(game.hadSixThisTurn());
        assertFalse(game.canRollDice());
        assertEquals(13, red.getStep());
    }

    @Test
    public void makeMoveRefusesPieceTheRollDoesNotAllowAndReportsNewAndOldStep() {
        final int[] moved = new int[2];
        game.setListener((FiaGame.GameListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FiaGame.GameListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPieceMoved")) {
                        // Records the second and third arguments, which the assertion below
                        // expects to be 6 and 0, the new and old steps.
                        moved[0] = (Integer) args[1];
                        moved[1] = (Integer) args[2];
                    }
                    return null;
                }));
        FiaPiece onStart = piece(0, 0, 0);
        FiaPiece inNest = game.getPlayer(0).getPiece(1);
        roll(6);
        // The nest piece may not leave on the 6 because red's own piece stands on start step 0.
        assertFalse(game.makeMove(inNest));
        assertTrue(inNest.isInNest());
        assertTrue(game.makeMove(onStart));
        assertArrayEquals(new int[] {6, 0}, moved);
    }

    /** Dator 1 rolls value with its pieces at the given steps; returns the index of the piece it picks. */
    private static int computerChoice(int value, int... steps) {
        FiaGame game = new FiaGame();
        // One advance from a fresh game makes Dator 1, player 1, the player to move.
        game.advanceTurn();
        for (int i = 0; i < steps.length; i++) game.getPlayer(1).getPiece(i).setStep(steps[i]);
        game.getPlayer(0).getPiece(0).setStep(25); // red on blue's step 15
        GameScreen.script(game, value);
        game.rollDice();
        return game.selectAiMove().getId();
    }

    @Test
    public void computerPrefersKnuffThenGoalThenHomeStretchThenNestThenFurthest() {
        // With red on blue's step 15: a 4 takes 40 to the goal at 44, but 11 to 15 knuffs and
        // wins. Then 40 to 44 beats 37 to 41, 36 to 42 beats leaving the nest, leaving beats 20 to
        // 26, and with a 2, 20 to 22 beats 3 to 5.
        assertEquals("knuff over goal", 1, computerChoice(4, 40, 11));
        assertEquals("goal over home stretch", 0, computerChoice(4, 40, 37));
        assertEquals("home stretch over leaving nest", 1, computerChoice(6, -1, 36));
        assertEquals("leaving nest over moving on", 0, computerChoice(6, -1, 20));
        assertEquals("furthest step", 1, computerChoice(2, 3, 20));
    }
}
