/*
 * Receives the outcome of a remote load as bytes or a file.
 */
package de.fenvilin.smartmap.utils;

import java.io.File;

public interface RemoteDataLoadedCallback {
    void remoteDataLoadCompleted(boolean success, byte[] result);

    void remoteDataLoadCompleted(boolean success, File file);
}
