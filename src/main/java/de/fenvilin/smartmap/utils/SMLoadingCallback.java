package de.fenvilin.smartmap.utils;

/**
 * Callback that reports whether a process is running.
 *
 */
public interface SMLoadingCallback {

    /**
     * Report successful completion of a process.
     */
    void activityEnded();

    /**
     * Report successful start of a process.
     */
    void activityStarted();

    /** Check if some process is currently running.
     *
     * @return true, if a process is running, false otherwise.
     */
    boolean status();
}
