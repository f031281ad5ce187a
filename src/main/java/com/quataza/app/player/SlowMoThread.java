package com.quataza.app.player;

public class SlowMoThread {

    private Thread thread;
    boolean sleepOn =true;


    public SlowMoThread() {

        thread = new Thread();

    }



    /**
     * Sleeps the calling thread. nanoSeconds must be 0 to 999999, or Thread.sleep throws.
     */
    public void waitForTime(long millis ,int nanoSeconds) throws InterruptedException  {


        try {


            Thread.sleep(millis, nanoSeconds);

        } catch (InterruptedException e) {
            throw  e;
        } finally {
            sleepOn =true;
        }


    }


    public void overrideWait() {

        thread.interrupt();
        sleepOn = false;

    }
}
