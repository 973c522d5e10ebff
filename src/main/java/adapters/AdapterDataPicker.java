/*
 * Lists titles as checkboxes and keeps checkedTitles, the caller's list changed in place, matched
 * to what the user ticks. In single-choice mode, ticking a box clears the list, unticks the box
 * remembered in lastCheckBox and stores the new box there. After a title is added,
 * dialogDataPicker.finishWidget runs if a picker has been assigned. setSingleChoice should be
 * called before rows bind, because binding records lastCheckBox only in that mode.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import dialogs.pickers.DialogDataPicker;

import java.util.ArrayList;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class AdapterDataPicker extends RecyclerView.Adapter<AdapterDataPicker.ListItem> {

    /**
     * Declared as an inner class so it can read the adapter's context for the typeface. The
     * inflated item view must itself be a CheckBox.
     */
    class ListItem extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

            ListItem(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView;
            checkBox.setTypeface(CommonMethods.getTypeface(context, R.attr.typeface_normal));
        }

    }

    private final ArrayList<String> list;
    private final List<String> checkedTitles;
    private final Activity context;
    private final LayoutInflater inflater;
    public DialogDataPicker dialogDataPicker;
    private boolean isSingleChoice = false;
    /**
     * Checkbox ticked most recently, kept so a single-choice tick can untick it; null after an
     * untick.
     */
    private CheckBox lastCheckBox = null;

    public AdapterDataPicker(Activity context, ArrayList<String> list, List<String> checked) {
        this.inflater =  LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        this.checkedTitles = checked;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(final ListItem holder, int position) {
        final String title = list.get(position);

        holder.checkBox.setText(title);

        if (checkedTitles.contains(title)) {
            holder.checkBox.setChecked(true);

            if (isSingleChoice) {
                lastCheckBox = holder.checkBox;
            }
        } else {
            holder.checkBox.setChecked(false);
        }
        // Skips the check animation, so a recycled view does not animate from the previous row's
        // state.
        holder.checkBox.jumpDrawablesToCurrentState();

        holder.checkBox.setOnClickListener(view -> {
            CheckBox checkBox = (CheckBox) view;

            // The listener runs after the CheckBox has toggled itself, so isChecked is the new
            // state. Example in single-choice mode: with "A" ticked, the user ticks "B", so the
            // list is cleared, A's box is unticked and the list becomes [B].
            if (checkBox.isChecked()) {
                if (!checkedTitles.contains(title)) {
                    if (isSingleChoice) {
                        checkedTitles.clear();

                        if (lastCheckBox != null && !lastCheckBox.equals(view)) {
                            lastCheckBox.setChecked(false);
                            lastCheckBox.jumpDrawablesToCurrentState();
                        }
                    }

                    checkedTitles.add(title);
                    lastCheckBox = checkBox;
                    if (dialogDataPicker != null) {
                        dialogDataPicker.finishWidget();
                    }
                }
            } else {
                // Unticking removes the title and forgets the remembered box, so the next
                // single-choice tick has nothing to untick.
                checkedTitles.remove(title);
                lastCheckBox = null;
            }
        });
    }

    @Override
    public ListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_checkbox, parent, false);
        return new ListItem(view);
    }

    public void setSingleChoice(boolean singleChoice) {
        isSingleChoice = singleChoice;
    }
}
