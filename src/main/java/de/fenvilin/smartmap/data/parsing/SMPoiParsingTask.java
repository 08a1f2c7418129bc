package de.fenvilin.smartmap.data.parsing;

import android.os.AsyncTask;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.loading.SMLoadingProcessObserver;
import de.fenvilin.smartmap.model.SMPoi;

import java.io.File;
import java.util.List;

/**
 * Parses POI data on a background thread and hands the list to the observer on the UI thread. Each
 * constructor sets either bytes or a file, and the other stays null.
 */
public abstract class SMPoiParsingTask extends AsyncTask<Void, Integer, List<? extends SMPoi>> {

    private byte[] mData = null;

    private File mDataFile = null;

    private SMLoadingProcessObserver mObserver = null;

    private SMAnnotationLayer mLayer;

    /**
     * SMPoiParsingTask Constructor
     * 
     * @param dataFile
     *            The data in form of a File to be parsed
     * @param observer
     *            The SMLoadingProcessObserver.
     * @param layer
     */
    public SMPoiParsingTask(File dataFile, SMLoadingProcessObserver observer,
            SMAnnotationLayer layer) {
        mLayer = layer;
        mObserver = observer;
        mData = null;
        mDataFile = dataFile;
    }


    /**
     * SMPoiParsingTask Constructor
     * 
     * @param byteData
     *            The data in form of a byte-array to be parsed
     * @param observer
     *            The SMLoadingProcessObserver.
     * @param layer
     */
    public SMPoiParsingTask(byte[] byteData, SMLoadingProcessObserver observer,
            SMAnnotationLayer layer) {
        mLayer = layer;
        mObserver = observer;
        mData = byteData;
        mDataFile  = null;
    }

    @Override
    protected List<? extends SMPoi> doInBackground(Void... params) {
        // Returns null here; subclasses override this with the actual parsing.
        return null;
    }


    @Override
    protected void onPostExecute(List<? extends SMPoi> poiList) {
        // Runs on the UI thread; the observer is optional and receives the list unchanged,
        // including null from a failed parse.
        if (mObserver != null) mObserver.poiLoadingFinished(poiList);
    }


    protected byte[] getData() {
        return mData;
    }
    
    protected File getDataFile() {
        return mDataFile;
    }

    protected SMAnnotationLayer getLayer() {
        return mLayer;
    }

    protected void setLayer(SMAnnotationLayer layer) {
        this.mLayer = layer;
    }
}
