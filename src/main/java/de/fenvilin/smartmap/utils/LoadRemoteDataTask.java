/*
 * Downloads one URL off the UI thread and hands the bytes to a callback. doInBackground opens the
 * connection, reads the whole body into memory, writes it to the given local file path and returns
 * the bytes. onPostExecute then reports success with those bytes, or failure with null when any
 * step returned or threw early.
 */
package de.fenvilin.smartmap.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class LoadRemoteDataTask extends AsyncTask<Void, Integer, byte[]> {
    private static final String TAG = "SMARTMAP:LoadDataTask";

    private URL mRemoteURL;
    private String mlocalFileName;

    private RemoteDataLoadedCallback mRemoteFileLoaderCallback;

    public LoadRemoteDataTask(URL remoteUrl, String absoluteLocalFileName, RemoteDataLoadedCallback remoteFileLoaderCallback) {
        this.mRemoteURL = remoteUrl;
        this.mlocalFileName = absoluteLocalFileName;
        this.mRemoteFileLoaderCallback = remoteFileLoaderCallback;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        try {
            URLConnection ucon = mRemoteURL.openConnection();

            if(ucon == null) {
                return null;
            }

            InputStream is = ucon.getInputStream();

            if(is == null) {
                return null;
            }

            // The full body is held in memory before anything is written, so the local file is
            // only created once the download has finished.
            byte[] bs = IOUtils.toByteArray(is);
            is.close();

            // FileOutputStream truncates an existing file at this path; try-with-resources closes
            // it even when write fails, and that IOException reaches the catch below.
            try (FileOutputStream fos = new FileOutputStream(mlocalFileName)) {
                fos.write(bs);
                fos.flush();
            }

            return bs;

        }
        catch (MalformedURLException e) {
            // Caught before IOException because MalformedURLException is its subclass.
            Log.e(TAG, "Exception when parsing URL for real estates", e);
        }
        catch (IOException e) {
            Log.w(TAG, "Error fetching URL "+mRemoteURL.toString(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        if(result != null) {

            //Successfully write remote data to locale disk so we have a candidate for the RemoteDataLoadedCallback
            mRemoteFileLoaderCallback.remoteDataLoadCompleted(true, result);
        }
        else {
            mRemoteFileLoaderCallback.remoteDataLoadCompleted(false, result);
        }
    }




    public String getLocalFileName() {
        return mlocalFileName;
    }
}
