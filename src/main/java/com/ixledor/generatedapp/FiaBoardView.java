/*
 * Renders a Fia Knuff board on a square view and turns taps into piece choices. The layout is a
 * logical 11x11 grid: the coordinate tables map 40 track squares, four 4-step home lanes per
 * player and four nest slots per player to cells. onDraw reads the game state and paints
 * background, nests, track, home lanes, the centre goal, the pieces and an optional banner, in
 * that order, so later layers cover earlier ones. A main-looper Runnable changes the pulse scale
 * and arrow offset every 40 ms and invalidates, which animates the highlights on valid moves.
 * onTouchEvent rebuilds the same grid geometry to map a lifted finger to a nest or to the nearest
 * valid piece, then reports it through OnPieceClickListener.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Ritar hela Fia Knuff-spelplanen: fyra tillhållszoner, 40-rutors runda spårring,
 * målzon med mitten, game pieces i rätt positioner, Knuff-banner och
 * speciella pulserande highlighting-effekter för spelaren att klicka på.
 */
public final class FiaBoardView extends View {

    /**
     * Callback for a tap that resolved to a piece; onTouchEvent only passes pieces taken from
     * game.getValidMoves().
     */
    public interface OnPieceClickListener {
        void onPieceClicked(FiaPiece piece);
    }

    // Logiskt 11x11 gridkoordinater för de 40 rutorna i kringflygningen (Index 0-39)
    private static final int[][] TRACK_COORDS = {
        {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {4, 3}, {4, 2}, {4, 1}, {4, 0}, {5, 0}, {6, 0},
        {6, 1}, {6, 2}, {6, 3}, {6, 4}, {7, 4}, {8, 4}, {9, 4}, {10, 4}, {10, 5}, {10, 6},
        {9, 6}, {8, 6}, {7, 6}, {6, 6}, {6, 7}, {6, 8}, {6, 9}, {6, 10}, {5, 10}, {4, 10},
        {4, 9}, {4, 8}, {4, 7}, {4, 6}, {3, 6}, {2, 6}, {1, 6}, {0, 6}, {0, 5}
    };

    // Målzonerna med 4 stegs hemvägar för alla spelare
    private static final int[][][] HOME_COORDS = {
        {{1, 5}, {2, 5}, {3, 5}, {4, 5}},    // Spelare 0 (Röd)
        {{5, 1}, {5, 2}, {5, 3}, {5, 4}},    // Spelare 1 (Blå)
        {{9, 5}, {8, 5}, {7, 5}, {6, 5}},    // Spelare 2 (Gul)
        {{5, 9}, {5, 8}, {5, 7}, {5, 6}}     // Spelare 3 (Grön)
    };

    // Startslotsen i varje av de fyra Boet-nästena (2x2 gridrutor)
    private static final int[][][] NEST_SLOTS = {
        {{1, 1}, {2, 1}, {1, 2}, {2, 2}},    // Spelare 0 (Röd)
        {{8, 1}, {9, 1}, {8, 2}, {9, 2}},    // Spelare 1 (Blå)
        {{8, 8}, {9, 8}, {8, 9}, {9, 9}},    // Spelare 2 (Gul)
        {{1, 8}, {2, 8}, {1, 9}, {2, 9}}     // Spelare 3 (Grön)
    };

    /**
     * Scratch objects shared by onDraw, drawNest, drawPiece and drawKnuffBanner; each use calls
     * set or reset first, so no shape carries over between calls.
     */
    private final RectF tempRect = new RectF();
    private final Path tempPath = new Path();

    /**
     * While null, onDraw paints nothing and onTouchEvent ignores every tap.
     */
    private FiaGame game;
    private OnPieceClickListener pieceClickListener;

    // Animation & Effekter
    private float pulseRadiusScale = 1.0f;
    /**
     * Direction flag for pulseRunnable; it flips at the ends of the 1.0 to 1.45 range of
     * pulseRadiusScale.
     */
    private boolean pulseExpanding = true;
    /**
     * Raw pixel shift for the arrow over a selectable piece. It moves in step with
     * pulseRadiusScale by 0.4 px per tick, so it swings between about 0 and 3.6 px and does not
     * scale with density.
     */
    private float bounceOffset = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 40 ms and drives both the pulse scale and the arrow bounce. It
     * is started in the constructor and again in onAttachedToWindow, and removed only in
     * onDetachedFromWindow, so it keeps invalidating while the view is attached, even when no game
     * is set.
     */
    private final Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick moves the scale by 0.05 in the current direction. The direction flips once
            // a bound is reached or passed, so the value bounces between 1.0 and about 1.45
            // instead of drifting.
            if (pulseExpanding) {
                pulseRadiusScale += 0.05f;
                bounceOffset += 0.4f;
                if (pulseRadiusScale >= 1.45f) pulseExpanding = false;
            } else {
                pulseRadiusScale -= 0.05f;
                bounceOffset -= 0.4f;
                if (pulseRadiusScale <= 1.0f) pulseExpanding = true;
            }
            invalidate();
            // Re-posts itself, so the loop runs until removeCallbacks is called in
            // onDetachedFromWindow.
            handler.postDelayed(this, 40);
        }
    };

    // Penslar
    private final Paint boardBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nestBgPaint;
    private final Paint nestBorderPaint;
    private final Paint cellPaint;
    private final Paint cellBorderPaint;
    private final Paint pieceBodyPaint;
    private final Paint pieceBorderPaint;
    private final Paint pieceHighlightPaint;
    private final Paint pulsePaint;
    private final Paint pulseOuterPaint;
    private final Paint indicatorPaint;
    private final Paint textPaint;
    private final Paint bannerBgPaint;
    private final Paint bannerTextPaint;
    private final Paint shadowPaint;

    /**
     * Code-only constructor; delegates with null attributes so all paints are set up in one place.
     */
    public FiaBoardView(Context context) {
        this(context, null);
    }

    public FiaBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boardBgPaint.setColor(Color.rgb(248, 250, 252));
        
        // Paints created here hold only their fixed traits. Colours and stroke widths that change
        // per element are set again just before each draw call.
        nestBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nestBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nestBorderPaint.setStyle(Paint.Style.STROKE);
        nestBorderPaint.setStrokeWidth(dp(3));

        cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellBorderPaint.setStyle(Paint.Style.STROKE);
        cellBorderPaint.setStrokeWidth(dp(1.5f));
        cellBorderPaint.setColor(Color.rgb(203, 213, 225));

        pieceBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pieceBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pieceBorderPaint.setStyle(Paint.Style.STROKE);
        pieceBorderPaint.setStrokeWidth(dp(2));
        pieceBorderPaint.setColor(Color.WHITE);

        pieceHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pieceHighlightPaint.setColor(Color.argb(120, 255, 255, 255));
        pieceHighlightPaint.setStyle(Paint.Style.FILL);

        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setColor(Color.rgb(250, 204, 21)); // Gul highlight

        pulseOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulseOuterPaint.setStyle(Paint.Style.STROKE);
        pulseOuterPaint.setColor(Color.argb(160, 250, 204, 21));

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(Color.rgb(245, 158, 11));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);

        bannerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bannerBgPaint.setColor(Color.argb(235, 15, 23, 42));

        bannerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bannerTextPaint.setTextAlign(Paint.Align.CENTER);
        bannerTextPaint.setColor(Color.WHITE);
        bannerTextPaint.setFakeBoldText(true);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(40, 0, 0, 0));

        // Starts the animation loop at construction; onAttachedToWindow removes and re-posts it,
        // so only one copy is queued.
        handler.post(pulseRunnable);
    }

    /**
     * Replaces the state that is read on every draw and touch, then requests a redraw.
     */
    public void setGame(FiaGame game) {
        this.game = game;
        invalidate();
    }

    public void setOnPieceClickListener(OnPieceClickListener listener) {
        this.pieceClickListener = listener;
    }

    /**
     * Forces a square size equal to the smaller offered dimension. When both specs give 0, for
     * example an unbounded parent with no size, it falls back to 320 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        if (size <= 0) size = dp(320);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a second copy of the Runnable from being queued on top of
        // the one posted in the constructor, which would double the animation speed.
        handler.removeCallbacks(pulseRunnable);
        handler.post(pulseRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(pulseRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a game nothing is drawn, not even the board background.
        if (game == null) return;

        int width = getWidth();
        int height = getHeight();
        int boardTotalSize = Math.min(width, height);

        // Board geometry: an 8 dp margin and 11 equal cells. For a 1000 px view at density 2:
        // padding 16, drawableSize 968, cellSize 88. onTouchEvent repeats this arithmetic, so both
        // must change together.
        float padding = dp(8);
        float drawableSize = boardTotalSize - padding * 2;
        float cellSize = drawableSize / 11f;

        // Rita spelplanens skugga och ljusgrå bakgrund
        tempRect.set(padding, padding, padding + drawableSize, padding + drawableSize);
        // The shadow paint is drawn at the same rect before the opaque background covers it, so
        // only its antialiased edge shows.
        canvas.drawRoundRect(tempRect, dp(16), dp(16), shadowPaint);
        boardBgPaint.setColor(Color.rgb(241, 245, 249));
        canvas.drawRoundRect(tempRect, dp(16), dp(16), boardBgPaint);

        // --- 1. Rita de 4 färgglada Boet-zonerna ---
        boolean isHumanNestHighlighted = false;
        // The red nest frame is only highlighted on the human's turn while a move is awaited, and
        // only if some valid move is a player-0 piece still in its nest.
        if (game.isHumanTurn() && game.isWaitingForMove()) {
            List<FiaPiece> valid = game.getValidMoves();
            for (int i = 0; i < valid.size(); i++) {
                if (valid.get(i).getPlayerIndex() == 0 && valid.get(i).isInNest()) {
                    isHumanNestHighlighted = true;
                    break;
                }
            }
        }

        // Boet Röd (Övre Vänster)
        drawNest(canvas, 0, padding, padding, cellSize, 0, 0, 4, 4, Color.rgb(239, 68, 68), "RÖD", isHumanNestHighlighted);
        // Boet Blå (Övre Höger)
        drawNest(canvas, 1, padding, padding, cellSize, 7, 0, 4, 4, Color.rgb(59, 130, 246), "BLÅ", false);
        // Boet Gul (Nedre Höger)
        drawNest(canvas, 2, padding, padding, cellSize, 7, 7, 4, 4, Color.rgb(234, 179, 8), "GUL", false);
        // Boet Grön (Nedre Vänster)
        drawNest(canvas, 3, padding, padding, cellSize, 0, 7, 4, 4, Color.rgb(34, 197, 94), "GRÖN", false);

        // --- 2. Rita kringflygningsspåret (40 rutor) ---
        float cellRenderRadius = cellSize * 0.42f;
        // Track index i is drawn at TRACK_COORDS[i]; a cell centre is padding + (grid + 0.5) *
        // cellSize. With cellSize 88 and padding 16, index 0 at (0,4) sits at (60, 412).
        for (int i = 0; i < 40; i++) {
            int gx = TRACK_COORDS[i][0];
            int gy = TRACK_COORDS[i][1];

            float centerX = padding + (gx + 0.5f) * cellSize;
            float centerY = padding + (gy + 0.5f) * cellSize;

            int highlightedColor = 0;
            boolean isStartTile = false;

            // Indices 0, 10, 20 and 30 are the entry squares of red, blue, yellow and green, 10
            // squares apart around the 40-square ring.
            if (i == 0) { isStartTile = true; highlightedColor = Color.rgb(239, 68, 68); } // Start Röd
            else if (i == 10) { isStartTile = true; highlightedColor = Color.rgb(59, 130, 246); } // Start Blå
            else if (i == 20) { isStartTile = true; highlightedColor = Color.rgb(234, 179, 8); } // Start Gul
            else if (i == 30) { isStartTile = true; highlightedColor = Color.rgb(34, 197, 94); } // Start Grön

            // Start tiles get a thick coloured ring and a small centre dot; other squares get a
            // thin grey ring. Stroke width and colour are reset in both branches because
            // cellBorderPaint is shared.
            if (isStartTile) {
                cellPaint.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellPaint);
                cellBorderPaint.setColor(highlightedColor);
                cellBorderPaint.setStrokeWidth(dp(3.0f));
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellBorderPaint);
                cellPaint.setColor(highlightedColor);
                canvas.drawCircle(centerX, centerY, cellRenderRadius * 0.35f, cellPaint);
            } else {
                cellPaint.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellPaint);
                cellBorderPaint.setColor(Color.rgb(203, 213, 225));
                cellBorderPaint.setStrokeWidth(dp(1.5f));
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellBorderPaint);
            }
        }

        // --- 3. Rita de 4 hemmalinjerna (målvägarna) ---
        int[] playerColors = {Color.rgb(239, 68, 68), Color.rgb(59, 130, 246), Color.rgb(234, 179, 8), Color.rgb(34, 197, 94)};
        // Home lanes are drawn per player in the order of HOME_COORDS, with step 0 nearest the
        // ring and step 3 next to the centre.
        for (int p = 0; p < 4; p++) {
            int color = playerColors[p];
            for (int s = 0; s < 4; s++) {
                int hgx = HOME_COORDS[p][s][0];
                int hgy = HOME_COORDS[p][s][1];

                float centerX = padding + (hgx + 0.5f) * cellSize;
                float centerY = padding + (hgy + 0.5f) * cellSize;

                cellPaint.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellPaint);

                // setColor resets alpha from the colour, so the setAlpha on the next line must
                // follow it. Alpha goes 100, 135, 170, 205 for steps 0 to 3, so the lane darkens
                // toward the goal.
                cellPaint.setColor(color);
                // Fyll hemrutan med genomskinlig gradfärg som mörknar mot mitten i varje bana
                cellPaint.setAlpha(100 + (s * 35)); 
                canvas.drawCircle(centerX, centerY, cellRenderRadius * 0.75f, cellPaint);

                cellBorderPaint.setColor(color);
                cellBorderPaint.setStrokeWidth(dp(1.5f));
                canvas.drawCircle(centerX, centerY, cellRenderRadius, cellBorderPaint);
            }
        }

        // --- 4. Rita Målrutan i Mitten (5,5) ---
        float cx = padding + 5.5f * cellSize;
        float cy = padding + 5.5f * cellSize;
        float targetRadius = cellSize * 0.72f;

        tempRect.set(cx - targetRadius, cy - targetRadius, cx + targetRadius, cy + targetRadius);
        cellPaint.setColor(Color.rgb(239, 68, 68));
        canvas.drawArc(tempRect, 135, 90, true, cellPaint); // Röd Väster
        cellPaint.setColor(Color.rgb(59, 130, 246));
        canvas.drawArc(tempRect, 225, 90, true, cellPaint); // Blå Norr
        cellPaint.setColor(Color.rgb(234, 179, 8));
        canvas.drawArc(tempRect, 315, 90, true, cellPaint); // Gul Öster
        cellPaint.setColor(Color.rgb(34, 197, 94));
        canvas.drawArc(tempRect, 45, 90, true, cellPaint);  // Grön Söder

        cellPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, targetRadius * 0.45f, cellPaint);
        cellBorderPaint.setColor(Color.rgb(15, 23, 42));
        cellBorderPaint.setStrokeWidth(dp(2.0f));
        canvas.drawCircle(cx, cy, targetRadius, cellBorderPaint);
        canvas.drawCircle(cx, cy, targetRadius * 0.45f, cellBorderPaint);

        // Colour and size are set again because drawNest left textPaint in the green nest's label
        // colour.
        textPaint.setColor(Color.rgb(15, 23, 42));
        textPaint.setTextSize(cellSize * 0.35f);
        canvas.drawText("MÅL", cx, cy + cellSize * 0.12f, textPaint);

        // --- 5. Rita alla game pieces ---
        List<FiaPiece> validMoves = game.getValidMoves();
        FiaPlayer[] players = game.getPlayers();

        for (int p = 0; p < 4; p++) {
            FiaPlayer player = players[p];
            for (int pt = 0; pt < 4; pt++) {
                FiaPiece piece = player.getPiece(pt);
                PointF pos = getPiecePosition(piece, padding, padding, cellSize);
                if (pos == null) continue;

                boolean isValidMove = game.isWaitingForMove() && validMoves.contains(piece);
                // The piece id is shown 1-based, so ids 0 to 3 read as 1 to 4.
                drawPiece(canvas, pos.x, pos.y, cellSize * 0.38f, player.getColor(), piece.getId() + 1, isValidMove, piece.isInGoal());
            }
        }

        // --- 6. Rita Knuff-bannern ovanpå (om nyligen aktiverad) ---
        long now = System.currentTimeMillis();
        String bannerText = game.getKnuffBanner();
        // The banner shows for 2400 ms after the knuff timestamp. The 40 ms redraw loop makes it
        // disappear without any extra call.
        if (bannerText != null && (now - game.getKnuffTimestamp()) < 2400) {
            drawKnuffBanner(canvas, padding, padding, drawableSize, bannerText);
        }
    }

    /**
     * The parameter named padding is the x origin and globalY the y origin; callers pass the same
     * value for both.
     */
    private void drawNest(Canvas canvas, int pIndex, float padding, float globalY, float cellSize,
                          int startGx, int startGy, int gridW, int gridH, int color, String label, boolean isHighlighted) {
        // The nest panel is inset 3 dp on every side, so its width and height lose 6 dp and
        // borders of neighbouring areas do not touch.
        float left = padding + startGx * cellSize + dp(3);
        float top = globalY + startGy * cellSize + dp(3);
        float width = gridW * cellSize - dp(6);
        float height = gridH * cellSize - dp(6);
        float rad = dp(12);

        tempRect.set(left, top, left + width, top + height);

        // The background reuses the player colour's RGB at alpha 35 for a light tint.
        nestBgPaint.setColor(Color.argb(35, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRoundRect(tempRect, rad, rad, nestBgPaint);

        // When highlighted, the border width follows the pulse, 3.5 dp times 1.0 to about 1.45,
        // and turns yellow instead of the player colour.
        if (isHighlighted) {
            nestBorderPaint.setColor(Color.rgb(250, 204, 21)); // Blinkande Gul ram
            nestBorderPaint.setStrokeWidth(dp(3.5f) * pulseRadiusScale);
        } else {
            nestBorderPaint.setColor(color);
            nestBorderPaint.setStrokeWidth(dp(3));
        }
        canvas.drawRoundRect(tempRect, rad, rad, nestBorderPaint);

        textPaint.setColor(color);
        textPaint.setTextSize(cellSize * 0.35f);
        String displayLabel = "BOET (" + label + ")";
        if (isHighlighted) {
            textPaint.setColor(Color.rgb(234, 88, 12)); // Varningsorange text
            displayLabel = "BOET — TRYCK HÄR";
        }
        // The label is centred horizontally in the panel, with its baseline 0.6 cells below the
        // panel top.
        canvas.drawText(displayLabel, left + width / 2f, top + cellSize * 0.6f, textPaint);

        // Rita slots
        float slotR = cellSize * 0.34f;
        // The four empty slots are drawn from NEST_SLOTS; pieces still in the nest are later drawn
        // over the slot matching their id.
        for (int s = 0; s < 4; s++) {
            int gx = NEST_SLOTS[pIndex][s][0];
            int gy = NEST_SLOTS[pIndex][s][1];

            float cx = padding + (gx + 0.5f) * cellSize;
            float cy = globalY + (gy + 0.5f) * cellSize;

            cellPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, slotR, cellPaint);
            cellBorderPaint.setColor(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)));
            cellBorderPaint.setStrokeWidth(dp(2));
            canvas.drawCircle(cx, cy, slotR, cellBorderPaint);
        }
    }

    /**
     * The order of checks decides placement: nest, then goal, then home lane, then ring. Returns
     * null when no case yields a valid grid cell.
     */
    private PointF getPiecePosition(FiaPiece piece, float padding, float globalY, float cellSize) {
        int pIndex = piece.getPlayerIndex();
        int step = piece.getStep();

        // A nest piece uses its id as the slot index, so ids must be 0 to 3.
        if (piece.isInNest()) {
            int slotId = piece.getId();
            int gx = NEST_SLOTS[pIndex][slotId][0];
            int gy = NEST_SLOTS[pIndex][slotId][1];
            return new PointF(padding + (gx + 0.5f) * cellSize, globalY + (gy + 0.5f) * cellSize);
        }

        // Finished pieces cluster inside the centre disc on the side of their colour's wedge. With
        // cellSize 88, deltaOffset is 30.8 px and ids 0 to 3 spread at -18.48, -6.16, 6.16 and
        // 18.48 px along that side.
        if (piece.isInGoal()) {
            // Vinnarlandningars separata position i mitten av målrutan
            float cx = padding + 5.5f * cellSize;
            float cy = globalY + 5.5f * cellSize;
            float offX = 0, offY = 0;
            float deltaOffset = cellSize * 0.35f;
            float subPos = (piece.getId() - 1.5f) * (cellSize * 0.14f);
            switch (pIndex) {
                case 0: offX = -deltaOffset; offY = subPos; break; // Röd landar på sin sida
                case 1: offX = subPos; offY = -deltaOffset; break;
                case 2: offX = deltaOffset; offY = subPos; break;
                case 3: offX = subPos; offY = deltaOffset; break;
            }
            return new PointF(cx + offX, cy + offY);
        }

        // Steps 40 to 43 map to home lane cells 0 to 3. A home-stretch piece with any other step
        // falls through to the ring lookup below.
        if (piece.isOnHomeStretch()) {
            int hIdx = step - 40;
            if (hIdx >= 0 && hIdx < 4) {
                int gx = HOME_COORDS[pIndex][hIdx][0];
                int gy = HOME_COORDS[pIndex][hIdx][1];
                return new PointF(padding + (gx + 0.5f) * cellSize, globalY + (gy + 0.5f) * cellSize);
            }
        }

        // The ring position comes from the piece's step and its player's track offset; anything
        // outside 0 to 39 leaves the piece undrawn.
        int trackIndex = piece.getAbsoluteTrackIndex(game.getPlayer(pIndex).getTrackOffset());
        if (trackIndex >= 0 && trackIndex < 40) {
            int gx = TRACK_COORDS[trackIndex][0];
            int gy = TRACK_COORDS[trackIndex][1];
            return new PointF(padding + (gx + 0.5f) * cellSize, globalY + (gy + 0.5f) * cellSize);
        }
        return null;
    }

    /**
     * Draws one piece from the bottom layer up: selection effects, shadow, gradient body, white
     * rim, gloss oval, then the number. A goal piece shrinks to 65% and shows no number.
     */
    private void drawPiece(Canvas canvas, float cx, float cy, float radius, int color, int index, boolean isSelectable, boolean inGoal) {
        float drawRad = inGoal ? radius * 0.65f : radius;

        if (isSelectable) {
            // Pulserande yttre cirkel för valbar pjäs
            float maxR = drawRad * pulseRadiusScale;
            pulseOuterPaint.setStrokeWidth(dp(4));
            // Alpha fades as the ring grows: 220 at scale 1.0 and about 62 at 1.45. The 40 floor
            // is not reached within that range.
            int pAlpha = Math.max(40, (int)(220 - (pulseRadiusScale - 1.0f) * 350));
            pulseOuterPaint.setAlpha(pAlpha);
            canvas.drawCircle(cx, cy, maxR, pulseOuterPaint);

            // Tjock fast ram
            pulsePaint.setStrokeWidth(dp(3));
            canvas.drawCircle(cx, cy, drawRad * 1.18f, pulsePaint);

            // Studsande/dansande pil ovanför pjäsen
            float arrowBaseY = cy - drawRad - dp(10) + bounceOffset;
            tempPath.reset();
            tempPath.moveTo(cx, arrowBaseY + dp(6));
            tempPath.lineTo(cx - dp(5), arrowBaseY);
            tempPath.lineTo(cx + dp(5), arrowBaseY);
            tempPath.close();
            indicatorPaint.setColor(Color.rgb(245, 158, 11));
            canvas.drawPath(tempPath, indicatorPaint);
        }

        // Skuggan
        canvas.drawCircle(cx + dp(1.5f), cy + dp(2.5f), drawRad, shadowPaint);

        // 3D-aktig gradientfylld pjäs
        pieceBodyPaint.setShader(new LinearGradient(
                cx - drawRad, cy - drawRad, cx + drawRad, cy + drawRad,
                lighten(color, 0.25f), darken(color, 0.25f), Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cx, cy, drawRad, pieceBodyPaint);

        // Vit kontrastram
        pieceBorderPaint.setColor(Color.WHITE);
        pieceBorderPaint.setStrokeWidth(dp(1.8f));
        canvas.drawCircle(cx, cy, drawRad, pieceBorderPaint);

        // Blankning
        tempRect.set(cx - drawRad * 0.6f, cy - drawRad * 0.6f, cx + drawRad * 0.1f, cy + drawRad * 0.1f);
        canvas.drawOval(tempRect, pieceHighlightPaint);

        if (!inGoal) {
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(drawRad * 0.85f);
            canvas.drawText(String.valueOf(index), cx, cy + drawRad * 0.32f, textPaint);
        }
    }

    /**
     * Centres a 90% wide, 46 dp tall bar on the board. The same padding value is passed as both x
     * and y origin.
     */
    private void drawKnuffBanner(Canvas canvas, float padding, float globalY, float boardSize, String text) {
        float bannerW = boardSize * 0.9f;
        float bannerH = dp(46);
        float bLeft = padding + (boardSize - bannerW) / 2f;
        float bTop = globalY + (boardSize - bannerH) / 2f;

        tempRect.set(bLeft, bTop, bLeft + bannerW, bTop + bannerH);
        canvas.drawRoundRect(tempRect, dp(12), dp(12), bannerBgPaint);

        // Reuses nestBorderPaint with whatever stroke width the last drawNest call left; only its
        // colour is changed here.
        nestBorderPaint.setColor(Color.rgb(239, 68, 68)); // Röd glöd ram
        canvas.drawRoundRect(tempRect, dp(12), dp(12), nestBorderPaint);

        bannerTextPaint.setTextSize(dp(16));
        // The baseline is moved 5 dp below the bar's middle so the 16 dp text looks vertically
        // centred.
        canvas.drawText("💥 " + text + " 💥", bLeft + bannerW / 2f, bTop + bannerH / 2f + dp(5), bannerTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps the gesture delivered to this view; only ACTION_UP
        // is acted on.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Taps are ignored unless it is the human's turn, a move is awaited and no move animation
        // is running.
        if (game == null || !game.isHumanTurn() || !game.isWaitingForMove() || game.isAnimatingMove()) {
            return true;
        }

        float touchX = event.getX();
        float touchY = event.getY();

        // Must match the geometry in onDraw, or taps will not line up with drawn pieces.
        int boardTotalSize = Math.min(getWidth(), getHeight());
        float padding = dp(8);
        float drawableSize = boardTotalSize - padding * 2;
        float cellSize = drawableSize / 11f;

        List<FiaPiece> valid = game.getValidMoves();
        if (valid.isEmpty()) return true;

        // Hit Spelare 0 (Röd) Boet
        float nestRSize = cellSize * 4;
        if (touchX >= padding && touchX <= padding + nestRSize &&
            touchY >= padding && touchY <= padding + nestRSize) {
            
            for (int i = 0; i < valid.size(); i++) {
                FiaPiece p = valid.get(i);
                if (p.getPlayerIndex() == 0 && p.isInNest()) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    if (pieceClickListener != null) pieceClickListener.onPieceClicked(p);
                    return true;
                }
            }
        }

        // Hit närmaste valbara pjäs (Radie med snäll tolerans)
        float closestDist = cellSize * 1.35f;
        FiaPiece closestPiece = null;

        for (int i = 0; i < valid.size(); i++) {
            FiaPiece p = valid.get(i);
            PointF pos = getPiecePosition(p, padding, padding, cellSize);
            if (pos == null) continue;

            float dist = (float) Math.hypot(touchX - pos.x, touchY - pos.y);
            if (dist < closestDist) {
                closestDist = dist;
                closestPiece = p;
            }
        }

        // The listener is optional; haptic feedback is given even when no listener is set.
        if (closestPiece != null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (pieceClickListener != null) pieceClickListener.onPieceClicked(closestPiece);
            return true;
        }

        return true;
    }

    /**
     * Moves each channel toward 255 by factor. Red (239,68,68) at 0.25 becomes (243,114,114).
     */
    private int lighten(int color, float factor) {
        int r = Math.min(255, (int)(Color.red(color) + (255 - Color.red(color)) * factor));
        int g = Math.min(255, (int)(Color.green(color) + (255 - Color.green(color)) * factor));
        int b = Math.min(255, (int)(Color.blue(color) + (255 - Color.blue(color)) * factor));
        return Color.rgb(r, g, b);
    }

    /**
     * Scales each channel toward 0 by factor. Red (239,68,68) at 0.25 becomes (179,51,51).
     */
    private int darken(int color, float factor) {
        int r = Math.max(0, (int)(Color.red(color) * (1.0f - factor)));
        int g = Math.max(0, (int)(Color.green(color) * (1.0f - factor)));
        int b = Math.max(0, (int)(Color.blue(color) * (1.0f - factor)));
        return Color.rgb(r, g, b);
    }

    /**
     * Converts dp to whole pixels by rounding. At density 2, dp(1.5f) is 3; at density 1, dp(1.5f)
     * rounds to 2.
     */
    private int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
