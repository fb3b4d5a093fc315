package com.bralerex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.go.chat.R;

/**
 * Call history. No calls are recorded yet, so the screen only says there are none.
 */
public class CallFragment extends CusFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call, null);
    }
}
