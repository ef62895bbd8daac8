/*
 * Builds the whole screen of a four-player Fia med knuff game in code and runs play between the
 * human (player id 0) and three computer players. The view owns a FiaGame and registers itself as
 * its GameListener. It keeps the board view, dice view, roll button, status texts and one stats
 * card per player in step with that game. Human taps and computer turns follow the same chain:
 * roll with the dice animation, animate the chosen piece square by square, finalize the move, then
 * either grant an extra roll or advance the turn. All delays are posted on one main-thread
 * Handler, so clearing it on reset or detach drops every delay it has queued, and the game's
 * rolling, animating and waiting-for-move flags block input while a roll or move is under way.
 */
package com.ixledor.generatedapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public final class AppView extends FrameLayout implements FiaGame.GameListener {

    /**
     * Created once per view and never replaced; resetGame reuses this same instance, so the
     * listener registration in the constructor only has to happen once.
     */
    private final FiaGame game;
    /**
     * Bound to the main looper so every posted step, AI action and turn advance runs on the UI
     * thread and may touch views directly; it is the single queue that reset and detach clear with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Released in onDetachedFromWindow, so nothing should call it after the view leaves the
     * window.
     */
    private final SoundPlayer soundPlayer = new SoundPlayer();

    private TextView turnBadgeText;
    private FiaBoardView boardView;
    private DiceView diceView;
    private Button rollDiceButton;
    private TextView attemptsText;
    private TextView statusLogText;
    private Button soundToggleBtn;

    /**
     * These three arrays are indexed by player id (0 to 3), not by on-screen position;
     * createPlayerCard fills each slot, and updatePlayerCards reads slots 0 to 3 by id.
     */
    private LinearLayout[] playerStatusCards;
    private TextView[] playerStatusTexts;
    private TextView[] playerNameTexts;

    /**
     * Builds the view tree top to bottom: a header, the turn badge, the board, the dice and button
     * panel, the status log, and a two-by-two grid of player cards. All of it sits inside a
     * ScrollView that fills this FrameLayout.
     */
    public AppView(Context context) {
        super(context);
        this.game = new FiaGame();
        // Registers this view before any child view exists. The initial refresh calls therefore
        // wait until the end of the constructor, once every field they read has been assigned.
        this.game.setListener(this);

        setBackgroundColor(Color.rgb(15, 23, 42));

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the content to at least the screen height when it is shorter, so
        // the vertical layout is not squeezed to the top.
        scrollView.setFillViewport(true);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setPadding(dp(12), dp(10), dp(12), dp(16));

        // Header
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(0, 0, 0, dp(6));

        TextView title = new TextView(context);
        title.setText("Fia med knuff");
        title.setTextColor(Color.WHITE);
        title.setTextSize(21f);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all leftover header width, which pushes the
        // three pill buttons to the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headerLayout.addView(title, titleParams);

        // Mute button
        soundToggleBtn = createPillButton(context, "🔊 Ljud: På", Color.rgb(51, 65, 85), Color.WHITE);
        // Flips the mute state first and then updates the label from the new value, so the text
        // always matches soundPlayer.isMuted() after a tap.
        soundToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newMuted = !soundPlayer.isMuted();
                soundPlayer.setMuted(newMuted);
                if (newMuted) {
                    soundToggleBtn.setText("🔇 Ljud: Av");
                } else {
                    soundToggleBtn.setText("🔊 Ljud: På");
                    // Plays a step sound only after unmuting, as an audible sign that sound is
                    // back; muting stays silent.
                    soundPlayer.playStep();
                }
            }
        });
        headerLayout.addView(soundToggleBtn);

        // Rules button
        Button rulesBtn = createPillButton(context, "Regler", Color.rgb(51, 65, 85), Color.WHITE);
        LinearLayout.LayoutParams rulesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rulesParams.setMargins(dp(6), 0, 0, 0);
        rulesBtn.setLayoutParams(rulesParams);
        rulesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRulesDialog(context);
            }
        });
        headerLayout.addView(rulesBtn);

        // New Game button
        Button resetBtn = createPillButton(context, "Nytt spel", Color.rgb(220, 38, 38), Color.WHITE);
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resetParams.setMargins(dp(6), 0, 0, 0);
        resetBtn.setLayoutParams(resetParams);
        // Asks for confirmation before a reset, because the reset drops the current round.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Starta nytt spel?")
                        .setMessage("Vill du avsluta nuvarande omgång och starta om från början?")
                        .setPositiveButton("Ja, nytt spel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears queued AI turns, step animations and turn advances before
                                // resetting. Otherwise a delayed runnable from the old round could
                                // fire and act on the fresh game state.
                                handler.removeCallbacksAndMessages(null);
                                game.resetGame();
                            }
                        })
                        .setNegativeButton("Avbryt", null)
                        .show();
            }
        });
        headerLayout.addView(resetBtn);

        mainLayout.addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Turn indicator
        turnBadgeText = new TextView(context);
        turnBadgeText.setText("Din tur! (Du (Röd))");
        turnBadgeText.setTextColor(Color.WHITE);
        turnBadgeText.setTextSize(16f);
        turnBadgeText.setTypeface(null, Typeface.BOLD);
        turnBadgeText.setGravity(Gravity.CENTER);
        turnBadgeText.setPadding(dp(16), dp(7), dp(16), dp(7));
        // Hard-coded red starting badge for the human; onTurnChanged replaces both the text and
        // the colour on every later turn.
        updateTurnBadgeDrawable(Color.rgb(239, 68, 68));

        LinearLayout.LayoutParams turnBadgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        turnBadgeParams.setMargins(0, 0, 0, dp(6));
        mainLayout.addView(turnBadgeText, turnBadgeParams);

        // Game board
        boardView = new FiaBoardView(context);
        boardView.setGame(game);
        // A tap on the board only becomes a move when it is the human's turn, a roll is waiting
        // for a move and no move animation is running. handlePieceMove checks the same three
        // conditions again.
        boardView.setOnPieceClickListener(new FiaBoardView.OnPieceClickListener() {
            @Override
            public void onPieceClicked(FiaPiece piece) {
                if (game.isHumanTurn() && game.isWaitingForMove() && !game.isAnimatingMove()) {
                    handlePieceMove(piece);
                }
            }
        });
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boardParams.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.addView(boardView, boardParams);

        // Control panel
        LinearLayout controlPanel = new LinearLayout(context);
        controlPanel.setOrientation(LinearLayout.HORIZONTAL);
        controlPanel.setGravity(Gravity.CENTER_VERTICAL);
        controlPanel.setPadding(dp(8), dp(8), dp(8), dp(6));

        // Dice
        diceView = new DiceView(context);
        diceView.setValue(1);
        diceView.setInteractive(true);
        // Tapping the die is the same as the roll button's roll path; handleUserRoll ignores the
        // request unless a human roll is currently allowed.
        diceView.setRollListener(new DiceView.OnDiceRollListener() {
            @Override
            public void onRollRequested() {
                handleUserRoll();
            }
        });
        LinearLayout.LayoutParams diceParams = new LinearLayout.LayoutParams(dp(58), dp(58));
        diceParams.setMargins(0, 0, dp(12), 0);
        controlPanel.addView(diceView, diceParams);

        // Roll button and status
        LinearLayout actionLayout = new LinearLayout(context);
        actionLayout.setOrientation(LinearLayout.VERTICAL);
        actionLayout.setGravity(Gravity.CENTER_VERTICAL);

        rollDiceButton = new Button(context);
        rollDiceButton.setText("Slå tärning");
        rollDiceButton.setTextColor(Color.WHITE);
        rollDiceButton.setTextSize(16f);
        rollDiceButton.setTypeface(null, Typeface.BOLD);
        rollDiceButton.setPadding(dp(18), dp(9), dp(18), dp(9));
        styleButton(rollDiceButton, Color.rgb(239, 68, 68), Color.rgb(220, 38, 38));
        // The button has two roles. While a move is pending it moves a piece; otherwise it rolls
        // the die.
        rollDiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateControlsForTurn enables the button in move mode only when every valid move
                // is a nest piece or there is exactly one valid move. The first entry of
                // getValidMoves is therefore the piece the button label refers to.
                if (game.isHumanTurn() && game.isWaitingForMove() && !game.isAnimatingMove()) {
                    List<FiaPiece> moves = game.getValidMoves();
                    if (!moves.isEmpty()) {
                        handlePieceMove(moves.get(0));
                    }
                } else {
                    handleUserRoll();
                }
            }
        });

        attemptsText = new TextView(context);
        attemptsText.setText("Slå 1 eller 6 för att flytta ut");
        attemptsText.setTextColor(Color.rgb(148, 163, 184));
        attemptsText.setTextSize(13f);
        attemptsText.setPadding(0, dp(3), 0, 0);

        actionLayout.addView(rollDiceButton);
        actionLayout.addView(attemptsText);

        // Width 0 with weight 1 makes the button column take the panel width left over after the
        // fixed 58 dp die and its 12 dp margin.
        controlPanel.addView(actionLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mainLayout.addView(controlPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Status log
        statusLogText = new TextView(context);
        statusLogText.setText("Välkommen till Fia med knuff! Slå tärningen för att starta.");
        statusLogText.setTextColor(Color.rgb(241, 245, 249));
        statusLogText.setTextSize(13.5f);
        statusLogText.setGravity(Gravity.CENTER);
        statusLogText.setPadding(dp(12), dp(7), dp(12), dp(7));

        GradientDrawable logBg = new GradientDrawable();
        logBg.setColor(Color.rgb(30, 41, 59));
        logBg.setCornerRadius(dp(8));
        statusLogText.setBackground(logBg);

        LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logParams.setMargins(0, dp(3), 0, dp(8));
        mainLayout.addView(statusLogText, logParams);

        // Player status cards
        LinearLayout playersGrid = new LinearLayout(context);
        playersGrid.setOrientation(LinearLayout.VERTICAL);
        playersGrid.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout row2 = new LinearLayout(context);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);

        // Fixed at four slots, matching the four names and colours below and the loop bound in
        // updatePlayerCards.
        playerStatusCards = new LinearLayout[4];
        playerStatusTexts = new TextView[4];
        playerNameTexts = new TextView[4];

        String[] names = {"Du (Röd)", "Dator 1 (Blå)", "Dator 2 (Gul)", "Dator 3 (Grön)"};
        int[] colors = {Color.rgb(239, 68, 68), Color.rgb(59, 130, 246), Color.rgb(234, 179, 8), Color.rgb(34, 197, 94)};

        // Row 1: you and Dator 1; row 2: Dator 3 and Dator 2
        int[] row1Ids = {0, 1};
        // The loop index i gives the card's column; i == 0 marks the left card, which gets its gap
        // margin on the right side.
        for (int i = 0; i < 2; i++) {
            int id = row1Ids[i];
            View card = createPlayerCard(context, id, names[id], colors[id], i == 0);
            row1.addView(card);
        }

        int[] row2Ids = {3, 2};
        for (int i = 0; i < 2; i++) {
            int id = row2Ids[i];
            View card = createPlayerCard(context, id, names[id], colors[id], i == 0);
            row2.addView(card);
        }

        LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row1Params.setMargins(0, 0, 0, dp(6));
        playersGrid.addView(row1, row1Params);
        playersGrid.addView(row2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mainLayout.addView(playersGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView.addView(mainLayout);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Initial sync after all views exist: the card backgrounds and stats come from the game,
        // and the button label and enabled state follow whoever's turn it is.
        updatePlayerCards();
        updateControlsForTurn();
    }

    /**
     * Builds one stats card with a coloured dot, a name and a stats line, and stores the card,
     * stats text and name text under the player id. Each card has weight 1, so two cards in a row
     * share the width equally; the 4 dp inner margin on each side leaves an 8 dp gap between them.
     */
    private View createPlayerCard(Context context, int id, String name, int color, boolean isLeft) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(8), dp(10), dp(8));

        LinearLayout horizontalHeader = new LinearLayout(context);
        horizontalHeader.setOrientation(LinearLayout.HORIZONTAL);
        horizontalHeader.setGravity(Gravity.CENTER_VERTICAL);

        View colorSquare = new View(context);
        GradientDrawable colorBg = new GradientDrawable();
        colorBg.setShape(GradientDrawable.OVAL);
        colorBg.setColor(color);
        colorSquare.setBackground(colorBg);
        LinearLayout.LayoutParams sqLayout = new LinearLayout.LayoutParams(dp(10), dp(10));
        sqLayout.setMargins(0, 0, dp(6), 0);
        horizontalHeader.addView(colorSquare, sqLayout);

        TextView nameText = new TextView(context);
        nameText.setText(name);
        nameText.setTextColor(color);
        nameText.setTextSize(13f);
        nameText.setTypeface(null, Typeface.BOLD);
        horizontalHeader.addView(nameText);
        card.addView(horizontalHeader);

        TextView statsText = new TextView(context);
        statsText.setText("Mål: 0/4 • Bana: 0 • Bo: 4");
        statsText.setTextColor(Color.rgb(203, 213, 225));
        statsText.setTextSize(11.5f);
        statsText.setPadding(0, dp(3), 0, 0);
        card.addView(statsText);

        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The left card gets its margin on the right and the right card on the left, so the outer
        // edges stay flush with the rows above.
        if (isLeft) {
            cParams.setMargins(0, 0, dp(4), 0);
        } else {
            cParams.setMargins(dp(4), 0, 0, 0);
        }
        card.setLayoutParams(cParams);

        // Stored by id rather than added to a list, so the row 2 order (3 then 2) does not affect
        // which card updatePlayerCards styles for each player.
        playerStatusCards[id] = card;
        playerStatusTexts[id] = statsText;
        playerNameTexts[id] = nameText;

        return card;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued runnables so no delayed step, AI action or turn advance runs against a
        // detached view or a released sound player.
        handler.removeCallbacksAndMessages(null);
        soundPlayer.release();
    }

    // ========== LOGIC BINDINGS ==========

    private void handleUserRoll() {
        // Refuses the roll when it is not the human's turn, the game says no roll is allowed, the
        // die is still spinning, or a piece is still moving. This stops double taps from rolling
        // twice.
        if (!game.isHumanTurn() || !game.canRollDice() || diceView.isRolling() || game.isAnimatingMove()) {
            return;
        }

        // Both roll inputs are disabled for the whole animation; updateControlsForTurn or the
        // no-move branch below decides what they become afterwards.
        rollDiceButton.setEnabled(false);
        diceView.setInteractive(false);

        // The game decides the roll value now, and the animation only shows it; the rolling flag
        // stays set until the animation's callback clears it.
        game.setRolling(true);
        int finalValue = game.rollDice();

        // Everything after the roll runs in this callback, so the status text and controls change
        // only once the die has stopped on finalValue.
        diceView.startRollAnimation(finalValue, new Runnable() {
            @Override
            public void run() {
                game.setRolling(false);
                boardView.invalidate();
                updatePlayerCards();

                // With a pending move, the controls switch to move mode and the log says how to
                // move. With no move, the branch below either offers another throw or hands the
                // turn on.
                if (game.isWaitingForMove()) {
                    updateControlsForTurn();
                    List<FiaPiece> moves = game.getValidMoves();
                    // Stays true for an empty move list as well as for one made only of nest
                    // pieces; for example, a roll of 6 with all four pieces at home gives the
                    // nest-only message.
                    boolean hasNestOnly = true;
                    for (int i = 0; i < moves.size(); i++) {
                        if (!moves.get(i).isInNest()) {
                            hasNestOnly = false;
                            break;
                        }
                    }

                    if (hasNestOnly) {
                        statusLogText.setText("Du slog " + finalValue + "! Tryck på boet eller knappen för att flytta ut.");
                    } else if (moves.size() == 1) {
                        statusLogText.setText("Du slog " + finalValue + "! Tryck på pjäsen eller knappen för att flytta.");
                    } else {
                        statusLogText.setText("Du slog " + finalValue + "! Välj vilken pjäs du vill flytta.");
                    }
                } else {
                    // With rolls left in this turn (up to three while all pieces are home, per the
                    // rules text), the human simply rolls again.
                    if (game.getRollsLeftThisTurn() > 0) {
                        statusLogText.setText("Du slog " + finalValue + ". Inget drag. " + game.getRollsLeftThisTurn() + " kast kvar.");
                        updateControlsForTurn();
                    } else {
                        statusLogText.setText("Du slog " + finalValue + ". Inga möjliga drag. Turen går vidare.");
                        rollDiceButton.setEnabled(false);
                        diceView.setInteractive(false);
                        attemptsText.setText("Turen går vidare...");
                        // With no rolls left, both inputs stay locked. After 1100 ms the turn
                        // advances, giving the player time to read the message.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                advanceTurnSafely();
                            }
                        }, 1100);
                    }
                }
            }
        });
    }

    /**
     * Runs a human move: it animates the piece and then either leaves the turn open for the extra
     * roll after a six, or locks the controls and advances after 650 ms. Nothing more happens once
     * the game is over, because onGameOver's dialog takes over.
     */
    private void handlePieceMove(FiaPiece piece) {
        if (!game.isHumanTurn() || !game.isWaitingForMove() || game.isAnimatingMove()) {
            return;
        }

        animatePieceMove(piece, new Runnable() {
            @Override
            public void run() {
                if (!game.isGameOver()) {
                    // hadSixThisTurn is read after the move has been finalized, so a six earns
                    // another roll through updateControlsForTurn rather than an advance.
                    if (game.hadSixThisTurn()) {
                        statusLogText.setText("Du slog en 6:a och får slå igen!");
                        updateControlsForTurn();
                    } else {
                        rollDiceButton.setEnabled(false);
                        diceView.setInteractive(false);
                        attemptsText.setText("Turen går vidare...");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                advanceTurnSafely();
                            }
                        }, 650);
                    }
                }
            }
        });
    }

    /**
     * Moves a piece one square every 140 ms along the path from getMovePath, then calls
     * finalizeMove. It plays effects from the result, waits a short pause, clears the animating
     * flag and finally runs onComplete. For a three-square path the squares land at 0, 140 and 280
     * ms and finalizeMove runs at 420 ms. onComplete then follows 250 ms later, or 450 ms after a
     * knuff.
     */
    private void animatePieceMove(final FiaPiece piece, final Runnable onComplete) {
        // The animating flag works as a lock: a second call while a move is running returns
        // without doing anything, and only the final delayed runnable below releases it.
        if (game.isAnimatingMove()) return;
        game.setAnimatingMove(true);
        rollDiceButton.setEnabled(false);
        diceView.setInteractive(false);

        final List<Integer> path = game.getMovePath(piece);
        // Read before the first setStep moves the piece, so the exit sound is chosen from the
        // starting state and finalizeMove gets the step the move began on.
        final boolean isExitingNest = piece.isInNest();
        final int oldStep = piece.getStep();

        // A one-element array holds the path index, because the anonymous Runnable can only
        // capture effectively final locals but must advance the counter on each run.
        final int[] step = new int[]{0};
        final int totalSteps = path.size();

        // The same Runnable reposts itself until the path is used up; an empty path skips straight
        // to finalizeMove on its first run.
        final Runnable stepper = new Runnable() {
            @Override
            public void run() {
                if (step[0] < totalSteps) {
                    int nextStepId = path.get(step[0]);
                    piece.setStep(nextStepId);
                    boardView.invalidate();
                    updatePlayerCards();

                    // Only the first square of a move that starts in the nest plays the exit
                    // sound; every other square plays the plain step sound.
                    if (isExitingNest && step[0] == 0) {
                        soundPlayer.playExitNest();
                    } else {
                        soundPlayer.playStep();
                    }

                    step[0]++;
                    handler.postDelayed(this, 140);
                } else {
                    // The piece already stands on its last path square here; oldStep lets the game
                    // settle the move against where it began. The result flags then choose the
                    // sounds.
                    FiaGame.MoveResult res = game.finalizeMove(piece, oldStep);
                    if (res.knuffed) {
                        soundPlayer.playKnuff();
                    }
                    if (res.reachedGoal) {
                        soundPlayer.playGoal();
                    }
                    boardView.invalidate();
                    updatePlayerCards();

                    if (res.won) {
                        soundPlayer.playWinFanfare();
                    }

                    // The longer pause after a knuff gives the knocked-out piece time to be seen
                    // going home before control returns to the caller.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            game.setAnimatingMove(false);
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    }, res.knuffed ? 450 : 250);
                }
            }
        };
        // Posted rather than run inline, so the first square moves on the next main-loop pass
        // after the flags and button states above are set.
        handler.post(stepper);
    }

    /**
     * Plays one computer roll after the given delay. A computer move that ended on a six, or a
     * roll with no move but throws left, calls this method again with a new delay; otherwise the
     * turn advances. onTurnChanged then starts the next computer turn.
     */
    private void scheduleAiTurn(long delay) {
        // No computer turn is scheduled when the game is over or the human is to play; the human's
        // inputs are locked only when a computer turn really starts.
        if (game.isGameOver() || game.isHumanTurn()) return;
        rollDiceButton.setEnabled(false);
        diceView.setInteractive(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again after each delay, because a reset or a turn change may have
                // happened while this runnable was waiting.
                if (game.isGameOver() || game.isHumanTurn()) return;

                game.setRolling(true);
                final int aiRoll = game.rollDice();
                diceView.startRollAnimation(aiRoll, new Runnable() {
                    @Override
                    public void run() {
                        game.setRolling(false);
                        boardView.invalidate();
                        updatePlayerCards();

                        // Checked a third time after the dice animation, whose callback is not
                        // posted on this view's handler.
                        if (game.isGameOver() || game.isHumanTurn()) return;

                        if (game.isWaitingForMove()) {
                            statusLogText.setText(game.getCurrentPlayer().getName() + " slog " + aiRoll + " och flyttar...");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked once more after the 650 ms pause that lets the human
                                    // read the roll message before the piece moves.
                                    if (game.isGameOver() || game.isHumanTurn()) return;

                                    // Without a selected piece the turn is simply handed on.
                                    FiaPiece selected = game.selectAiMove();
                                    if (selected != null) {
                                        animatePieceMove(selected, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!game.isGameOver()) {
                                                    if (game.hadSixThisTurn()) {
                                                        statusLogText.setText(game.getCurrentPlayer().getName() + " slog en 6:a och får slå igen!");
                                                        // After a six the same computer player rolls again
                                                        // after 950 ms, with no turn change.
                                                        scheduleAiTurn(950);
                                                    } else {
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                advanceTurnSafely();
                                                            }
                                                        }, 700);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        advanceTurnSafely();
                                    }
                                }
                            }, 650);
                        } else {
                            // Like the human path: with throws left the computer re-rolls after
                            // 850 ms; with none it announces no move and advances after 1050 ms.
                            if (game.getRollsLeftThisTurn() > 0) {
                                statusLogText.setText(game.getCurrentPlayer().getName() + " slog " + aiRoll + ". Inget drag (" + game.getRollsLeftThisTurn() + " kast kvar).");
                                scheduleAiTurn(850);
                            } else {
                                statusLogText.setText(game.getCurrentPlayer().getName() + " slog " + aiRoll + ". Inga möjliga drag.");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        advanceTurnSafely();
                                    }
                                }, 1050);
                            }
                        }
                    }
                });
            }
        }, delay);
    }

    /**
     * Every delayed turn advance goes through this guard, so a delay that fires after the winning
     * move does not move the turn past a finished game.
     */
    private void advanceTurnSafely() {
        if (!game.isGameOver()) {
            game.advanceTurn();
        }
    }

    /**
     * Sets the roll button's label, colour and enabled state, the hint line and the die's tap
     * state. The choice depends on whose turn it is, whether a move is pending, and which pieces
     * can move. Ends by refreshing the cards and redrawing the board.
     */
    private void updateControlsForTurn() {
        boolean isHuman = game.isHumanTurn();
        boolean waiting = game.isWaitingForMove();

        if (isHuman) {
            if (waiting) {
                List<FiaPiece> validPieces = game.getValidMoves();
                boolean allAreInNest = true;
                for (int i = 0; i < validPieces.size(); i++) {
                    if (!validPieces.get(i).isInNest()) {
                        allAreInNest = false;
                        break;
                    }
                }

                // While a move is pending the button is enabled as a move button only when its
                // target is clear: all valid moves start from the nest, or exactly one piece can
                // move. With several pieces on the track to choose from, it is disabled, and the
                // board tap must pick one.
                if (allAreInNest) {
                    rollDiceButton.setText("Flytta ut ur boet");
                    rollDiceButton.setEnabled(true);
                    styleButton(rollDiceButton, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105));
                    attemptsText.setText("Tryck på knappen eller boet på spelplanen");
                } else if (validPieces.size() == 1) {
                    // Piece ids are shown counting from one, so a piece with id 2 is labelled
                    // "Flytta pjäs 3".
                    rollDiceButton.setText("Flytta pjäs " + (validPieces.get(0).getId() + 1));
                    rollDiceButton.setEnabled(true);
                    styleButton(rollDiceButton, Color.rgb(16, 185, 129), Color.rgb(5, 150, 105));
                    attemptsText.setText("Tryck på knappen eller den pulserande pjäsen");
                } else {
                    rollDiceButton.setText("Välj pjäs på planen");
                    rollDiceButton.setEnabled(false);
                    styleButton(rollDiceButton, Color.rgb(100, 116, 139), Color.rgb(71, 85, 105));
                    attemptsText.setText("Tryck på en pulserande pjäs");
                }
                // The die cannot be tapped while a move is pending, so a new roll cannot be
                // started before the current one is used.
                diceView.setInteractive(false);
            } else {
                rollDiceButton.setEnabled(true);
                diceView.setInteractive(true);
                // The extra-throw wording takes priority. Next comes the all-in-nest hint with the
                // remaining throw count, and otherwise the plain roll prompt.
                if (game.hadSixThisTurn()) {
                    rollDiceButton.setText("Slå extrakast!");
                    styleButton(rollDiceButton, Color.rgb(239, 68, 68), Color.rgb(220, 38, 38));
                    attemptsText.setText("Extrakast för en 6:a! Slå igen.");
                } else if (game.getCurrentPlayer().allInNest()) {
                    rollDiceButton.setText("Slå tärning");
                    styleButton(rollDiceButton, Color.rgb(239, 68, 68), Color.rgb(220, 38, 38));
                    attemptsText.setText("Slå 1 eller 6 (" + game.getRollsLeftThisTurn() + " kast kvar)");
                } else {
                    rollDiceButton.setText("Slå tärning");
                    styleButton(rollDiceButton, Color.rgb(239, 68, 68), Color.rgb(220, 38, 38));
                    attemptsText.setText("Slå tärningen");
                }
            }
        } else {
            // During a computer turn both inputs are locked and the hint names the player who is
            // acting.
            rollDiceButton.setText("Väntar...");
            rollDiceButton.setEnabled(false);
            diceView.setInteractive(false);
            styleButton(rollDiceButton, Color.rgb(51, 65, 85), Color.rgb(30, 41, 59));
            attemptsText.setText(game.getCurrentPlayer().getName() + " spelar...");
        }

        updatePlayerCards();
        boardView.invalidate();
    }

    /**
     * Rewrites each card's stats and background from the game's players. The card of the current
     * turn gets a 2 dp border in its player's colour; the others get a 1 dp grey border. A new
     * drawable is created per card each time instead of mutating the old one.
     */
    private void updatePlayerCards() {
        FiaPlayer[] players = game.getPlayers();
        int turn = game.getCurrentTurn();

        for (int i = 0; i < 4; i++) {
            FiaPlayer p = players[i];
            int inGoal = p.getPiecesInGoalCount();
            int inNest = p.getPiecesInNestCount();
            // Pieces neither in the goal nor in the nest count as on the track; for example, 1 in
            // goal and 2 in the nest leave 4 - 1 - 2 = 1 on the track.
            int inTrack = 4 - inGoal - inNest;

            playerStatusTexts[i].setText("Mål: " + inGoal + "/4 • Bana: " + inTrack + " • Bo: " + inNest);

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setCornerRadius(dp(8));

            if (i == turn) {
                cardBg.setColor(Color.rgb(30, 41, 59));
                cardBg.setStroke(dp(2), p.getColor());
            } else {
                cardBg.setColor(Color.rgb(20, 27, 44));
                cardBg.setStroke(dp(1), Color.rgb(51, 65, 85));
            }
            playerStatusCards[i].setBackground(cardBg);
        }
    }

    /**
     * Replaces the badge background with a new rounded drawable in the given player colour;
     * onTurnChanged calls it on every turn change.
     */
    private void updateTurnBadgeDrawable(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(20));
        turnBadgeText.setBackground(bg);
    }

    /**
     * Shows the rules as static text in a dialog; nothing in the game state is read or changed.
     */
    private void showRulesDialog(Context context) {
        String rulesText = "🎯 MÅL:\n" +
                "Bli den förste att föra alla dina 4 pjäser runt banan och in i målet i mitten!\n\n" +
                "🎲 GÅ UT UR BOET:\n" +
                "Du måste slå en 1:a eller en 6:a för att flytta ut en pjäs på startrutan. " +
                "Har du alla pjäser i boet får du upp till 3 försök per omgång.\n\n" +
                "💥 KNUFF:\n" +
                "Om du landar på en ruta där en motståndare står knuffas dennes pjäs tillbaka till boet!\n\n" +
                "⭐ EXTRA KAST:\n" +
                "Varje gång du slår en 6:a får du ett extra tärningskast!\n\n" +
                "🏁 MÅLGÅNG:\n" +
                "När du gått ett helt varv runt banan svänger du in i ditt färgade målspår. " +
                "Slår du för högt för att nå målet studsar pjäsen tillbaka.";

        new AlertDialog.Builder(context)
                .setTitle("Fia med knuff — Regler")
                .setMessage(rulesText)
                .setPositiveButton("Uppfattat!", null)
                .show();
    }

    // ========== HELPER STYLING ==========

    private Button createPillButton(Context context, String label, int color, int textColor) {
        // Uses the same colour for fill and border, so the pill shows no visible outline.
        Button btn = new Button(context);
        btn.setText(label);
        btn.setTextColor(textColor);
        btn.setTextSize(13f);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setPadding(dp(12), dp(6), dp(12), dp(6));
        styleButton(btn, color, color);
        return btn;
    }

    /**
     * Sets a new rounded background with a 2 dp border; a fresh drawable per call means restyling
     * one button never changes another.
     */
    private void styleButton(Button btn, int bgColor, int borderColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(2), borderColor);
        btn.setBackground(bg);
    }

    // ========== LISTENER IMPLEMENTATIONS ==========

    @Override
    public void onTurnChanged(FiaPlayer player, boolean isHuman) {
        // Only the badge wording depends on isHuman; the colour, controls and card highlight are
        // refreshed the same way for every player.
        if (isHuman) {
            turnBadgeText.setText("Din tur! (" + player.getName() + ")");
        } else {
            turnBadgeText.setText("Datorns tur: " + player.getName());
        }
        updateTurnBadgeDrawable(player.getColor());
        updateControlsForTurn();

        // A computer player's turn starts its roll after 700 ms. The human's turn waits for a tap
        // instead, since updateControlsForTurn has just enabled the inputs.
        if (!isHuman && !game.isGameOver()) {
            scheduleAiTurn(700);
        }
    }

    @Override
    public void onDiceRolled(int value, boolean hasValidMoves, boolean isSix) {
        // Shows the rolled value on the die face right away; the board is redrawn so its piece
        // highlights can follow the new roll.
        diceView.setValue(value);
        boardView.invalidate();
    }

    @Override
    public void onPieceMoved(FiaPiece piece, int newStep, int oldStep) {
        // Redraws the board and refreshes the card counts after the game moves a piece;
        // animatePieceMove refreshes the same way on each square.
        boardView.invalidate();
        updatePlayerCards();
    }

    @Override
    public void onKnuff(FiaPlayer attacker, FiaPlayer victim) {
        // A knuff sends a piece home, which changes both the board and the victim's nest count on
        // its card.
        boardView.invalidate();
        updatePlayerCards();
    }

    @Override
    public void onGameOver(FiaPlayer winner) {
        boardView.invalidate();
        updatePlayerCards();

        String winTitle;
        String winMsg;
        // Id 0 is the human player ("Du (Röd)" on the cards), so only that winner gets the
        // congratulation text.
        if (winner.getId() == 0) {
            winTitle = "🎉 Grattis! Du vann!";
            winMsg = "Fantastiskt spelat! Du fick in alla fyra pjäser i mål först!";
        } else {
            winTitle = "Spelet är slut!";
            winMsg = winner.getName() + " fick alla pjäser i mål och vann denna omgång.";
        }

        // Not cancelable, so the only way out is "Spela igen". That button clears queued callbacks
        // before resetting, the same as the header reset button.
        new AlertDialog.Builder(getContext())
                .setTitle(winTitle)
                .setMessage(winMsg)
                .setCancelable(false)
                .setPositiveButton("Spela igen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.removeCallbacksAndMessages(null);
                        game.resetGame();
                    }
                })
                .show();
    }

    @Override
    public void onStatusMessage(String status) {
        // Messages from the game replace the log text, which the roll and move handlers above also
        // write.
        statusLogText.setText(status);
    }

    @Override
    public void onBoardUpdated() {
        // A general board change refreshes the drawing and every card's counts.
        boardView.invalidate();
        updatePlayerCards();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.0 dp(12) gives 24
     * px, and at density 1.5 dp(10) gives 15 px.
     */
    private int dp(int dps) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dps * density);
    }
}
