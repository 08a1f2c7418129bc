package de.fenvilin.smartmap.utils;

import android.app.Activity;

import de.fenvilin.smartmap.view.adapters.LayerSelectionAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * A single flag, not a count: any activityEnded call clears it, even if another started process
 * has not ended.
 */
public class SMProgressMonitorCallback implements SMLoadingCallback {
    private boolean mIsRunning;
    @Deprecated
    private LayerSelectionAdapter mAdapter;
    private Set<ProgressListener> mListeners;
    @Deprecated
    private Activity mContext;

    public SMProgressMonitorCallback(Activity context) {
        super();
        mIsRunning = false;
        mListeners = new HashSet<>();
        mContext = context;
    }

    /**
     * Extend/change this class to use a ProgressListener instead of the LayerSelectionAdapter.
     * @param adapter the adapter to notify of progress changes
     */
    @Deprecated
    public void setAdapter(LayerSelectionAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Adds a listener that should be notified of progress changes.
     * @param listener the listener to add.
     */
    public void addProgressListener(ProgressListener listener) {
        // Set semantics: adding a listener twice keeps one entry, and notification order is
        // unspecified.
        mListeners.add(listener);
    }

    /**
     * Removes a progress listener.
     * @param listener the listener to remove
     */
    public void removeProgressListener(ProgressListener listener) {
        mListeners.remove(listener);
    }

    public interface ProgressListener {
        void updateProgress();
    }

    @Override
    public void activityStarted() {
        // The flag changes before listeners run, so status() called inside updateProgress returns
        // the new state.
        mIsRunning = true;

        // Listeners run on the caller's thread. Adding or removing a listener from updateProgress
        // makes the HashSet iterator throw ConcurrentModificationException.
        for(ProgressListener listener : mListeners) {
            listener.updateProgress();
        }

        if(mContext != null) {
            // Only the adapter refresh is posted to the UI thread, and only when an activity was
            // given.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void activityEnded() {
        mIsRunning = false;

        for(ProgressListener listener : mListeners) {
            listener.updateProgress();
        }


        if(mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public boolean status() {
        return mIsRunning;
    }

}
