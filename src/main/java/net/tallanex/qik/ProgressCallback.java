/*
 * Keeps a step counter and a maximum, and reports both to the subclass on every step.
 */
package net.tallanex.qik;

public abstract class ProgressCallback {
    private int InternalProgress = 0;
    private int InternalMaxProgress = 0;

    protected void setProgress(int progress){
        InternalProgress = progress;
    }

    protected void setMaxProgress(int maxProgress){
        InternalMaxProgress = maxProgress;
    }

    /**
     * Increments before reporting, so a count starting at zero reports 1 on the first call.
     */
    protected void progress(){
        InternalProgress++;
        progressMade(InternalProgress, InternalMaxProgress);
    }

    public abstract void progressMade(int newProgress, int maxProgress);
}
