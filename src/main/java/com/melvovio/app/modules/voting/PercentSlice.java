/*
 * Holds one slice of a vote chart in degrees and moves it toward a target range. A slice built
 * from percent, label and votes sets its sweep. A slice built from a start range copies its target
 * range and data from an end slice. Repeated animate calls then step both edges until isAtTarget
 * holds.
 */
package com.melvovio.app.modules.voting;

public class PercentSlice {
    private float from;
    private float to;
    private float sweep;
    private float targetFrom;
    private float targetTo;
    private float percent;
    private String label;
    private int votes;
    /**
     * Degrees each edge moves per animate call.
     */
    int step = 5;

    PercentSlice(float from, float to, PercentSlice endSlice) {
        this.from = from;
        this.to = to;
        targetFrom = endSlice.getFrom();
        targetTo = endSlice.getTo();

        sweep = endSlice.getSweep();
        label = endSlice.getLabel();
        votes = endSlice.getVotes();
        percent = endSlice.getPercent();
    }

    PercentSlice(float percent, String label, int votes) {
        this.percent = percent;

        // Converts percent to degrees, so 25 gives a sweep of 90.
        sweep = 360 * percent / 100.0f;
        this.label = label;
        this.votes = votes;
    }

    public PercentSlice(float percent, int votes) {
        this(percent, null, votes);
    }

    void setRange(float from, float to) {
        this.from = from;
        this.to = to;
    }

    boolean hasVotes() {
        return votes != 0;
    }

    boolean isAtTarget() {
        return from == targetFrom && to == targetTo;
    }

    void animate() {
        from = stepToward(from, targetFrom, step);
        to = stepToward(to, targetTo, step);

        // Sweep follows the moving edges, so formatPercent shows the value growing mid-animation.
        sweep = to - from;
    }

    //todo should be in a localization string?
    String formatPercent() {
        // Converts degrees back to percent with one decimal, so a sweep of 90 gives 25.0%.
        return String.format("%.1f", (sweep / 360f) * 100) + "%";
    }

    public int getVotes() {
        return votes;
    }

    public String getLabel() {
        return label;
    }

    public float getSweep() {
        return sweep;
    }

    public float getFrom() {
        return from;
    }

    public float getTo() {
        return to;
    }

    /**
     * Moves f one step toward target and snaps to target once within a step. From 0 toward 12 with
     * step 5 it returns 5, then 12.
     */
    private float stepToward(float f, float target, int step) {
        if (f < target) {
            f += step;
        } else if (f > target) {
            f -= step;
        }

        if (Math.abs(target - f) < step) {
            return target;
        } else {
            return f;
        }
    }

    public float getPercent() {
        return percent;
    }
}
