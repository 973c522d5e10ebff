/*
 * Lists the DataField entries of the form being built in ActivityFormBuilder, showing each one's
 * title, description and an icon. The icon is found by matching the entry's field value against
 * the names in R.array.fields and taking the drawable at the same index in R.array.field_icons, so
 * the two arrays must stay in the same order. Each row's popup menu opens DialogFieldEditor as a
 * fragment, deletes the entry with an undo Snackbar, or duplicates it. All changes go straight
 * into the shared list, followed by the matching notify call.
 */
package adapters;

import activities.ActivityFormBuilder;
import activities.utilities.form_builder.FormBuilderLoader;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import data.DataField;

import dialogs.misc.form_builder.fields.DialogFieldEditor;

import java.util.ArrayList;
import java.util.Arrays;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class AdapterFields extends RecyclerView.Adapter<AdapterFields.FieldItem> {

    static class FieldItem extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView desc;
        final ImageView icon;
        final View edit;
        final View edit2;

        FieldItem(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.field_title);
            desc = itemView.findViewById(R.id.field_desc);
            icon = itemView.findViewById(R.id.optional_icon);
            edit = itemView.findViewById(R.id.ll_field_options);
            edit2 = itemView.findViewById(R.id.iv_edit);
        }
    }

    private final ArrayList<DataField> list;
    /**
     * Field names from R.array.fields; an entry's index here is the index of its icon in
     * fieldImageIds.
     */
    private final ArrayList<String> fieldTitles = new ArrayList<>();
    private final ActivityFormBuilder context;
    private final LayoutInflater inflater;
    /**
     * Drawable ids copied from R.array.field_icons at construction; an entry with no resource
     * yields 0.
     */
    private final int[] fieldImageIds;

    public AdapterFields(ActivityFormBuilder context, ArrayList<DataField> list) {
        this.inflater =  LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        // The ids are copied into a plain int array first so the TypedArray can be recycled right
        // after reading, as the framework requires.
        TypedArray fieldImages = context.getResources().obtainTypedArray(R.array.field_icons);
        this.fieldImageIds = new int[fieldImages.length()];
        for (int i = 0; i < fieldImageIds.length; i++) {
            fieldImageIds[i] = fieldImages.getResourceId(i, 0);
        }
        fieldImages.recycle();
        fieldTitles.addAll(Arrays.asList(context.getResources().getStringArray(R.array.fields)));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(final FieldItem holder, int position) {
        final String fieldTitle = list.get(position).title;
        holder.title.setText(fieldTitle);
        holder.desc.setText(list.get(position).desc);

        // See if the field choice can be matched to one of the field titles
        int index = fieldTitles.indexOf(list.get(position).field);

        // indexOf returns -1 when the field value is not among the known names, and only a match
        // sets an icon.
        if (index >= 0) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, fieldImageIds[index]));
        }

        bindMoreOptions(holder);
    }

    /**
     * The same menu is always inflated and rebuilt on every bind. Positions are read at click time
     * so earlier deletes or duplicates do not point an action at the wrong row.
     */
    private void bindMoreOptions(final FieldItem holder) {
        PopupMenu popup = new PopupMenu(context, holder.edit2);
        popup.getMenuInflater().inflate(R.menu.popup_menu_edit_duplicate_opts, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.po_action_edit) {
                edit(holder.getBindingAdapterPosition());
                return true;
            } else if (itemId == R.id.po_action_delete) {
                delete(holder.getBindingAdapterPosition());
                return true;
            } else if (itemId == R.id.po_action_duplicate) {
                duplicate(holder.getBindingAdapterPosition());
                return true;
            }

            return false;
        });

        holder.edit.setOnClickListener(view -> popup.show());
    }

    /**
     * The editor is added as a fragment over android.R.id.content and pushed on the back stack
     * under the "edit" string, so Back removes it. It receives the row position and the DataField
     * together with the resolved icon.
     */
    private void edit(final int position) {
        FragmentManager vm = context.getSupportFragmentManager();
        DialogFieldEditor fieldEditor = new DialogFieldEditor();
        fieldEditor.setFormBuilderActivity(context);

        // If the field is in the list of supported fields set its Drawable
        // Otherwise, set it to null
        int index = fieldTitles.indexOf(list.get(position).field);
        // Stays null when the field value has no match, and the editor receives that null.
        Drawable fieldIcon = null;

        if (index >= 0) {
            fieldIcon = ContextCompat.getDrawable(context, fieldImageIds[index]);
        }

        fieldEditor.setDrawable(fieldIcon);
        fieldEditor.loadData(position, list.get(position));

        FragmentTransaction ft = vm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(android.R.id.content, fieldEditor)
                .addToBackStack(context.getResources().getString(R.string.edit)).commit();
    }

    /**
     * Example: deleting the entry at position 3 removes it at once. Tapping the Snackbar action
     * puts the same DataField back at index 3, with FormBuilderLoader's animateAdd set to true
     * around the insert and reset to false afterwards.
     */
    public void delete(final int position) {
        final DataField field = list.get(position);

        list.remove(position);
        notifyItemRemoved(position);

        // The undo listener captures the position and the removed DataField as they were at delete
        // time.
        View.OnClickListener listener = view -> {
            FormBuilderLoader.INSTANCE.setAnimateAdd(true);
            list.add(position, field);
            notifyItemInserted(position);
            FormBuilderLoader.INSTANCE.setAnimateAdd(false);
        };

        CommonMethods.applyFontToSnackbarAddAction(context, Snackbar.make(context.findViewById(R.id.snackbar_view),
                context.getString(R.string.notify_deleted, context.getString(R.string.object_field)), Snackbar.LENGTH_LONG), listener, true);
    }

    /**
     * Example: duplicating position 1 places the DataField held there at positions 1 and 2, then
     * shows a short Snackbar.
     */
    public void duplicate(final int position) {
        DataField field = list.get(position);
        list.add(position + 1, field);
        notifyItemInserted(position + 1);
        CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(R.id.snackbar_view), context.getString(R.string.notify_duplicated,
                context.getString(R.string.object_field)), Snackbar.LENGTH_SHORT));
    }

    @Override
    public FieldItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_form_field, parent, false);
        return new FieldItem(view);
    }
}
