package com.bralerex.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bralerex.common.CallBack;

/**
 * This is the base fragment, the twin of CusAppCompatActivity. It gives no-op CallBack and click
 * defaults and holds one lazily created progress dialog.
 */
public class CusFragment extends Fragment implements CallBack {

    private ProgressDialog progressDialog;

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... objects) {

    }

    @Override
    public void end(Object[] objects) {

    }

    public void onClick(View v) {

    }

    protected void showProgressDialog(int ridmsg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(true);
        }
        progressDialog.setMessage(getString(ridmsg));
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
