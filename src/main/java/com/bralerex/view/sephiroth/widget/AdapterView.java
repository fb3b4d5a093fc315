/*
 * Holds the item click listener for a view whose children come from an adapter; subclasses supply
 * getAdapter and setAdapter, and call performItemClick when an item is tapped.
 */
package com.bralerex.view.sephiroth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of a view whose children come from an Adapter, with an item click listener.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Returns false when no listener is set, so the caller knows the click went unhandled.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) return false;
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
