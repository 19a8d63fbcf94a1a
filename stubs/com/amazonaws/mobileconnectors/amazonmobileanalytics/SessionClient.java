// Stand-in for the AWS Mobile Analytics SDK's SessionClient: follows the app's pause and resume.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {

    private boolean paused;

    public synchronized void pauseSession() {
        paused = true;
    }

    public synchronized void resumeSession() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
