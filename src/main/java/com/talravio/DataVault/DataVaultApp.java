/*
 * Application object that owns the single idle-timeout thread and the lock settings shared by the
 * app's activities. onCreate starts the thread with a three-minute period. After that the other
 * methods forward to it: touch passes the current activity, suspend and resume also track whether
 * the app is in the background, and setTimeout, setLockAction and the enable/disable pair change
 * the thread's settings.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;

public class DataVaultApp extends MultiDexApplication {

    private int _lockTime;
    private IdleTimeoutThread _idleTimeoutThread;
    private long _pauseTime;
    private boolean _disabled = false;
    private boolean _isAppInBackground = false;
    public int theme = -1;

    /**
     * _disabled mirrors the flag given to the thread so isDisabledTimeout can answer without
     * asking the thread. Like every method that uses the thread, this needs onCreate to have run.
     */
    void disableTimeout() {
        _disabled = true;
        _idleTimeoutThread.setDisabled(true);
    }

    void enableTimeout() {
        _disabled = false;
        _idleTimeoutThread.setDisabled(false);
    }

    public int getLockTime() {
        return _lockTime;
    }

    public long getPauseTime() {
        return _pauseTime;
    }

    boolean isAppInBackground() {
        return _isAppInBackground;
    }

    boolean isDisabledTimeout() {
        return _disabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _lockTime = 3000;                               // Default lock time is 3 seconds
        _idleTimeoutThread = new IdleTimeoutThread(180000L);    // Default timeout is 3 minutes
        _idleTimeoutThread.start();
    }

    void resume() {
        _idleTimeoutThread.resumeThread();
        _isAppInBackground = false;
    }

    public void setLockAction(boolean isMinimize) {
        _idleTimeoutThread.setAction(isMinimize);
    }

    public void setLockTime(int lockTime) {
        _lockTime = lockTime;
    }

    public void setPauseTime(long pauseTime) {
        _pauseTime = pauseTime;
    }

    /**
     * Converts minutes to milliseconds, so 3 gives 180000, the same as the default set in
     * onCreate.
     */
    void setTimeout(int timeoutMinutes) {
        _idleTimeoutThread.setPeriod(timeoutMinutes * 60 * 1000);
    }

    /**
     * The background flag is set only after the thread has been told to suspend. resume reverses
     * both steps.
     */
    void suspend() {
        _idleTimeoutThread.suspendThread();
        _isAppInBackground = true;
    }

    public void touch(Activity activity) {
        _idleTimeoutThread.touch(activity);
    }
}
