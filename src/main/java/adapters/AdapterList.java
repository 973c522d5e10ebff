package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

/**
 * Shows the words of a list being built in DialogListForge. Dragging and swiping are handled by
 * the forge's ItemTouchHelper, so rows take no clicks.
 */
public class AdapterList extends RecyclerView.Adapter<AdapterList.ListItem> {

    static class ListItem extends RecyclerView.ViewHolder {
        final TextView word;

        ListItem(View itemView) {
            super(itemView);
            word = (TextView) itemView;
        }
    }

    /**
     * The forge's own list, so its swaps, removals and sorts show here after a notify.
     */
    private final ArrayList<String> list;
    private final LayoutInflater inflater;

    public AdapterList(Activity context, ArrayList<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * New words go to the top, where the forge scrolls after adding.
     */
    public void addToList(String word) {
        list.add(0, word);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(ListItem holder, int position) {
        holder.word.setText(list.get(position));
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_word, parent, false);
        return new ListItem(view);
    }
}
