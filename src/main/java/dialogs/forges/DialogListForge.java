/*
 * Builds or edits a named word list. The user types words into a RecyclerView-backed list,
 * reorders them by dragging, removes them by swiping and can sort them, then saves the title and
 * words as a SavedDictionary in the default Realm. listItems holds the ordered words: setupLayout
 * fills it from the stored JSON when editing, AdapterList displays it, and addList or editList
 * serializes it in its current order as a JSON array string. setDataEditor, and loadList for
 * editing, must be called before the view is created. The finish action validates the title,
 * writes storage and then notifies the DataEditor.
 */
package dialogs.forges;

import adapters.AdapterList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import database.SavedDictionary;

import dialogs.FullScreenDialog;

import interfaces.dialog_interfaces.DataEditor;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;

import utilities.misc.AdPresenter;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogListForge extends FullScreenDialog implements View.OnClickListener {
    /**
     * Given to the adapter and changed directly by the touch callback and by sorting; its order at
     * save time is the order that is stored.
     */
    private final ArrayList<String> listItems = new ArrayList<>();
    private AdapterList adapter;
    private RecyclerView recyclerList;
    private SavedDictionary list = null;
    private DataEditor dataEditor;
    private String selectedList;
    private boolean isEdited = false;
    private boolean editStored;
    /**
     * Direction of the next alphabetical sort; false means ascending.
     */
    private boolean isReverseSort = false;
    private View view;

    /**
     * Adds the text from the new-word field unless CommonMethods.validateText rejects it with null
     * or it is already listed. The duplicate test uses String equality, so "Cat" and "cat" can
     * both be added.
     */
    private void addItem() {
        try {
            EditText newWord = view.findViewById(R.id.new_word);
            String nWordString = CommonMethods.validateText(getNonNullActivity(), newWord);

            boolean exists = listItems.contains(nWordString);
            if (nWordString == null || exists) {
                if (exists) {
                    newWord.setError(getNonNullActivity().getString(R.string.word_added_already));
                }
            } else {
                newWord.setError(null);
                adapter.addToList(nWordString);
                recyclerList.scrollToPosition(0);

                // Clears the field for the next word; the error was already cleared above, so no
                // stale warning remains.
                newWord.setText(null);

                // Shows the list once it holds at least one word.
                if (listItems.size() > 0) {
                    view.findViewById(R.id.added_words_list).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes listItems in their current order, after any drag or sort, then creates a
     * SavedDictionary under a random UUID primary key holding the title and the JSON array string.
     * On failure the transaction is cancelled and the Realm closed.
     */
    private void addList(String title) {
        Realm realm = Realm.getDefaultInstance();
        try {
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < listItems.size(); i++) {
                jArray.put(listItems.get(i));
            }

            realm.beginTransaction();

            // New list object and add it to realm
            SavedDictionary savedDictionary = realm.createObject(SavedDictionary.class, UUID.randomUUID().toString());
            savedDictionary.setTitle(title);
            savedDictionary.setDictionary(jArray.toString());

            realm.commitTransaction();
            // Closed before analytics and the snackbar, so a later exception reaches the catch
            // with nothing left to cancel or close.
            realm.close();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "list", "List added");

            Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_added, getString(R.string.object_list)), Snackbar.LENGTH_SHORT);
            AdPresenter.Companion.setAdClosedNotifyListener(getNonNullActivity(), snackbar);
            AdPresenter.Companion.loadInterstitialAd(getNonNullActivity());
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Finds the stored list by selectedList, the title passed to loadList, and overwrites both its
     * title and its words. editStored is reset first and becomes true only after the commit, for
     * onOptionsItemSelected to check.
     */
    private void editList(String title) {
        editStored = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < listItems.size(); i++) {
                jArray.put(listItems.get(i));
            }

            realm.beginTransaction();

            // If no stored list has that title, findFirst returns null, the next call throws, and
            // the catch cancels the transaction with editStored still false.
            SavedDictionary savedDictionary = realm.where(SavedDictionary.class).equalTo("title", selectedList).findFirst();
            savedDictionary.setTitle(title);
            savedDictionary.setDictionary(jArray.toString());

            realm.commitTransaction();
            editStored = true;
            realm.close();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "list", "List edited");
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * In edit mode, prefills the title and appends each word of the stored JSON array to listItems
     * before setupList builds the adapter. If parsing fails partway, the words read so far stay
     * and the error is only logged. The keyboard opens only for a new list.
     */
    private void setupLayout() {
        view.findViewById(R.id.add_word_button).setOnClickListener(this);
        EditText dictionaryTitle = view.findViewById(R.id.dictionary_title);
        if (isEdited) {
            dictionaryTitle.setText(list.getTitle());
            try {
                JSONArray jsonArrayTags = new JSONArray(list.getDictionary());
                for (int j = 0; j < jsonArrayTags.length(); j++) {
                    String parsedWord = jsonArrayTags.getString(j);
                    listItems.add(parsedWord);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dictionaryTitle.requestFocus();
        if (!isEdited) {
            showKeyboard(getNonNullActivity());
        }
    }

    private void setupList() {
        adapter = new AdapterList(getNonNullActivity(), listItems);
        recyclerList = view.findViewById(R.id.added_words_list);
        recyclerList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getNonNullActivity());
        recyclerList.setLayoutManager(layoutManager);

        // Dragging up or down reorders words; swiping toward the start edge deletes one.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // onMove runs for each row the dragged item passes, so swapping the two positions
                // moves it one step at a time. Example: dragging item 0 to position 2 swaps 0 with
                // 1, then 1 with 2.
                Collections.swap(listItems, viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                adapter.notifyItemMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                // Removed from listItems directly; the adapter is told which row went so it can
                // update that row alone.
                listItems.remove(position);
                adapter.notifyItemRemoved(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback); // Create ItemTouchHelper and pass it the ItemTouchHelper.Callback object
        itemTouchHelper.attachToRecyclerView(recyclerList);
    }

    private void showWarning(String warning, TextInputLayout field) {
        field.setError(warning);
    }

    /**
     * Returns the trimmed title, or null after putting an error on the field. When editing, an
     * unchanged title skips the stored-title lookup, so a list is not flagged as its own
     * duplicate. For a new list, any stored list with that title is a clash.
     */
    private String validateText(TextInputLayout catInputLayout) {
        String output = null;

        if (catInputLayout.getEditText() != null) {
            String enteredText = catInputLayout.getEditText().getText().toString();
            boolean empty = enteredText.length() == 0;
            String trimmedText = enteredText.trim();
            boolean onlySpaces = trimmedText.length() == 0;
            Realm realm = Realm.getDefaultInstance();

            boolean exists = false;
            try {
                if (list != null) {
                    if (!trimmedText.equals(list.getTitle())) {
                        exists = realm.where(SavedDictionary.class).equalTo("title", trimmedText).findFirst() != null;
                    }
                } else {
                    exists = realm.where(SavedDictionary.class).equalTo("title", trimmedText).findFirst() != null;
                }

                realm.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (!realm.isClosed()) {
                    realm.close();
                }
            }

            // Empty and spaces-only input both show the required-field message, ahead of the
            // duplicate check.
            if (!empty & onlySpaces) {
                showWarning(getNonNullActivity().getResources().getString(R.string.req_field), catInputLayout);
            } else if (empty) {
                showWarning(getNonNullActivity().getResources().getString(R.string.req_field), catInputLayout);
            } else if (exists) {
                showWarning(getNonNullActivity().getString(R.string.dict_exists), catInputLayout);
            } else {
                output = trimmedText;
            }
        }
        return output;
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_finish_sort;
    }

    @Override
    public int getTitleID() {
        int output;
        if (isEdited)
            output = R.string.edit;
        else
            output = R.string.new_dictionary_title;

        return output;
    }

    /**
     * Switches to edit mode: list supplies the title and words to prefill, and selectedList is the
     * title used to find the stored record on save. Call it before the view is created, since
     * setupLayout reads list.
     */
    public void loadList(SavedDictionary list, String selectedList) {
        isEdited = true;
        this.list = list;
        this.selectedList = selectedList;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_word_button) {
            addItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a DataEditor, or when recreated from saved state where the caller-set fields are
        // not kept, the dialog closes at once.
        if (dataEditor == null || savedInstanceState != null) {
            finish();
            return null;
        }

        view = inflater.inflate(R.layout.dialog_list_forge, container, false);

        setupLayout();
        setupList();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An invalid title leaves the dialog open with the error shown.
        if (id == R.id.action_finish) {
            String title = validateText(view.findViewById(R.id.dict_input_layout));
            if (title != null) {
                if (isEdited) {
                    editList(title);
                    // Storage is written before the callback. A failed write is only logged, and
                    // the callback fires only when the edit was stored.
                    if (editStored) {
                        dataEditor.dataEdited(title);
                    }
                } else {
                    addList(title);
                    dataEditor.dataAdded(title);
                }

                finish();
            }
            return true;
        } else if (id == R.id.action_sort_abc) {
            // Sorts in natural String order, so uppercase sorts before lowercase: "Zeta" comes
            // before "apple". The flag flips after each sort, so the first press sorts A to Z, the
            // next Z to A, and so on.
            Collections.sort(listItems);
            if (isReverseSort) {
                Collections.reverse(listItems);
            }
            adapter.notifyDataSetChanged();
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                    getResources().getString(R.string.list_sorted), Snackbar.LENGTH_SHORT));
            isReverseSort = !isReverseSort;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setDataEditor(DataEditor dataEditor) {
        this.dataEditor = dataEditor;
    }
}
