/*
 * Adapts a StationList of station URLs to a list view and shows each URL as the text of one row.
 * Every change made through the adapter writes to the store and then calls notifyDataSetChanged so
 * the view redraws. This holds for direct calls and for edits through an editor from editorAt.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class StationAdapter extends BaseAdapter {
    private static final String TAG = StationAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private int layoutResId;
    private final StationList store;

    public StationAdapter(Context context, int layoutResId, StationList store) {
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.store = store;
    }

    /**
     * Reuses convertView when one is given, so the layout's root must itself be a TextView; if it
     * is not, the cast failure becomes an IllegalStateException. A null item is shown as the text
     * null.
     */
    private View inflateView(int position, View convertView,
                             ViewGroup parent, int resId) {

        View view;

        if (convertView == null) {
            view = inflater.inflate(resId, parent, false);
        } else {
            view = convertView;
        }

        TextView textView;

        try {
            textView = (TextView) view;
        } catch (ClassCastException e) {
            throw new IllegalStateException("Given resource ID is not TextView ID", e);
        }

        textView.setText(String.valueOf(getItemText(position)));
        return view;
    }

    public void removeAt(int index) {
        store.remove(index);
        notifyDataSetChanged();
    }

    public void addItem(String url) {
        store.add(url);
        notifyDataSetChanged();
    }

    public void replaceAll(ArrayList<String> urls) {
        store.replaceAll(urls);
        notifyDataSetChanged();
    }

    interface ItemEditor {
        String getValue();

        void setValue(String value);
    }

    /**
     * The editor holds the index, not the item, so after a removal it reads and writes whatever
     * item then sits at that index.
     */
    public ItemEditor editorAt(final int index) {
        return new ItemEditor() {
            @Override
            public String getValue() {
                return store.get(index);
            }

            @Override
            public void setValue(String value) {
                store.set(index, value);
                notifyDataSetChanged();
            }
        };
    }

    public String getItemText(int position) {
        return store.get(position);
    }

    @Override
    public int getCount() {
        return store.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, convertView, parent, layoutResId);
    }
}
