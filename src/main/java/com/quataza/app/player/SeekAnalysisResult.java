/*
 * Holds a seek index, which may be null, with a reversal flag; only the constructor sets them.
 */
package com.quataza.app.player;

public class SeekAnalysisResult {

    private Long seekIndex;
    private boolean reversalNeeded;


    public SeekAnalysisResult(Long seekIndex, boolean reversalNeeded) {

        this.seekIndex = seekIndex;
        this.reversalNeeded = reversalNeeded;
    }


    public boolean isReversalNeeded() {
        return reversalNeeded;
    }

    public Long getSeekIndex() {
        return seekIndex;
    }
}
