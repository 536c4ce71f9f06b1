/*
 * Fetches url[0] into bookings.json in external storage on a background thread through
 * DownloadFileFromURL.download, then calls MPUser.parseFile on the main thread. parseFile runs
 * whether the download returned true or false.
 */
package com.solvalia.solvalia.api;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * Downloads the bookings to bookings.json in external storage, then has MPUser parse them.
 */
class DownloadFileBookingFromURL extends AsyncTask<String, Void, Boolean> {
    public MPUser obj;

    public DownloadFileBookingFromURL(MPUser user) {
        this.obj = user;
    }

    @Override
    protected Boolean doInBackground(String... url) {
        return DownloadFileFromURL.download(url[0], new File(Environment.getExternalStorageDirectory(), "bookings.json"));
    }

    @Override
    protected void onPostExecute(Boolean done) {
        obj.parseFile();
    }
}
