// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (WorkoutGraphAdapter).
package io.explod.android.app.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items of type D shown in views of type V. Subclasses create a view for a
 * view type and bind an item to it; views handed back by the list are reused.
 */
public abstract class ViewAdapter<V extends View, D> extends BaseAdapter {

    private final Context mContext;

    private final List<D> mData;

    public ViewAdapter(final Context context, final List<D> data) {
        mContext = context;
        mData = (data != null) ? data : new ArrayList<D>();
    }

    /**
     * Creates an unbound view for viewType.
     */
    public abstract V createView(Context context, ViewGroup parent, int viewType);

    /**
     * Shows data in view, which was created for viewType.
     */
    public abstract void updateView(V view, D data, int viewType);

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public D getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int viewType = getItemViewType(position);
        final V view;
        if (convertView == null) {
            view = createView(mContext, parent, viewType);
        } else {
            view = (V) convertView;
        }
        updateView(view, getItem(position), viewType);
        return view;
    }
}
