/*
 * Reads a server reply to a user application. It treats the exact text "APPLICATION ACCEPTED" as
 * success, and otherwise parses the body as a JSON array of field/error objects into a map. The
 * constructor does all the work, and the two getters only report its results.
 */
package com.calrevex.app.network;

import android.util.JsonReader;
import android.util.JsonToken;

import com.calrevex.app.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class UserApplicationResponseHandler {
    private static final String APPLICATION_ACCEPTED = "APPLICATION ACCEPTED";

    private boolean isSuccessfull = false;
    /**
     * Stays null when the application is accepted or when the JSON cannot be read. It is an empty
     * map when the body is not a JSON array.
     */
    private HashMap<String, String> blamed = null;

    public UserApplicationResponseHandler(ByteArrayInputStream byteArrayInputStream) {
        // For a ByteArrayInputStream, available() is the number of bytes not yet read, so the
        // buffer takes the whole remaining reply.
        int size = byteArrayInputStream.available();
        byte[] buffer = new byte[size];
        byteArrayInputStream.read(buffer, 0, size);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        try {
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {

        }
        // Decodes with the platform default charset and compares without trimming, so a trailing
        // newline or space sends the reply down the JSON path.
        String parsedAnswer = new String(outputStream.toByteArray());

        if (parsedAnswer.equals(APPLICATION_ACCEPTED)) {
            this.isSuccessfull = true;
        } else {
            this.blamed = readJsonStream(new ByteArrayInputStream(outputStream.toByteArray()));
        }
    }

    public boolean isApplicationSuccessfull() {
        return this.isSuccessfull;
    }

    public HashMap<String, String> getBlamed() {
        return this.blamed;
    }

    private HashMap<String, String> readJsonStream(ByteArrayInputStream in) {
        if (in == null) {
            isSuccessfull = false;
            return null;
        }
        JsonReader reader = null;
        HashMap<String, String> deserialized = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // If readArray throws on malformed JSON, deserialized stays null and that null is
            // returned.
            deserialized = readArray(reader);
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "Can't create JSON reader for an input stream");
        } catch (IOException e) {
            Log.e(this.getClass().getName(), "IO exception during JSON reader creating");
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(this.getClass().getName(), "Can't close JSON reader");
        }
        return deserialized;
    }

    /**
     * Expects input like [{"field":"email","error":"taken"},{"field":"name"}], which gives
     * {email=taken}. Keys other than field and error are skipped, entries missing either one are
     * dropped, and a repeated field keeps its last error.
     */
    private HashMap<String, String> readArray(JsonReader reader) throws IOException {
        HashMap<String, String> blamed = new HashMap<String, String>();
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                String field = "";
                String error = "";
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("field")) {
                            field = reader.nextString();
                        } else if (name.equals("error")) {
                            error = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    if (reader.peek() == JsonToken.END_OBJECT) {
                        reader.endObject();
                    } else {
                        break;
                    }
                    if (!field.isEmpty() && !error.isEmpty())
                        blamed.put(field, error);
                } else {
                    // A non-object element stops the scan, and the entries collected before it are
                    // still returned.
                    break;
                }
            }
            if (reader.peek() == JsonToken.END_ARRAY) {
                reader.endArray();
            }
        }
        return blamed;
    }
}
