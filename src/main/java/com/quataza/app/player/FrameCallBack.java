package com.quataza.app.player;

/**
 * Both calls receive the frame's presentation time in microseconds.
 */
public interface  FrameCallBack {
    /*Start Clock for frame*/
    public Long preRender(long presentationTimeUsec);

    /*Stop Clock. Sync*/
    public void postRender(long presentationTimeUsec);
}
