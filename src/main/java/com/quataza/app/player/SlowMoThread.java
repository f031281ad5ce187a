package com.quataza.app.player;

public class SlowMoThread {

    boolean sleepOn =true;


    public SlowMoThread() {

    }



    /**
     * Waits on the calling thread until the time passed or overrideWait is called. nanoSeconds
     * must be 0 to 999999, or Object.wait throws.
     */
    public void waitForTime(long millis ,int nanoSeconds) throws InterruptedException  {


        try {


            synchronized (this) {
                wait(millis, nanoSeconds);
            }

        } catch (InterruptedException e) {
            throw  e;
        } finally {
            sleepOn =true;
        }


    }


    public void overrideWait() {

        synchronized (this) {
            notifyAll();
        }
        sleepOn = false;

    }
}
