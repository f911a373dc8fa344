/*
 * Fetches the user's file listing from the network manager in the constructor and parses the JSON
 * array into File models, which getFiles returns. The same array carries a storage limit entry.
 * readFromJson stores it in the limit field as a side effect and returns null for that element, so
 * it never appears among the files. getLimit reflects the last limit entry read, and stays 0 when
 * the array had none.
 */
package com.calrevex.app.utils.model_managers;

import android.util.JsonReader;
import android.util.JsonToken;

import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.models.File;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileManager {
    //---------------------------------------------------------------
    // region Private Data Section
    //---------------------------------------------------------------

    private ArrayList<File> files;

    /**
     * 0 means no limit entry was read; 1 marks a limit entry whose value was null; otherwise it
     * holds the server value multiplied by 1024.
     */
    private long limit = 0;

    // endregion Private Data Section


    //---------------------------------------------------------------
    // region Basic Methods
    //---------------------------------------------------------------

    public FileManager(){
        ByteArrayInputStream filesInputStream = CalrevexApplication.getNetworkManager().getUserFiles();
        files = readJsonStream(filesInputStream);
    }

    // endregion Basic Methods


    //---------------------------------------------------------------
    // region Private Methods Section
    //---------------------------------------------------------------

    private ArrayList<File> readJsonStream(ByteArrayInputStream streamToParse) {
        ArrayList<File> resultFilesList = new ArrayList<>();
        if (streamToParse == null) return resultFilesList;

        try {
            JsonReader filesReader = new JsonReader(new InputStreamReader(streamToParse, "UTF-8"));
            // Assigned only on success, so any exception, which is logged below, yields an empty
            // list rather than a partial one.
            resultFilesList = readArray(filesReader);
        } catch (Exception ex) {
            Log.unhandledException(Thread.currentThread(), ex);
        }

        return resultFilesList;
    }

    private ArrayList<File> readArray(JsonReader reader) throws Exception {
        ArrayList<File> filesList = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            File currentFile = readFromJson(reader);
            if (currentFile != null) filesList.add(currentFile);
        }

        reader.endArray();
        // The reader is closed here after the array ends, so readJsonStream doesn't close it
        // again; on an exception it stays open.
        reader.close();
        return filesList;
    }

    private File readFromJson(JsonReader reader) throws Exception {
        File jsonFile = null;
        String currentKey;
        String filePath = "null\null";
        long size = 0;
        // Kept when the owner key is missing or its value is JSON null.
        String owner = "current account";
        String preview = "";

        reader.beginObject();

        while (reader.hasNext()) {
            currentKey = "";

            if (reader.peek() != JsonToken.NULL) {
                currentKey = reader.nextName();
            }

            switch (currentKey) {
                case "path":
                    filePath = reader.nextString();
                    break;
                case "size":
                    double fileSize = reader.nextDouble();
                    // Scaled by 1024 and truncated; for example, 1.5 becomes 1536 and 0.0004
                    // becomes 0.
                    size = (long)(fileSize * 1024);
                    break;
                case "owner":
                    if (reader.peek() != JsonToken.NULL) owner = reader.nextString();
                    break;
                case "preview":
                    preview = reader.nextString();
                    break;
                case "limit":
                    if (reader.peek() == JsonToken.NULL) {
                        limit = 1;
                        reader.skipValue();
                    } else limit = reader.nextLong() * 1024;
                    // The object is closed straight after the limit value, so limit must be the
                    // last key of its object for endObject to succeed.
                    reader.endObject();
                    // jsonFile is still null here, which tells readArray not to add this element.
                    return jsonFile;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        jsonFile = new File(filePath, size, owner, preview);
        return jsonFile;
    }

    // endregion Private Methods Section


    //---------------------------------------------------------------
    // region Convenience Methods Section
    //---------------------------------------------------------------

    public ArrayList<File> getFiles() {
        return files;
    }

    public long getLimit() {
        return limit;
    }

    // endregion Convenience Methods Section
}
