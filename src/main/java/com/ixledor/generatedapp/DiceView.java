/*
 * Draws a square die face and plays a short shake animation before settling on a given value. A
 * tap reaches the OnDiceRollListener only while the view is interactive and not rolling, so what a
 * tap leads to is decided outside this view. startRollAnimation posts a Runnable on a main-looper
 * Handler that repaints random faces and tilts, then sets the final value, clears the rolling flag
 * and runs onFinished. onDraw reads value, rollRotation, interactive and rolling on every repaint,
 * and the border turns red and thicker while a tap would be accepted.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public final class DiceView extends View {
    public interface OnDiceRollListener {
        void onRollRequested();
    }

    /**
     * May stay null; taps are then ignored.
     */
    private OnDiceRollListener rollListener;

    private int value = 1;
    /**
     * True from startRollAnimation until its last tick; while set, taps are dropped and the border
     * uses the idle style.
     */
    private boolean rolling = false;
    /**
     * Set through setInteractive; taps reach the listener only when this is true.
     */
    private boolean interactive = false;
    /**
     * Tilt in degrees about the view centre; 0 means onDraw applies no rotation.
     */
    private float rollRotation = 0f;
    /**
     * Random faces still to show in the current roll animation.
     */
    private int rollStepsLeft = 0;

    private final Paint bodyPaint;
    private final Paint borderPaint;
    private final Paint pipPaint;
    private final Paint shadowPaint;
    private final Paint highlightPaint;
    private final RectF dieRect;
    private final RectF shadowRect;
    /**
     * Bound to the main looper so animation ticks run on the UI thread, where invalidate and the
     * onFinished callback may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    public DiceView(Context context) {
        this(context, null);
    }

    public DiceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(Color.WHITE);

        // The colour and width set here are replaced on every onDraw by either the interactive or
        // the idle style.
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.rgb(203, 213, 225));
        borderPaint.setStrokeWidth(dp(2));

        pipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pipPaint.setColor(Color.rgb(30, 41, 59));
        pipPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(50, 0, 0, 0));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.argb(80, 255, 255, 255));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(dp(2));

        dieRect = new RectF();
        shadowRect = new RectF();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during an animation, while not interactive, or with no listener set is
                // dropped.
                if (interactive && !rolling && rollListener != null) {
                    rollListener.onRollRequested();
                }
            }
        });
    }

    public void setRollListener(OnDiceRollListener listener) {
        this.rollListener = listener;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        // Repaint is needed because onDraw picks the border style from this flag.
        invalidate();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isRolling() {
        return rolling;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        // Clamps to 1..6, so 0 shows one pip and 9 shows six.
        this.value = Math.max(1, Math.min(6, newValue));
        invalidate();
    }

    /**
     * Spela en snabb "skakning" av tarningen och visa sedan finalValue.
     * onFinished anropas nar animationen ar klar.
     */
    public void startRollAnimation(final int finalValue, final Runnable onFinished) {
        // rolling is set at once, before the first tick runs, so a tap arriving in between is
        // already ignored.
        rolling = true;
        rollStepsLeft = 10;

        final Runnable rollTick = new Runnable() {
            @Override
            public void run() {
                // Each of the first ten ticks shows a random face with a tilt in [-10, 10) degrees
                // and reschedules itself 60 ms later; the eleventh finds the count at 0 and
                // finishes, so the final face appears about 600 ms after the first tick.
                if (rollStepsLeft > 0) {
                    value = random.nextInt(6) + 1;
                    rollRotation = (random.nextFloat() - 0.5f) * 20f;
                    rollStepsLeft--;
                    invalidate();
                    handler.postDelayed(this, 60);
                } else {
                    // Flags are cleared and the final face is set before onFinished runs, so the
                    // callback already sees isRolling false and getValue equal to finalValue.
                    rolling = false;
                    rollRotation = 0f;
                    value = finalValue;
                    invalidate();
                    if (onFinished != null) {
                        onFinished.run();
                    }
                }
            }
        };

        // Posted rather than run directly: the first tick happens on a later pass of the main
        // loop, so this method returns before any face changes.
        handler.post(rollTick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 64 dp is the size wished for when the spec allows it; taking the smaller resolved side
        // keeps the view square, e.g. an exact width of 200 px with an at-most height of 500 px at
        // density 2 gives 128 by 128.
        int defaultSize = dp(64);
        int w = resolveSize(defaultSize, widthMeasureSpec);
        int h = resolveSize(defaultSize, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        final float padding = dp(6);
        // The die side is the smaller view side less 6 dp on each edge, centred; at density 2 a
        // 128 px view gives padding 12, side 104, left and top 12, and a corner radius of about
        // 22.9.
        final float size = Math.min(w, h) - padding * 2;
        final float left = (w - size) / 2f;
        final float top = (h - size) / 2f;
        final float cornerRadius = size * 0.22f;

        // Vrid tarningen nagra grader under animation
        canvas.save();
        // The rotation sits inside the save and restore pair and turns about the view centre, so
        // shadow, body and pips tilt together and the canvas is handed back unrotated.
        if (rollRotation != 0f) {
            canvas.rotate(rollRotation, w / 2f, h / 2f);
        }

        // Skugga
        shadowRect.set(left + dp(2), top + dp(4), left + size + dp(2), top + size + dp(4));
        // The shadow is the same rounded square shifted 2 dp right and 4 dp down, drawn first so
        // the body covers all but its lower and right edge.
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);

        // Kropp
        dieRect.set(left, top, left + size, top + size);
        // A new gradient is built on each draw because its vertical span follows dieRect, which
        // changes with the view size; it fades from white at the top to a light grey at the
        // bottom.
        bodyPaint.setShader(new LinearGradient(
                dieRect.left, dieRect.top, dieRect.left, dieRect.bottom,
                Color.rgb(255, 255, 255), Color.rgb(241, 245, 249),
                Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(dieRect, cornerRadius, cornerRadius, bodyPaint);

        // Ram (markera nar tarningen kan klickas)
        if (interactive && !rolling) {
            // The shared borderPaint is rewritten in both branches, so every draw starts from a
            // known style whatever the previous one used.
            borderPaint.setColor(Color.rgb(239, 68, 68));
            borderPaint.setStrokeWidth(dp(3));
        } else {
            borderPaint.setColor(Color.rgb(203, 213, 225));
            borderPaint.setStrokeWidth(dp(2));
        }
        canvas.drawRoundRect(dieRect, cornerRadius, cornerRadius, borderPaint);

        // Glansig kant
        canvas.drawRoundRect(dieRect, cornerRadius, cornerRadius, highlightPaint);

        // Pajor
        drawPips(canvas, dieRect, value);

        canvas.restore();
    }

    private void drawPips(Canvas canvas, RectF rect, int val) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        // Pip spacing and size scale with the die width, 24% and 8.5%, so a 104 px die gets an
        // offset of about 25 and a radius of about 8.8, with the lone pip of a one drawn 25%
        // larger.
        float offset = rect.width() * 0.24f;
        float radius = rect.width() * 0.085f;

        // Anpassa pajfarg efter varde (rod for 1, gron for 6)
        if (val == 1) {
            // The colour is set on every call because pipPaint is shared; without the else branch
            // a two drawn after a one would stay red.
            pipPaint.setColor(Color.rgb(220, 38, 38));
        } else if (val == 6) {
            pipPaint.setColor(Color.rgb(16, 185, 129));
        } else {
            pipPaint.setColor(Color.rgb(30, 41, 59));
        }

        // Pips sit on a 3 by 3 grid at the centre plus or minus offset; a value outside 1..6
        // matches no case and leaves the face blank.
        switch (val) {
            case 1:
                canvas.drawCircle(cx, cy, radius * 1.25f, pipPaint);
                break;
            case 2:
                canvas.drawCircle(cx - offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy + offset, radius, pipPaint);
                break;
            case 3:
                canvas.drawCircle(cx - offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx, cy, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy + offset, radius, pipPaint);
                break;
            case 4:
                canvas.drawCircle(cx - offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx - offset, cy + offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy + offset, radius, pipPaint);
                break;
            case 5:
                canvas.drawCircle(cx - offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx, cy, radius, pipPaint);
                canvas.drawCircle(cx - offset, cy + offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy + offset, radius, pipPaint);
                break;
            case 6:
                canvas.drawCircle(cx - offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx - offset, cy, radius, pipPaint);
                canvas.drawCircle(cx - offset, cy + offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy - offset, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy, radius, pipPaint);
                canvas.drawCircle(cx + offset, cy + offset, radius, pipPaint);
                break;
        }
    }

    private int dp(int value) {
        // Rounds to whole pixels, e.g. 6 dp at density 2.625 is 15.75, giving 16.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
