/*
 * Adapts a list of LocalizedEnum values for a Spinner, showing each value by the text it gives for
 * this adapter's context. Both the closed view and the drop-down rows come from one shared binder;
 * they differ only in layout, and only the closed view also sets a leading icon. Row ids are the
 * list positions.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarinia.reign.enums.LocalizedEnum;

import java.util.List;

/**
 * Spinner choices shown by their localized names. The closed spinner shows the icon, when one is
 * given, before the name.
 */
public class HistorySpinnerAdapter<T extends LocalizedEnum> extends BaseAdapter {

    /**
     * Passed to each item's toString so the label is resolved in this context.
     */
    private final Context mContext;
    private final List<T> mItems;
    /**
     * A drawable resource id, or null for no icon.
     */
    private final Integer mIcon;

    public HistorySpinnerAdapter(Context context, List<T> items, Integer icon) {
        mContext = context;
        mItems = items;
        mIcon = icon;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no id of their own, so the position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
        // Null becomes 0, which means no drawable. Setting it on every call also overwrites
        // whatever icon a reused view carried.
        view.setCompoundDrawablesWithIntrinsicBounds(mIcon != null ? mIcon : 0, 0, 0, 0);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private TextView bindView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is, so only its text is replaced here. The cast relies
        // on each given layout's root being a TextView, as the two platform spinner layouts are.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        view.setText(getItem(position).toString(mContext));
        return view;
    }
}
