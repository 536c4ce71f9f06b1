/*
 * Reads a URL's Last-Modified header off the UI thread and passes the epoch-millisecond value to
 * MPTools.compareDate on the UI thread, where 0 means either no header or an error.
 */
package com.solvalia.solvalia.api;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

class RetrieveLastModified extends AsyncTask<String, Void, Long> {
    public MPTools obj;

    public RetrieveLastModified(MPTools tools) {
        this.obj = tools;
    }

    @Override
    protected Long doInBackground(String... url) {

        try {
            // Static switch that affects every HttpURLConnection in the process, not only this
            // one.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =  (HttpURLConnection) new URL(url[0]).openConnection();
            try {
                return con.getLastModified();
            } finally {
                con.disconnect();
            }
        }
        catch (Exception e){
            Log.e("MPTools", "lastModified error " + e.getMessage());
        }
        return 0L;
    }

    @Override
    protected void onPostExecute(Long data) {
        obj.compareDate(data);
    }
}
