package com.ixledor.generatedapp;

/**
 * A player in the FIA game.
 */
public final class FiaPlayer {
    private final int id;
    private final String name;
    private final boolean ai;
    private final int color;
    private final int lightColor;
    private final int trackOffset;
    private final FiaPiece[] pieces;

    /**
     * trackOffset is stored as given and never checked or used by this class.
     */
    public FiaPlayer(int id, String name, boolean ai, int color, int lightColor, int trackOffset) {
        this.id = id;
        this.name = name;
        this.ai = ai;
        this.color = color;
        this.lightColor = lightColor;
        this.trackOffset = trackOffset;
        // A player always owns exactly four pieces, each created with its index 0-3 and this
        // player's id; the counts below compare against 4.
        this.pieces = new FiaPiece[4];
        for (int i = 0; i < 4; i++) {
            pieces[i] = new FiaPiece(i, id);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAi() {
        return ai;
    }

    public int getColor() {
        return color;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getTrackOffset() {
        return trackOffset;
    }

    /**
     * Returns the internal array itself, so changes made through it change this player's pieces.
     */
    public FiaPiece[] getPieces() {
        return pieces;
    }

    public FiaPiece getPiece(int index) {
        return pieces[index];
    }

    /**
     * Returns the number of pieces in the nest.
     */
    public int getPiecesInNestCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (pieces[i].isInNest()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of pieces in the goal.
     */
    public int getPiecesInGoalCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (pieces[i].isInGoal()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true if all pieces are in the nest.
     */
    public boolean allInNest() {
        // True only when all four pieces report being in the nest.
        return getPiecesInNestCount() == 4;
    }

    /**
     * Returns true if all pieces have finished.
     */
    public boolean hasWon() {
        return getPiecesInGoalCount() == 4;
    }

    /**
     * Resets all pieces to nest position.
     */
    public void reset() {
        for (int i = 0; i < 4; i++) {
            pieces[i].reset();
        }
    }
}
