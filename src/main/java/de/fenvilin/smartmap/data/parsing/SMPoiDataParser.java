/*
 * Base for parsers that turn raw POI data for an annotation layer into SMPoi lists. The data
 * arrives either as bytes, decoded to mDataString in the constructor, or as a File that is read on
 * first use. Subclasses call this loadPoiData from their override so that mDataString is filled,
 * and then parse that string. The base loadPoiData itself always returns null.
 */
package de.fenvilin.smartmap.data.parsing;

import android.util.Log;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.model.SMPoi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public abstract class SMPoiDataParser {
    public final static String TAG = "SmartMap::SMPoiDataParser";

    protected File mDataFile;

    protected String mDataString = null;

    protected SMAnnotationLayer mLayer;

    public SMPoiDataParser(File dataFile, SMAnnotationLayer layer) {
        mLayer = layer;
        mDataFile = dataFile;
        mDataString = null;
    }

    public SMPoiDataParser(byte[] byteData, SMAnnotationLayer layer) {
        mLayer = layer;
        // Decoded with the platform default charset; null bytes leave mDataString null.
        if (byteData != null) mDataString = new String(byteData);
        mDataFile = null;
    }

    /**
     * Reads the whole content of the given file into a string.
     *
     * @param dataFile the file to read
     * @return the file content, or null if the file could not be read
     * @throws FileNotFoundException
     */
    protected String loadFromLocalFile(File dataFile) throws FileNotFoundException {
        // Read from the given data file
        FileReader streamReader;
        String result = null;
        try {
            int fileSize = (int) dataFile.length();
            StringBuffer strBuffer = new StringBuffer();

            streamReader = new FileReader(dataFile);

            BufferedReader bufferedReader = new BufferedReader(streamReader);

            char[] buffer = new char[4096];

            int cnt = 0;

            // Reads in chunks of up to 4096 chars until read returns -1; appending only cnt chars
            // keeps leftover chars of a previous chunk out of the result.
            while ((cnt = bufferedReader.read(buffer)) != -1) {
                strBuffer.append(String.valueOf(buffer, 0, cnt));
            }
            result = strBuffer.toString();

            streamReader.close();
            bufferedReader.close();
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so a missing file is also caught
            // here and gives null after logging.
            Log.e(TAG, "Could not read file: " + dataFile.getAbsolutePath(), e);
        }

        return result;
    }

    public ArrayList<? extends SMPoi> loadPoiData() throws FileNotFoundException {
        // The file is read at most once and later calls reuse the cached string; parsers built
        // from bytes never read a file.
        if (mDataString == null && mDataFile != null) mDataString = loadFromLocalFile(mDataFile);

        return null;
    }

}
