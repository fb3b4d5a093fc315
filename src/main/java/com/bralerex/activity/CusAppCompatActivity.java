package com.bralerex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralerex.common.CallBack;
import com.bralerex.network.ConnectionManager;

/**
 * This is the base activity. It connects on creation, gives no-op CallBack defaults and holds one
 * lazily created progress dialog.
 */
public class CusAppCompatActivity extends AppCompatActivity implements CallBack {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for every subclass before its own setup.
        ConnectionManager.connectIfNotConnected();
    }

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... objects) {

    }

    @Override
    public void end(Object[] objects) {

    }

    protected void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(true);
        }
        progressDialog.setMessage(msg);
        // Calling this again while the dialog is showing only updates the message.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void showProgressDialog(int ridmsg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(true);
        }
        progressDialog.setMessage(getString(ridmsg));
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * cancelOnTouch takes effect only when this call creates the dialog; an existing dialog keeps
     * its first setting.
     */
    protected void showProgressDialog(String msg, boolean cancelOnTouch) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(cancelOnTouch);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void showProgressDialog(int ridmsg, boolean cancelOnTouch) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(cancelOnTouch);
        }
        progressDialog.setMessage(getString(ridmsg));
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void dissmissProgressDialog() {
        // Does nothing if no dialog was ever shown.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
