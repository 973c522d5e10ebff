/*
 * Shows a list of strings as RecyclerView rows, each with a popup menu that edits, deletes or
 * duplicates the entry through the DialogDataEditor given at construction. The adapter changes the
 * shared list in place and notifies RecyclerView before it calls back into the dialog. Duplicating
 * also writes a renamed copy of the matching SavedDictionary record to the default Realm. When
 * clickable is true, tapping a row passes its text to the dialog's itemSelected. isDuplicate picks
 * which popup menu is built each time a row binds.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import database.SavedDictionary;

import dialogs.editors.DialogDataEditor;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.io.ImportFormConfig;

public class AdapterDataEditor extends RecyclerView.Adapter<AdapterDataEditor.ListItem> {

    /**
     * Row holder: edit is the view whose tap opens the popup, and edit2 is the view the popup is
     * anchored to.
     */
    static class ListItem extends RecyclerView.ViewHolder {
        final TextView item;
        final View edit2;
        final View edit;

        ListItem(View itemView) {
            super(itemView);
            item = itemView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_text);
            edit = itemView.findViewById(journald.com.techproductstrategy.www.R.id.edit_item);
            edit2 = itemView.findViewById(R.id.iv_edit);
        }
    }

    private final ArrayList<String> list;
    private final Activity context;
    private final RecyclerView recyclerView;
    private final DialogDataEditor dataEditor;
    private final LayoutInflater inflater;
    private final boolean clickable;
    /**
     * Read on every bind in bindMoreOptions, so set it before rows bind: true inflates the
     * duplicate-options menu, false the plain edit-options menu.
     */
    public boolean isDuplicate = false;

    public AdapterDataEditor(Activity context, DialogDataEditor dataEditor, RecyclerView recyclerView, ArrayList<String> list, boolean clickable) {
        this.inflater =  LayoutInflater.from(context);
        this.context = context;
        this.dataEditor = dataEditor;
        this.recyclerView = recyclerView;
        this.list = list;
        this.clickable = clickable;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(final ListItem holder, int position) {
        holder.item.setText(list.get(position));
        bindMoreOptions(holder);
    }

    /**
     * A new PopupMenu is built on every bind, so a recycled holder's menu always matches the
     * current isDuplicate. Positions come from getBindingAdapterPosition at click time, not at
     * bind time, so rows inserted or removed since binding do not shift the action onto the wrong
     * entry.
     */
    private void bindMoreOptions(final ListItem holder) {
        PopupMenu popup = new PopupMenu(context, holder.edit2);
        if (isDuplicate) {
            popup.getMenuInflater().inflate(R.menu.popup_menu_edit_duplicate_opts, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.popup_menu_edit_opts, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.po_action_edit) {
                edit(holder.getBindingAdapterPosition());
                return true;
            } else  if (itemId == R.id.po_action_delete) {
                delete(holder.getBindingAdapterPosition());
                return true;
            } else  if (itemId == R.id.po_action_duplicate) {
                duplicate(holder.getBindingAdapterPosition());
                return true;
            }

            return false;
        });

        holder.edit.setOnClickListener(view -> popup.show());
    }

    private void edit(final int position) {
        dataEditor.editData(list.get(position));
    }

    /**
     * The entry is removed from the shared list before notifyItemRemoved, so the adapter count
     * already matches when RecyclerView asks. The old position and title then go to
     * dataEditor.deleteData.
     */
    public void delete(final int position) {
        String title = list.get(position);
        list.remove(position);
        notifyItemRemoved(position);
        dataEditor.deleteData(position, title);
    }

    /**
     * Example: duplicating the entry at position 2 stores a copy named by ImportFormConfig.rename
     * and inserts that name at position 3. notifyItemRangeChanged then rebinds from position 2
     * onward so the shifted rows refresh.
     */
    public void duplicate(final int position) {
        String title = list.get(position);

        Realm realm = Realm.getDefaultInstance();
        String newName = ImportFormConfig.rename(realm, title, false);

        // copyFromRealm returns an unmanaged copy, so giving it a fresh random UUID and the new
        // title leaves the original record untouched. copyToRealm then stores it as a separate
        // object inside the transaction, and the Realm instance is closed once the commit is done.
        realm.beginTransaction();
        SavedDictionary savedDict = realm.copyFromRealm(realm.where(SavedDictionary.class)
                .equalTo("title", title)
                .findFirst());
        savedDict.setId(UUID.randomUUID().toString());
        savedDict.setTitle(newName);
        realm.copyToRealm(savedDict);
        realm.commitTransaction();
        realm.close();

        list.add(position + 1, newName);
        notifyItemInserted(position + 1);
        notifyItemRangeChanged(position, list.size());

        dataEditor.duplicateData();
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (clickable) {
            view = inflater.inflate(R.layout.list_item_edit_selectable, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_edit, parent, false);
        }

        if (clickable) {
            // The position is looked up when the click happens, because this listener is attached
            // once per created view and the view is later rebound to other rows.
            view.setOnClickListener(view1 -> {
                int itemPosition = recyclerView.getChildAdapterPosition(view1);

                // Tell the data editor a choice has been selected
                dataEditor.itemSelected(list.get(itemPosition));
            });
        }

        return new ListItem(view);
    }
}
