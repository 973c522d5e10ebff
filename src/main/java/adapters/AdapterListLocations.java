package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dialogs.editors.DialogLocationEditor;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

/**
 * Lists saved location names for DialogLocationEditor. titles is in the same order as the
 * editor's locations, so a row position indexes both.
 */
public class AdapterListLocations extends RecyclerView.Adapter<AdapterListLocations.ListItem> {

    static class ListItem extends RecyclerView.ViewHolder {
        final TextView item;
        final View edit;

        ListItem(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.lbl_list_text);
            edit = itemView.findViewById(R.id.edit_item);
        }
    }

    private final ArrayList<String> titles;
    private final DialogLocationEditor editor;
    private final LayoutInflater inflater;

    public AdapterListLocations(Activity context, ArrayList<String> titles, DialogLocationEditor editor) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.editor = editor;
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public void onBindViewHolder(final ListItem holder, int position) {
        holder.item.setText(titles.get(position));

        // Positions are read at click time, so rows shifted by removals act on the right location.
        holder.itemView.setOnClickListener(view -> editor.itemClicked(holder.getBindingAdapterPosition()));

        // The editor's popup edits or deletes selLocation, so it is set before the menu opens.
        holder.edit.setOnClickListener(view -> {
            editor.selLocation = editor.locations.get(holder.getBindingAdapterPosition());
            editor.showMenu(view);
        });
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Rows look tappable only when the editor is opened to pick a location.
        if (editor.isSelectScreen) {
            view = inflater.inflate(R.layout.list_item_edit_selectable, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_edit, parent, false);
        }

        return new ListItem(view);
    }
}
