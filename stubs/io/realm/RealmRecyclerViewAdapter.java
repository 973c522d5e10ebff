// Stand-in for Realm's io.realm.RealmRecyclerViewAdapter (realm-android-adapters, old API; Realm is not served here and its native core runs on Android devices only).
package io.realm;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over Realm results or a list. With autoUpdate it redraws after each
 * commit that reaches its results while attached to a RecyclerView.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected final LayoutInflater inflater;
    private final boolean autoUpdate;
    private OrderedRealmCollection<T> data;
    private boolean attached;
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(Context context, OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listen(false);
        attached = false;
    }

    @Override
    public int getItemCount() {
        return data != null && data.isValid() ? data.size() : 0;
    }

    /** The item at index, or null without usable data. */
    public T getItem(int index) {
        return data != null && data.isValid() ? data.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return data;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        listen(false);
        this.data = data;
        listen(true);
        notifyDataSetChanged();
    }

    private void listen(boolean start) {
        if (autoUpdate && attached && data instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) data;
            if (start) {
                results.addChangeListener(listener);
            } else {
                results.removeChangeListener(listener);
            }
        }
    }
}
