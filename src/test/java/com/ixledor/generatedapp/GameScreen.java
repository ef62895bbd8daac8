/*
 * Gives tests one handle on a running MainActivity: its decor view, the AppView in the content
 * frame and that view's FiaGame, all fetched once in the constructor. Private fields are read, and
 * the game's die replaced, by reflection, so tests can script rolls and inspect widgets by field
 * name. Each action clicks or taps, then idles Robolectric's main looper for a fixed time so
 * delayed work finishes before the next check.
 */
package com.ixledor.generatedapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixledor.app_wsfiamedknuff1790451162833.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts MainActivity as the launcher would, scripts FiaGame's dice and works the screen. */
public final class GameScreen {

    /** Stands in for FiaGame's private Random: gives the scripted rolls, then 3s. */
    static final class ScriptedDice extends Random {
        private final ArrayDeque<Integer> rolls = new ArrayDeque<>();

        @Override
        public int nextInt(int bound) {
            // The bound is ignored. Subtracting one means a caller that adds one to nextInt gets
            // the scripted face, and an empty queue's 2 gives the 3s named above.
            return rolls.isEmpty() ? 2 : rolls.poll() - 1;
        }
    }

    public final View root;
    public final AppView view;
    public final FiaGame game;

    public GameScreen(int... rolls) {
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Assumes the AppView is the first child of the window's content frame.
        view = (AppView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        game = field(view, "game");
        // Even with no rolls given, the die is replaced, so it then yields only 3s.
        script(game, rolls);
    }

    static void script(FiaGame game, int... rolls) {
        ScriptedDice dice = new ScriptedDice();
        for (int roll : rolls) dice.rolls.add(roll);
        try {
            Field field = FiaGame.class.getDeclaredField("random");
            field.setAccessible(true);
            field.set(game, dice);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the owner's own class, not its superclasses, and a
            // missing field fails the test with AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Unchecked cast: a wrong type parameter fails only where the caller uses the result.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends View> T view(String name) {
        return field(view, name);
    }

    public String text(String name) {
        return this.<TextView>view(name).getText().toString();
    }

    public String card(int player) {
        return this.<TextView[]>field(view, "playerStatusTexts")[player].getText().toString();
    }

    public void place(int player, int piece, int step) {
        game.getPlayer(player).getPiece(piece).setStep(step);
    }

    public int step(int player, int piece) {
        return game.getPlayer(player).getPiece(piece).getStep();
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the roll button (which moves a piece while a move waits) and lets the die or walk finish. */
    public void pressRollButton() {
        view("rollDiceButton").performClick();
        idle(1500);
    }

    public void click(String label) {
        findText(root, label).performClick();
        idle(100);
    }

    /** Taps the board at the centre of grid cell (gx, gy), as FiaBoardView lays out its 11x11 grid. */
    public void tapBoard(int gx, int gy) {
        View board = view("boardView");
        // Padding is 8 dp rounded to whole pixels, and the 11 cells share the shorter side minus
        // padding on both ends. For example, at density 1 a 456-pixel board gives cells of (456 -
        // 16) / 11 = 40, so gx 4 lands at x = 8 + 4.5 * 40 = 188.
        float padding = Math.round(8 * board.getResources().getDisplayMetrics().density);
        float cell = (Math.min(board.getWidth(), board.getHeight()) - 2 * padding) / 11f;
        float x = padding + (gx + 0.5f) * cell;
        float y = padding + (gy + 0.5f) * cell;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Idles as long as pressRollButton so a walk the tap starts can finish.
        idle(1500);
    }

    public static AlertDialog dialog() {
        // Robolectric keeps the most recently shown alert dialog, so this is whatever the last
        // action opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    public void answerDialog(int which) {
        dialog().getButton(which).performClick();
        idle(100);
    }

    /**
     * Searches depth-first in child order and returns the first view whose whole text equals the
     * label, or null when none does.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
