package com.ixledor.generatedapp;

/**
 * Represents one of the 4 pieces a player owns.
 *
 * step < 0        : piece is inside the player's nest (boet)
 * 0 <= step < 44  : piece is on the track (40..43 is the home stretch)
 * step >= 44      : piece has reached the goal (in mal)
 */
public final class FiaPiece {

    public static final int STATE_NEST = 0;
    public static final int STATE_TRACK = 1;
    public static final int STATE_GOAL = 2;

    public static final int GOAL_STEP = 44; // global step index that means "in mal"

    private final int id;        // piece index (0..3)
    private final int playerIndex;
    /**
     * Any step at or above 44 counts as in goal, and any negative step as in the nest.
     */
    private int step;            // -1 = in nest, 0..43 on track, 44 = in goal

    public FiaPiece(int id, int playerIndex) {
        this.id = id;
        this.playerIndex = playerIndex;
        this.step = -1;
    }

    public int getId() { return id; }
    public int getPlayerIndex() { return playerIndex; }
    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }

    public boolean isInNest() { return step < 0; }
    public boolean isInGoal() { return step >= GOAL_STEP; }
    /**
     * Includes the home stretch 40..43, unlike getAbsoluteTrackIndex.
     */
    public boolean isOnTrack() { return step >= 0 && step < GOAL_STEP; }

    // Steps 40..43 are the player's exclusive "home stretch" leading to goal.
    public boolean isOnHomeStretch() { return step >= 40 && step < GOAL_STEP; }

    /**
     * Absolute position on the shared track, shifted by the player's offset.
     * Returns -1 if the piece is not on the shared track (steps 0..39).
     */
    public int getAbsoluteTrackIndex(int trackOffset) {
        // Nest, home stretch and goal give -1, which never equals a real cell. Example: offset 30
        // and step 15 give 45 % 40 = 5.
        if (step < 0 || step > 39) return -1;
        return (trackOffset + step) % 40;
    }

    public void reset() { this.step = -1; }
}
