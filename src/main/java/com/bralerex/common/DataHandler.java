package com.bralerex.common;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a CallBack as an AsyncTask: start on the calling (UI) thread, doWork in the background, and
 * end back on the UI thread with the same array, so values doWork writes into it reach end.
 */
public class DataHandler extends AsyncTask<Object, Void, Object[]> {

    private CallBack callBack;

    public DataHandler(Context context, CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        callBack.start();
    }

    @Override
    protected Object[] doInBackground(Object... params) {
        callBack.doWork(params);
        return params;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        callBack.end(result);
    }
}
