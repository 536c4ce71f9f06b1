/*
 * Fetches url[0] into en_autocomplete.json on a background thread, then calls MPTools.parseFile on
 * the main thread whether or not the copy succeeded. The static download helper is shared with
 * DownloadFileBookingFromURL.
 */
package com.solvalia.solvalia.api;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the autocomplete list to en_autocomplete.json in external storage, then has MPTools
 * parse it.
 */
class DownloadFileFromURL extends AsyncTask<String, Void, Boolean> {
    public MPTools obj;

    public DownloadFileFromURL(MPTools tools) {
        this.obj = tools;
    }

    @Override
    protected Boolean doInBackground(String... url) {
        return download(url[0], new File(Environment.getExternalStorageDirectory(), "en_autocomplete.json"));
    }

    @Override
    protected void onPostExecute(Boolean done) {
        obj.parseFile();
    }

    /**
     * Copies the url's content into the file. Returns false, and logs, on any failure.
     */
    static boolean download(String url, File file) {
        try {
            InputStream input = new URL(url).openStream();
            // FileOutputStream replaces any earlier content of the file.
            OutputStream output = new FileOutputStream(file);
            byte[] data = new byte[4096];
            int count;
            // Copies in 4096-byte chunks; read returns -1 at the end of the stream and may fill
            // less than the buffer, which is why only count bytes are written.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            Log.e("Download", "download error " + e.getMessage());
            return false;
        }
    }
}
