/*
 * Serializes custom journals into one JSON export string. The string holds a metadata object, each
 * journal as a Gson JSON string, and any saved dictionaries the journals' items reference.
 * addCustomJournal is the entry point: it opens the default Realm into the realm field and uses
 * every CustomJournal when given null. The helpers read from that field and close it before
 * returning.
 */
package utilities.io;

import com.google.gson.Gson;

import database.CustomJournal;
import database.SavedDictionary;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class ExportFormConfig {
	private final Gson gson = new Gson();
	private static final int EXPORT_VERSION = 1;
	/**
	 * Collects referenced DictionaryID values without duplicates. It is never cleared, so a second
	 * export on the same object still includes ids from the first.
	 */
	private final ArrayList<String> lists = new ArrayList<>();
	private Realm realm;
	private JSONObject addMetadata() {
		try {
			JSONObject metadata = new JSONObject();
			metadata.put("isMetadata", true);
			metadata.put("id", UUID.randomUUID().toString());
			metadata.put("date", Calendar.getInstance().getTime());
			metadata.put("version", EXPORT_VERSION);
			return metadata;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private JSONArray addSavedLists(ArrayList<String> ids) {
		try {
			JSONArray savedArray = new JSONArray();
			for(int i = 0; i < ids.size(); i++) {
				SavedDictionary dictionary = realm.where(SavedDictionary.class)
						.equalTo("id", ids.get(i))
						.findFirst();
				if (dictionary != null) {
					// A detached copy, so Gson serializes plain field values rather than the
					// managed Realm object.
					SavedDictionary dictionaryCopy = realm.copyFromRealm(dictionary);
					savedArray.put(new JSONObject(gson.toJson(dictionaryCopy)));
				}
			}
			return savedArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private String getComponentsFromJournalType(RealmResults<CustomJournal> journals) {
		try {
			JSONArray journalArray = new JSONArray();
			for(CustomJournal journal: journals) {
				JSONObject journalJSON = new JSONObject(journal.getJson());
				String formGson = gson.toJson(realm.copyFromRealm(journal));
				// A journal without an Items array throws here, and the whole export then returns
				// null.
				JSONArray items = journalJSON.getJSONArray("Items");
				for(int i = 0; i < items.length(); i++) {
					if(items.getJSONObject(i).has("DictionaryID")) {
						String id = items.getJSONObject(i).getString("DictionaryID");
						if (!lists.contains(id)) {
							lists.add(id);
						}
					}
				}
				// Each journal is stored as a string element inside the array, not as a nested
				// object, so a reader must parse each element again.
				journalArray.put(formGson);
			}
			JSONObject exportJSON = new JSONObject();
			exportJSON.put("Metadata", addMetadata());
			exportJSON.put("Journal", journalArray);
			// The Dictionaries key is left out when no item references a dictionary.
			if(!lists.isEmpty()) {
				exportJSON.put("Dictionaries", addSavedLists(lists));
			}
			realm.close();
			return exportJSON.toString();
		} catch (Exception e) {
			e.printStackTrace();
			if(!realm.isClosed()) {
				realm.close();
			}
		}
		return null;
	}
	String addCustomJournal(RealmResults<CustomJournal> journals) {
		try {
			realm = Realm.getDefaultInstance();
			if(journals == null) {
				journals = realm.where(CustomJournal.class).findAll();
			}
			return getComponentsFromJournalType(journals);
		} catch (Exception e) {
			e.printStackTrace();
			if(!realm.isClosed()) {
				realm.close();
			}
		}
		return null;
	}
}
