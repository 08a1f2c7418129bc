/*
 * Vertical LinearLayout that renders every item of a TinyListViewAdapter as a child view and
 * reports taps on a row to an AdapterView.OnItemClickListener. The adapter calls onChanged when
 * its data changes, and each call rebuilds all rows from scratch.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import de.fenvilin.smartmap.view.adapters.TinyListViewAdapter;
import de.fenvilin.smartmap.view.listener.TinyListDataChangeListener;

/**
 * Implementation of a simple list view that adds one child view per item
 */
public class TinyListView extends LinearLayout implements TinyListDataChangeListener, View.OnClickListener {
    private LayoutInflater mInflater;
    private TinyListViewAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;

    public TinyListView(Context context) {

        super(context);
        this.setOrientation(VERTICAL);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Registers this view as the adapter's listener before the first build; a null adapter throws
     * here.
     */
    public void setAdapter(TinyListViewAdapter adapter) {
        this.mAdapter = adapter;
        this.mAdapter.setDataChangeListener(this);
        onChanged();
    }

    @Override
    public void onChanged() {
        // Removes every child and builds each row again with no reuse; with no adapter set,
        // nothing changes.
        if (mAdapter != null) {
            this.removeAllViews();
            for (int i = 0; i < mAdapter.getSize(); i++) {
                View itemView = mAdapter.getView(mInflater, i);
                itemView.setOnClickListener(this);
                this.addView(itemView);
            }
        }
    }

    /**
     * Passing null stops click reports.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * The position is the clicked row's index among the children. The parent passed is null and
     * the id is always -1.
     */
    @Override
    public void onClick(View v) {
        if (mItemClickListener!= null) {
            mItemClickListener.onItemClick(null, v, indexOfChild(v), -1);
        }
    }

}
