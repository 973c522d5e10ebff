package utilities.io

import activities.abstracts.AbstractActivity
import adapters.realm_adapters.AdapterEntries
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import database.CustomJournal
import database.LogEntry
import fragments.FragmentEntryList
import interfaces.listeners.OnCompleteListener
import io.realm.Realm
import io.realm.RealmResults
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import mirovan.tpsllc.peiggs.mirovan.R
import org.json.JSONArray
import org.json.JSONException
import utilities.app.BaseApp
import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods.applyFontToSnackbar
import utilities.misc.CommonMethods.createDirectory
import utilities.misc.CommonMethods.getCacheDir
import utilities.misc.CommonMethods.getDataDir
import utilities.misc.CommonMethods.getFirstPhotoDir

/**
 * This class contains the code to allow for
 * exporting/importing, restoring db, and backups.
 */
class GoogleDriveRESTApi {
    /**
     * Assigned only in handleAccount. createFile, restore and the backup helpers throw
     * UninitializedPropertyAccessException if called before a sign-in has succeeded.
     */
    private lateinit var driveServiceHelper: DriveServiceHelper
    private var activity: FragmentActivity? = null
    var onCompleteListener: OnCompleteListener? = null
    private var driveCode = 0

    /**
     * Request a file to be opened using the Storage Access Framework.
     */
    fun importFile(activity: FragmentActivity, mimeType: String) {
        /*
          When invoked, startActivityForResult() is run as subactivity and
          returns the result to this activity via onActivityResult() method.
         */
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mimeType
        //special type
        if (mimeType == "application/*" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val mimeTypes = arrayOf("application/zip", "application/realm")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        activity.startActivityForResult(intent, REQUEST_CODE_READ_FILE)
    }

    /**
     * Start the Intent.ACTION_CREATE_DOCUMENT to allow for potential result.
     * This only works for devices KITKAT or higher.
     * @param activity - the current Activity
     */
    fun saveFile(activity: FragmentActivity, mode: Int) {
        // ACTION_CREATE_DOCUMENT exists only from KITKAT. Older devices get the sas_error snackbar
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale)
            val currentDate = dateFormat.format(Calendar.getInstance().time)
            val timeFormat = SimpleDateFormat("k:mm", AbstractActivity.locale)
            // "k" is the 1–24 hour field, so five past midnight formats as "24:05". Outside kiosk
            // mode the time and device name stay empty and the non-kiosk string resources are
            // used.
            var modifiedDate = if (BaseApp.isKiosk) timeFormat.format(Calendar.getInstance().time) else ""
            val mimeType: String
            val filename: String
            // Kiosk file names carry the device_name preference, falling back to Build.MODEL when
            // it is unset.
            val device = if (BaseApp.isKiosk) PreferenceManager.getDefaultSharedPreferences(activity).getString("device_name", Build.MODEL).toString() else ""
            when (mode) {
                FragmentEntryList.EXPORT_BACKUP_CODE -> { //database backup
                    mimeType = "application/realm"
                    filename = activity.getString(R.string.backup_title) + " [" + currentDate + "]"
                }
                FragmentEntryList.EXPORT_ENTRY_CODE -> { //entries as JSON
                    filename = if (BaseApp.isKiosk) {
                        activity.getString(R.string.file_json_date_time, device, "$currentDate - $modifiedDate")
                    } else {
                        activity.getString(R.string.file_json_date, currentDate)
                    }
                    mimeType = "application/json"
                }
                FragmentEntryList.EXPORT_FORM_CODE -> { //forms as JSON
                    filename = activity.getString(R.string.file_form_json_date, currentDate)
                    mimeType = "application/json"
                }
                FragmentEntryList.DRIVE_EXPORT_TXT_CODE -> { //entries as text
                    filename = if (BaseApp.isKiosk) {
                        activity.getString(R.string.file_txt_date_time, device, "$currentDate - $modifiedDate")
                    } else {
                        activity.getString(R.string.file_txt_date, currentDate)
                    }
                    mimeType = "text/plain"
                }
                FragmentEntryList.DRIVE_EXPORT_CSV_CODE -> { //entries as CSV
                    filename = if (BaseApp.isKiosk) {
                        activity.getString(R.string.file_csv_date_time, device, "$currentDate - $modifiedDate")
                    } else {
                        activity.getString(R.string.file_csv_date, currentDate)
                    }
                    mimeType = "text/csv"
                }
                FragmentEntryList.EXPORT_ATTACHMENT_CODE -> { //attachments as zip
                    filename = activity.getString(R.string.attachments_zip, currentDate)
                    mimeType = "application/zip"
                }
                else -> {
                    // An unknown mode still launches the create-document intent, with an empty
                    // title and empty MIME type.
                    filename = ""
                    mimeType = ""
                }
            }
            val file = Intent(Intent.ACTION_CREATE_DOCUMENT)
            file.addCategory(Intent.CATEGORY_OPENABLE)
            file.type = mimeType
            file.putExtra(Intent.EXTRA_TITLE, filename)
            activity.startActivityForResult(file, REQUEST_CODE_WRITE_FILE)
        } else {
            val context = activity
            applyFontToSnackbar(context, Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.sas_error), Snackbar.LENGTH_LONG))
        }
    }

    /**
     * Creates a file on Drive with the given text content.
     */
    fun createFile(context: Context, title: String, content: String?, mimeType: String) {
        // A null content is uploaded as an empty file. Failures only show a toast.
        driveServiceHelper.createFile(ByteArrayContent.fromString(mimeType, content ?: ""), title, mimeType)
                .addOnFailureListener { ex: Exception? ->
                    Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show()
                    ex?.printStackTrace()
                }
    }

    /**
     * Write the file using an output stream.
     *
     * @param uri The location
     */
    @Throws(FileNotFoundException::class)
    fun writeFile(activity: FragmentActivity, uri: Uri, driveCode: Int, entries: RealmResults<LogEntry>?,
                  forms: RealmResults<CustomJournal>?, csvOptions: BooleanArray) {
        val output: OutputStream? = activity.contentResolver.openOutputStream(uri)
        var zipFile: File? = null
        var imported: String = activity.resources.getString(R.string.object_entries)
        //start building the output file
        var jsonString = ""
        // EXPORT_BACKUP_CODE and EXPORT_ATTACHMENT_CODE produce a file rather than a string and are
        // handled after this block. An unrecognised code leaves jsonString empty, so an empty
        // document is written.
        when (driveCode) {
            FragmentEntryList.EXPORT_BACKUP_CODE, FragmentEntryList.EXPORT_ATTACHMENT_CODE -> {
            }
            FragmentEntryList.EXPORT_ENTRY_CODE -> {
                //use the JSON exporter class
                jsonString = ExportImportUtils.convertEntriesToJSON(activity, Realm.getDefaultInstance(), entries)
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported entries")
            }
            FragmentEntryList.EXPORT_FORM_CODE -> {
                //use the JSON exporter class
                jsonString = ExportFormConfig().addCustomJournal(forms)
                imported = activity.resources.getString(R.string.object_forms)
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported forms")
            }
            FragmentEntryList.DRIVE_EXPORT_TXT_CODE -> {
                //use the txt exporter class
                jsonString = ExportReadable.getEntriesText(activity, entries)
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported txt")
            }
            FragmentEntryList.DRIVE_EXPORT_CSV_CODE -> {
                //use the spreadsheet exporter class
                jsonString = ExportSpreadsheet.getCSVText(activity, entries, csvOptions)
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported csv")
            }
        }
        if (driveCode == FragmentEntryList.EXPORT_BACKUP_CODE || driveCode == FragmentEntryList.EXPORT_ATTACHMENT_CODE) {
            //save a fresh copy of the realm file
            if (driveCode == FragmentEntryList.EXPORT_BACKUP_CODE) {
                imported = activity.resources.getString(R.string.backup_title)
                zipFile = BackupRestoreUtils.saveBackupFile(activity, Realm.getDefaultInstance())
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported database")
            } else {
                try {
                    imported = activity.resources.getString(R.string.backup_title)
                    zipFile = ExportImportZip().exportAttachments(activity)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                AnalyticsTracker.sendStat(activity.application, "import_export", "Exported entry attachments")
            }
        }
        try {
            // For EXPORT_ATTACHMENT_CODE, zipFile stays null if exportAttachments threw. The !! then
            // throws, and the catch below shows failed_to_export. A null output stream ends up
            // there the same way.
            if (driveCode == FragmentEntryList.EXPORT_BACKUP_CODE || driveCode == FragmentEntryList.EXPORT_ATTACHMENT_CODE) {
                //pass the bytes of the file to the output stream
                copyFile(FileInputStream(zipFile!!), output!!)
            } else {
                //pass the bytes to the output stream
                output?.write(jsonString.toByteArray())
            }
            output?.flush()
            output?.close()
            //Update user with snackbar
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_exported, imported), Snackbar.LENGTH_SHORT).also {
                AdPresenter.setAdClosedNotifyListener(activity, it)
            }
            AdPresenter.loadInterstitialAd(activity)
        } catch (ex: Exception) {
            runCatching { output?.close() }
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.failed_to_export), Snackbar.LENGTH_SHORT).also {
                applyFontToSnackbar(activity, it)
            }
            ex.printStackTrace()
        }
    }

    /**
     * Handle the read file which is sent back to this activity from an import (read file) intent.
     * This will determine the contents of the file and then apply the contents where needed.
     *
     * @param intent - intent returned including the file uri
     */
    fun readFile(intent: Intent, activity: FragmentActivity, logEntryAdapter: AdapterEntries, logEntriesFragment: FragmentEntryList, mode: Int) {
        // A picker result without a URI, for example when the user cancels, is ignored.
        if (intent.data == null) {
            return
        }
        openFileFromFilePicker(activity, intent.data!!, logEntryAdapter, logEntriesFragment, mode)
    }
    /**
     * Opens a file from its uri returned from the Storage Access Framework file picker
     * initiated by [importFile]. This
     * contains the functionality of import.
     *
     * @param uri The location
     */
    private fun openFileFromFilePicker(activity: FragmentActivity, uri: Uri, logEntryAdapter: AdapterEntries,
                                       logEntriesFragment: FragmentEntryList, mode: Int) {
        DriveServiceHelper.openFileUsingStorageAccessFramework(activity.contentResolver, uri, mode).addOnSuccessListener { data ->
            var importMessage = ""
            val imported = data.second
            val filePath = data.first
            // Only content URIs are asked for a MIME type; any other scheme yields an empty
            // extension.
            val extension = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                val recorderMimeType: String? = activity.contentResolver.getType(uri)
                MimeTypeMap.getSingleton().getExtensionFromMimeType(recorderMimeType)
            } else {
                ""
            }
            if (imported != null) {
                // Empty file content does nothing and shows no message. Null content shows
                // import_fail.
                if (imported.isNotEmpty()) {
                    var success = true
                    var fromRealm = false
                    when (mode) {
                        FragmentEntryList.IMPORT_ENTRY_CODE -> try { //entries as JSON
                            val data1 = JSONArray(imported)
                            //import the entries
                            success = ExportImportUtils.convertJSONToEntries(activity, data1, Realm.getDefaultInstance(), logEntryAdapter, logEntriesFragment)
                            importMessage = activity.resources.getString(R.string.object_entries)
                            AnalyticsTracker.sendStat(activity.application, "import_export", "Imported entries")
                        } catch (ex: JSONException) {
                            Snackbar.make(activity.findViewById(android.R.id.content), R.string.failed_to_read, Snackbar.LENGTH_LONG).also {
                                AdPresenter.setAdClosedNotifyListener(activity, it)
                            }
                            success = false
                            importMessage = ""
                        }
                        FragmentEntryList.IMPORT_FORM_CODE -> { //forms as JSON
                            //true for wipe before import
                            ImportFormConfig(imported, activity, true, null, false)
                            success = true
                            importMessage = activity.resources.getString(R.string.object_forms)
                            AnalyticsTracker.sendStat(activity.application, "import_export", "Imported forms")
                        }
                        FragmentEntryList.IMPORT_LIST_CODE -> { //text list
                            //make title from the file name
                            var imported1 = filePath
                            // Strips the extension only when the dot is not the first character.
                            // For example, "groceries.txt" becomes "groceries", while ".hidden" is
                            // kept as is. filePath must be non-null in this mode or the !! throws.
                            if (imported1!!.lastIndexOf('.') > 0) imported1 = imported1.substring(0, imported1.lastIndexOf('.'))
                            ExportImportUtils.convertTextToList(activity, imported, imported1)
                            success = true
                            importMessage = activity.resources.getString(R.string.object_list)
                            AnalyticsTracker.sendStat(activity.application, "import_export", "Imported list")
                        }
                        // The extension comes from the content URI's MIME type. Non-content URIs,
                        // or types with no known extension, fall through to the realm branch.
                        FragmentEntryList.IMPORT_ATTACHMENT_CODE -> if (extension == "zip") { //attachments zip or realm database
                            createDirectory(activity)
                            val inputStream = activity.contentResolver.openInputStream(uri)
                            ExportImportZip().unpackZip(activity, inputStream, getFirstPhotoDir(activity))
                            success = true
                            importMessage = activity.resources.getString(R.string.object_forms)
                        } else {
                            //realm needs file to be stored locally
                            val source = activity.contentResolver.openInputStream(uri)
                            createDirectory(activity)
                            // Realm restores from a local file, so the picked document is first
                            // copied into the data folder that restoreBackup reads. Any older copy
                            // is deleted first.
                            val tempFile = File(getDataDir(activity, true), activity.resources.getString(R.string.temp_db_file))
                            tempFile.delete()
                            val destination = FileOutputStream(tempFile)
                            try {
                                if (source != null) copyFile(source, destination)
                            } catch (ex: IOException) {
                                // A partial copy is not restored.
                                ex.printStackTrace()
                                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.import_fail), Snackbar.LENGTH_LONG).also {
                                    applyFontToSnackbar(activity, it)
                                }
                                return@addOnSuccessListener
                            }
                            restoreBackup(activity)
                            success = true
                            importMessage = activity.resources.getString(R.string.object_forms)
                            fromRealm = true
                        }
                    }
                    //update the user about operation
                    if (importMessage != activity.resources.getString(R.string.object_forms) && success) {
                        Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_imported, importMessage), Snackbar.LENGTH_SHORT).also {
                            AdPresenter.setAdClosedNotifyListener(activity, it)
                        }
                    }
                    // No interstitial is loaded after a database restore.
                    if (!fromRealm) {
                        AdPresenter.loadInterstitialAd(activity)
                    }
                }
            } else {
                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.import_fail), Snackbar.LENGTH_LONG).also {
                    applyFontToSnackbar(activity, it)
                }
            }
        }.addOnFailureListener { ex: Exception ->
            ex.printStackTrace()
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.import_fail), Snackbar.LENGTH_LONG).also {
                applyFontToSnackbar(activity, it)
            }
        }
    }

    /**
     * Make sure the user is signed in.
     *
     * @param activity      - the running Activity
     * @param isSilentSignIn    - whether to silently sign in or explicitly sign in
     */
    fun signIn(activity: FragmentActivity, isSilentSignIn: Boolean, driveCode: Int): Boolean {
        this.activity = activity
        this.driveCode = driveCode
        // ready means "a sign-in still has to be started". It turns false once a stored account
        // was handled. The return value is its inverse: true if the account was already usable,
        // false if a sign-in flow was launched.
        var ready = true
        //Check to see if the user is signed in
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            ready = !handleAccount(activity, account)
        }
        if (ready) {
            if (isSilentSignIn) silentSignIn(activity) else requestSignIn(activity)
        }
        return !ready
    }

    /**
     * Never launches an interactive sign-in, because there is no activity to host it. Failure is
     * reported only through onCompleteListener.onFailed().
     */
    fun signInFromService(context: Context, onCompleteListener: OnCompleteListener, driveCode: Int) {
        this.driveCode = driveCode
        this.onCompleteListener = onCompleteListener
        var ready = true
        //Check to see if the user is signed in
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account != null) {
            ready = !handleAccount(context, account)
        }
        if (ready) {
            silentSignIn(context)
        }
    }

    /**
     * Try to silently (no dialog if possible) sign in the user
     *
     * @param context - the calling context
     */
    private fun silentSignIn(context: Context) {
        val mGoogleSignInClient = GoogleSignIn.getClient(context,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"), Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestEmail()
                        .build())
        try {
            // A successful task with a null result calls nothing. Neither onCompleted nor onFailed
            // fires in that case.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener { it ->
                if (it.isSuccessful) {
                    it.result?.let { result ->
                        handleAccount(context, result)
                    }
                }
            }.addOnFailureListener {
                //update the user
                onCompleteListener?.onFailed()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            //update the user
            onCompleteListener?.onFailed()
        }
    }

    /**
     * Requests sign in to a user's google account
     */
    private fun requestSignIn(activity: FragmentActivity) {
        // Use GoogleSignInOptions to sign in
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"), Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso
        val client = GoogleSignIn.getClient(activity, signInOptions)

        // The result of the sign-in Intent is handled in onActivityResult
        activity.startActivityForResult(client.signInIntent, REQUEST_CODE_SIGN_IN)
    }

    /**
     * Calls the method to handle results from google signed-in activity.
     *
     * @param activity     - the calling activity
     * @param result - the signed-in user information
     */
    fun handleSignInResult(activity: FragmentActivity, result: Intent, driveCode: Int) {
        this.driveCode = driveCode
        // driveCode is stored before the asynchronous result arrives, because handleAccount reads
        // the field.
        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener { googleAccount: GoogleSignInAccount -> handleAccount(activity, googleAccount) }.addOnFailureListener { ex: Exception? ->
            ex?.printStackTrace()
            //we're not connected to drive for some reason
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.not_connected, Snackbar.LENGTH_LONG).also {
                applyFontToSnackbar(activity, it)
            }
        }
    }

    /**
     * Builds a drive service instance and sets up drive service helper.
     *
     * @param context       - the running Context
     * @param googleAccount - signed in google drive accounts
     */
    private fun handleAccount(context: Context, googleAccount: GoogleSignInAccount): Boolean {
        // Use the authenticated account to sign in to the Drive service.
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf("https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.appdata"))
        credential.selectedAccount = googleAccount.account
        val googleDriveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential)
                .setRootUrl(LocalServer.url(Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build()

        // The DriveServiceHelper encapsulates all REST API and SAF functionality.
        driveServiceHelper = DriveServiceHelper(googleDriveService)
        // Uses the driveCode field, not a parameter, so every entry point must set driveCode
        // before handleAccount runs. This includes the asynchronous sign-in callbacks.
        onConnected(context, driveCode)
        // Always returns true, whether or not onConnected handled the code. signIn relies on this
        // to mean "already connected".
        return true
    }

    /**
     * Method to allow for completion of sign in
     */
    private fun onConnected(context: Context, driveCode: Int): Int {
        when (driveCode) {
            // 0 only reports completion. DRIVE_EXPORT_CODE uploads a fresh backup and reports
            // completion before the upload finishes. DRIVE_IMPORT_CODE restores only if an activity
            // is held. Any other code is returned without notifying the listener.
            0 -> onCompleteListener?.onCompleted()
            FragmentEntryList.DRIVE_EXPORT_CODE -> {
                //start the process of saving to mirror
                createBackup(context)
                onCompleteListener?.onCompleted()
            }
            // signInFromService does not set activity, so a DRIVE_IMPORT_CODE reached from there
            // restores only if an earlier signIn left an activity behind. The listener is not
            // called on this path.
            FragmentEntryList.DRIVE_IMPORT_CODE -> //we are connected then we will restore the data to mirror device
                activity?.let { restore(it) }
            else -> return driveCode
        }
        return 0
    }

    /**
     * Method to restore from Google Drive
     */
    fun restore(activity: FragmentActivity) {
        //Notify the user
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.restoring, Snackbar.LENGTH_SHORT).also {
            applyFontToSnackbar(activity, it)
        }

        //accessed to mirror/restore the data
        driveServiceHelper.queryBackup(activity.getString(R.string.stored_db_file)).addOnSuccessListener { fileList: FileList ->
            if (fileList.files.size == 0) {
                Snackbar.make(activity.findViewById(android.R.id.content), R.string.backup_not_found, Snackbar.LENGTH_LONG).also {
                    applyFontToSnackbar(activity, it)
                }
            } else {
                //traverse the returned list of files and find the single instance
                for (file in fileList.files) {
                    // Only the first file whose name matches exactly is restored. If the list is
                    // non-empty but no name matches, nothing happens and no message is shown.
                    if (file.name == activity.getString(R.string.stored_db_file)) {
                        driveServiceHelper.readFile(activity, file.id)
                        break
                    }
                }
            }
        }
                .addOnFailureListener { _: Exception? ->
                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.not_connected, Snackbar.LENGTH_LONG).also {
                        applyFontToSnackbar(activity, it)
                    }
                }
    }

    /**
     * Method to create and then write the backup file
     */
    private fun createBackup(context: Context) {
        //the folder and the file
        val realmFile = BackupRestoreUtils.saveBackupFile(context, Realm.getDefaultInstance())

        //Notify the user
        activity?.also { thisActivity ->
            Snackbar.make(thisActivity.findViewById(android.R.id.content), thisActivity.getString(R.string.notify_saved, thisActivity.getString(R.string.backup_title)), Snackbar.LENGTH_SHORT).also {
                AdPresenter.setAdClosedNotifyListener(context, it)
            }
            AdPresenter.loadInterstitialAd(thisActivity)
            AnalyticsTracker.sendStat(thisActivity.application, "import_export", "Backup saved")
        }
        //write file to Drive
        driveServiceHelper.createBackupFile(realmFile, context.getString(R.string.stored_db_file))
                .addOnSuccessListener { fileId: String ->
                    //delete older backups
                    deleteOldBackups(context, fileId)
                }
                .addOnFailureListener { ex: Exception? ->
                    activity?.also { act ->
                        applyFontToSnackbar(act, Snackbar.make(act.findViewById(android.R.id.content), act.getString(R.string.backup_failed), Snackbar.LENGTH_LONG))
                        AdPresenter.setAdClosedNotifyListener(context, Snackbar.make(act.findViewById(android.R.id.content), act.getString(R.string.backup_failed), Snackbar.LENGTH_LONG))
                    }
                    //sign out of drive
                    val client = GoogleSignIn.getClient(context, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"), Scope("https://www.googleapis.com/auth/drive.appdata")).build())
                    // Signing out clears the last signed-in account, so the next signIn does not
                    // reuse it and goes through sign-in again.
                    client.signOut()
                    ex?.printStackTrace()
                }
    }

    /**
     * Method here to delete old backups.
     * Keeps the first two files of the query and the file just written; the rest are deleted.
     *
     * @param context - the activity context to use the resources
     * @param fileId  - the id of the backup just written
     */
    private fun deleteOldBackups(context: Context, fileId: String) {
        //query the files again
        driveServiceHelper.queryBackup(context.getString(R.string.stored_db_file))
                .addOnSuccessListener { fileList: FileList ->
                    //iterate over the list and remove the older files
                    var count = 0
                    // Count goes up before the check, so the first two files the query returns are
                    // always kept, and so is the file just written (matched by id). Every other
                    // file with the backup name is deleted. Which two are kept depends on the
                    // order queryBackup returns them in.
                    for (file in fileList.files) {
                        count++
                        if (file.id == fileId || count < 3) continue
                        driveServiceHelper.deleteFile(file.id)
                    }
                }
    }

    companion object {
        /**
         * These request codes let onActivityResult tell sign-in, open and create-document results
         * apart.
         */
        const val REQUEST_CODE_SIGN_IN = 101
        const val REQUEST_CODE_READ_FILE = 102
        const val REQUEST_CODE_WRITE_FILE = 103

        /**
         * Restore the .realm file
         *
         * @param activity - the running activity
         */
        fun restoreBackup(activity: FragmentActivity) {
            //first take a copy then perform the realm file copy
            val context = activity
            createDirectory(context)
            val destinationPath = getDataDir(context, true)
            val backupName = activity.resources.getString(R.string.temp_db_file)
            //first take a backup of the current realm
            val realm = Realm.getDefaultInstance()
            BackupRestoreUtils.backup(activity, realm, true)
            if (!realm.isClosed) realm.close()

            //notify user
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.restoring, Snackbar.LENGTH_SHORT).also {
                applyFontToSnackbar(activity, it)
            }
            //send analytics event
            AnalyticsTracker.sendStat(activity.application, "import_export", "Backup restored")
            // A fresh default instance is opened because the one above was closed.
            val utils = BackupRestoreUtils(activity, Realm.getDefaultInstance())
            utils.copyBundledRealmFile("$destinationPath/$backupName",
                    activity.resources.getString(R.string.realm_file),
                    false, null)
        }

        /**
         * Accepts an input stream and extracts bytes to the output stream.
         * Both streams are closed afterwards.
         *
         * @param inputStream  Get bytes
         * @param outputStream Write bytes
         */
        fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
            try {
                // Copies in 1024-byte chunks until read returns -1 at end of stream, then closes
                // the output before the input. A failed copy throws to the caller's own catch.
                val buffer = ByteArray(1024)
                var read: Int
                while (inputStream.read(buffer).also { read = it } > 0) {
                    outputStream.write(buffer, 0, read)
                }
                outputStream.close()
                inputStream.close()
            } finally {
                runCatching { outputStream.close() }
                runCatching { inputStream.close() }
            }
        }
    }
}
