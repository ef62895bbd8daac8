/*
 * Drives the real activity through GameScreen, with the die scripted so each test walks a known
 * sequence: human rolls, board taps, computer turns, knuffs, wins, dialogs and sound. Results are
 * read from the status texts, button labels and player cards, and from piece steps in the FiaGame
 * behind the view. Step -1 is the nest and 0 the player's start cell. The main looper is idled
 * after each action so delayed animations and computer moves have run before the next assertion.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** One test a job, through MainActivity's screen: buttons, die and board taps. */
@RunWith(RobolectricTestRunner.class)
public class AppViewTest {

    /**
     * Atomic because the listener adds on the sound thread while the test thread reads and resets
     * it.
     */
    private final AtomicInteger soundBytes = new AtomicInteger();
    /** The thread of this screen's SoundPlayer: players of earlier tests may still be sounding. */
    private volatile Thread soundThread;
    /**
     * Writes from any other thread are ignored, so leftover sound from earlier screens never
     * counts.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener soundListener = (track, data, format) -> {
        if (Thread.currentThread() == soundThread) soundBytes.addAndGet(data.length);
    };

    @After
    public void removeSoundListener() {
        // The listener is registered through ShadowAudioTrack's static methods, so it would
        // outlive this test unless removed.
        ShadowAudioTrack.removeAudioDataListener(soundListener);
    }

    @Test
    public void rollsWithoutMoveUseTriesThenPassTurn() {
        // With every piece in the nest, rolls of 3, 4 and 5 allow no move, so the turn's three
        // tries are used up.
        GameScreen s = new GameScreen(3, 4, 5);
        s.pressRollButton();
        assertEquals("Du slog 3. Inget drag. 2 kast kvar.", s.text("statusLogText"));
        // Clicking the die rolls just as the button does.
        s.view("diceView").performClick();
        s.idle(1500);
        assertEquals("Du slog 4. Inget drag. 1 kast kvar.", s.text("statusLogText"));
        s.pressRollButton();
        // The third failed roll passes the turn to Dator 1 only after a further delay, hence the
        // extra idle.
        s.idle(300);
        assertEquals("Datorns tur: Dator 1 (Blå)", s.text("turnBadgeText"));
    }

    @Test
    public void tappingNestOnOneLeavesNest() {
        GameScreen s = new GameScreen(1);
        s.pressRollButton();
        assertEquals("Flytta ut ur boet", s.text("rollDiceButton"));
        // Grid cell (1, 1) is in red's nest; with a 1 rolled, tapping it moves the first nest
        // piece to step 0.
        s.tapBoard(1, 1);
        assertEquals(0, s.step(0, 0));
        assertEquals("Mål: 0/4 • Bana: 1 • Bo: 3", s.card(0));
    }

    @Test
    public void severalMovablePiecesAreChosenOnBoard() {
        // Trace: the first 6 and its move take a piece out to step 0, and the second 6 takes it to
        // 6. The third 6 could move that piece to 12 or bring another out of the nest, so the
        // button waits for a board tap.
        GameScreen s = new GameScreen(6, 6, 6);
        s.pressRollButton();
        s.pressRollButton(); // out of the nest
        s.pressRollButton();
        s.pressRollButton(); // piece 1 to step 6
        s.pressRollButton();
        Button button = s.view("rollDiceButton");
        assertEquals("Välj pjäs på planen", button.getText().toString());
        assertFalse(button.isEnabled());
        s.tapBoard(4, 2); // step 6 of red's track
        assertEquals(12, s.step(0, 0));
        assertEquals(-1, s.step(0, 1));
    }

    @Test
    public void sixGivesExtraRollToSamePlayer() {
        // The 6 brings the piece out and earns an extra roll. The 2 lets only that piece move, so
        // the button names it, and the non-six move passes the turn.
        GameScreen s = new GameScreen(6, 2);
        s.pressRollButton();
        s.pressRollButton();
        assertEquals(0, s.step(0, 0));
        assertEquals("Slå extrakast!", s.text("rollDiceButton"));
        s.pressRollButton();
        assertEquals("Flytta pjäs 1", s.text("rollDiceButton"));
        s.pressRollButton();
        assertEquals(2, s.step(0, 0));
        assertEquals("Datorns tur: Dator 1 (Blå)", s.text("turnBadgeText"));
    }

    @Test
    public void landingOnOpponentKnuffsItHome() {
        GameScreen s = new GameScreen(3);
        s.place(0, 0, 2);
        s.place(1, 0, 35); // blue's step 35 is the shared cell 5
        // The roll of 3 takes red from step 2 to 5, the cell where blue stands.
        s.pressRollButton();
        s.pressRollButton();
        assertEquals(5, s.step(0, 0));
        assertEquals(-1, s.step(1, 0));
        assertEquals("KNUFF! Du (Röd) knuffade Dator 1 (Blå)!", s.text("statusLogText"));
        assertEquals("Mål: 0/4 • Bana: 0 • Bo: 4", s.card(1));
    }

    @Test
    public void computersRollAndMoveThenHumanGetsTurn() {
        // Rolls are used in turn order: three failed human tries, then Dator 1 leaves on 6 and
        // walks 2, Dator 2 leaves on 1, and Dator 3 fails twice before leaving on 1.
        GameScreen s = new GameScreen(3, 3, 3, /* Dator 1 */ 6, 2, /* Dator 2 */ 1, /* Dator 3 */ 3, 3, 1);
        s.pressRollButton();
        s.pressRollButton();
        s.pressRollButton();
        // A long idle so every delayed computer roll and move runs before the turn comes back to
        // the human.
        s.idle(30000);
        assertEquals(2, s.step(1, 0));
        assertEquals(0, s.step(2, 0));
        assertEquals(0, s.step(3, 0));
        assertEquals("Mål: 0/4 • Bana: 1 • Bo: 3", s.card(3));
        assertEquals("Din tur! (Du (Röd))", s.text("turnBadgeText"));
        assertTrue(s.game.canRollDice());
    }

    @Test
    public void lastPieceInGoalWinsAndPlayAgainResets() {
        GameScreen s = new GameScreen(3);
        // Three pieces already in goal and the fourth at 41, so a 3 reaches 44 and that piece is
        // the only one that can move.
        for (int piece = 0; piece < 3; piece++) s.place(0, piece, 44);
        s.place(0, 3, 41);
        s.pressRollButton();
        assertEquals("Flytta pjäs 4", s.text("rollDiceButton"));
        s.pressRollButton();
        assertEquals("Mål: 4/4 • Bana: 0 • Bo: 0", s.card(0));
        assertEquals("🎉 Grattis! Du vann!", GameScreen.dialogTitle());
        // Answering yes to the win dialog starts a fresh game with every piece back in the nest.
        s.answerDialog(GameScreen.YES);
        assertFalse(s.game.isGameOver());
        assertEquals("Mål: 0/4 • Bana: 0 • Bo: 4", s.card(0));
    }

    @Test
    public void computerWinEndsGame() {
        // The human's three failed tries, then Dator 1's 1 takes its last piece from 43 to 44.
        GameScreen s = new GameScreen(3, 3, 3, 1);
        for (int piece = 0; piece < 3; piece++) s.place(1, piece, 44);
        s.place(1, 3, 43);
        s.pressRollButton();
        s.pressRollButton();
        s.pressRollButton();
        s.idle(10000);
        assertEquals("Spelet är slut!", GameScreen.dialogTitle());
        assertEquals(1, s.game.getWinner().getId());
    }

    @Test
    public void newGameAsksFirst() {
        GameScreen s = new GameScreen(6);
        s.pressRollButton();
        s.pressRollButton();
        s.click("Nytt spel");
        assertEquals("Starta nytt spel?", GameScreen.dialogTitle());
        // No leaves the game as it is; yes below restarts it with the human to roll.
        s.answerDialog(GameScreen.NO);
        assertEquals(0, s.step(0, 0));
        s.click("Nytt spel");
        s.answerDialog(GameScreen.YES);
        assertEquals(-1, s.step(0, 0));
        assertEquals("Din tur! (Du (Röd))", s.text("turnBadgeText"));
        assertEquals("Slå tärning", s.text("rollDiceButton"));
    }

    @Test
    public void rulesDialogShowsRules() {
        GameScreen s = new GameScreen();
        s.click("Regler");
        assertEquals("Fia med knuff — Regler", GameScreen.dialogTitle());
        // Only checks that the rules text mentions KNUFF, not its full wording.
        assertTrue(shadowOf(GameScreen.dialog()).getMessage().toString().contains("KNUFF"));
    }

    @Test
    public void movesPlaySoundUntilMuted() throws Exception {
        ShadowAudioTrack.addAudioDataListener(soundListener);
        GameScreen s = new GameScreen(6, 2);
        // Reads the player's private executor by reflection and asks it for the thread it runs on,
        // so the listener can tell this screen's sound from any other.
        ExecutorService soundExecutor = GameScreen.field(GameScreen.field(s.view, "soundPlayer"), "soundExecutor");
        soundThread = soundExecutor.submit(Thread::currentThread).get();
        s.pressRollButton();
        s.pressRollButton();
        // Polls at most 100 times 20 ms, two seconds in all, because the audio is written on
        // another thread.
        for (int i = 0; i < 100 && soundBytes.get() == 0; i++) Thread.sleep(20);
        assertTrue(soundBytes.get() > 0);
        s.click("🔊 Ljud: På");
        assertEquals("🔇 Ljud: Av", s.text("soundToggleBtn"));
        Thread.sleep(400); // the exit sound already queued finishes
        soundBytes.set(0);
        // With sound off, this 2 still moves the piece but must write no audio.
        s.pressRollButton();
        s.pressRollButton();
        assertEquals(2, s.step(0, 0));
        Thread.sleep(400);
        assertEquals(0, soundBytes.get());
    }
}
