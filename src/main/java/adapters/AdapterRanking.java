/*
 * Shows the list strings in order, each with a 1-based rank label formatted in
 * AbstractActivity.locale and placed into R.string.rank_item. The rank comes only from the row
 * position.
 */
package adapters;

import activities.abstracts.AbstractActivity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

public class AdapterRanking extends RecyclerView.Adapter<AdapterRanking.ListItem> {

    static class ListItem extends RecyclerView.ViewHolder {
        final TextView item;
        final TextView rank;

        ListItem(View itemView) {
            super(itemView);
            item = itemView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_text);
            rank = itemView.findViewById(R.id.lbl_rank);
        }
    }

    /**
     * Public so callers can reorder it. Ranks follow position, so after a reorder the rows must be
     * rebound to refresh their labels.
     */
    public final ArrayList<String> list;
    private final Activity context;
    private final LayoutInflater inflater;

    public AdapterRanking(Activity context, ArrayList<String> list) {
        this.inflater =  LayoutInflater.from(context);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(final ListItem holder, int position) {
        holder.item.setText(list.get(position));
        // Example: position 0 shows rank "1", and position 999 shows "1,000" in a locale that
        // groups digits with commas.
        NumberFormat nf = NumberFormat.getInstance(AbstractActivity.locale);
        String rank = nf.format(position + 1);
        holder.rank.setText(context.getString(R.string.rank_item, rank));
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_rank, parent, false);
        return new ListItem(view);
    }
}
