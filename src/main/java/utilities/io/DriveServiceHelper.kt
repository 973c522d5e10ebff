/*
 * Runs Google Drive REST calls and a storage-access-framework file read off the main thread,
 * returning Play Services `Task`s. Upload, delete and query calls share one single-thread executor
 * created in `init`, so they run one at a time in submission order. Backups go to the hidden
 * `appDataFolder` space, while other uploads go to the Drive root. `readFile` launches
 * `AsyncSaveBackup`, which downloads a Drive file into the local temp database file. On the UI
 * thread it then calls `GoogleDriveRESTApi.restoreBackup`.
 */
package utilities.io

import android.content.ContentResolver
import android.net.Uri
import android.os.AsyncTask
import android.provider.OpenableColumns

import androidx.core.util.Pair
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList

import fragments.FragmentEntryList

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.CommonMethods

class DriveServiceHelper(private val driveService: Drive) {
    /**
     * Assigned only in the trailing `init` block. Every instance method that submits work relies
     * on it.
     */
    private val executor: Executor
    fun createBackupFile(file: File, fileName: String): Task<String> {
        // A null response from `execute()` becomes an `IOException`, which fails the returned
        // Task. Otherwise the Task's result is the new Drive file id.
        return Tasks.call(executor, Callable {
            val content = FileContent("application/realm", file)
            val metadata = com.google.api.services.drive.model.File()
                    .setMimeType("application/realm")
                    .setName(fileName)
                    .setParents(Collections.singletonList("appDataFolder"))
            val googleFile = driveService.files().create(metadata, content).execute()
                    ?: throw IOException()
            googleFile.id
        })
    }

    fun createFile(file: ByteArrayContent, fileName: String, mimeType: String): Task<String> {
        return Tasks.call(executor, Callable<String> {
            // Mutates the caller's `ByteArrayContent`, setting its type to the same MIME type as
            // the metadata.
            file.type = mimeType
            val metadata = com.google.api.services.drive.model.File()
                    .setMimeType(mimeType)
                    .setName(fileName)
                    .setParents(listOf("root"))
            val googleFile = driveService.files().create(metadata, file).execute()
                    ?: throw IOException()
            googleFile.id
        })
    }

    fun deleteFile(fileId: String) {
        // The Task is discarded, so callers get no completion or error signal from this method.
        Tasks.call(executor, Callable<Void> { driveService.files().delete(fileId).execute() })
    }

    fun queryBackup(fileName: String): Task<FileList> {
        // With the escaping in the query string, a file named O'Brien.realm produces the query
        // name = 'O\'Brien.realm'. Only `appDataFolder` is searched.
        return Tasks.call(executor, Callable {
            // Backslashes and quotes are escaped for the Drive query syntax
            driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("name = '${fileName.replace("\\", "\\\\").replace("'", "\\'")}'")
                    .execute()
        })
    }

    fun readFile(context: FragmentActivity, fileId: String?): Pair<String, String>? {
        // Constructing the task starts it, because its `init` calls `execute()`. Only exceptions
        // thrown while starting are caught here. The method returns null whatever happens, so
        // results arrive only through the restore in `onPostExecute`.
        try { AsyncSaveBackup(fileId, driveService, WeakReference(context)) } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * Holds the activity weakly, so a pending download does not keep a finished activity in
     * memory.
     */
    class AsyncSaveBackup(
        private val fileId: String?,
        private val driveService: Drive,
        val context: WeakReference<FragmentActivity>
    ) : AsyncTask<Void?, Void?, Boolean>() {
        init {
            execute()
        }

        /**
         * If the activity is already gone nothing is downloaded, yet the result is still true.
         * `onPostExecute` checks the reference again before restoring.
         */
        override fun doInBackground(vararg voids: Void?): Boolean {
            val activity = context.get()
            if (activity != null) {
                val inputStream = driveService.files()
                    .get(fileId).executeMediaAsInputStream()
                CommonMethods.createDirectory(activity)
                var pathBuilder = CommonMethods.getDataDir(activity, true)
                val tempDbFileName = activity.resources.getString(R.string.temp_db_file)
                val file = File(pathBuilder, tempDbFileName)
                // The old temp file is removed before writing. `pathBuilder` plus "/" plus the
                // name is the same path as `file`.
                file.delete()
                pathBuilder += "/$tempDbFileName"
                inputStream.use {
                    FileOutputStream(pathBuilder).use { fileOutputStream ->
                        val buf = ByteArray(1024)
                        var bytesRead: Int
                        while (inputStream.read(buf).also { bytesRead = it } != -1) {
                            fileOutputStream.write(buf, 0, bytesRead)
                        }
                    }
                }
            }
            return true
        }

        /**
         * Runs on the UI thread after `doInBackground` returns, so the restore starts only once
         * the stream has been fully copied and closed.
         */
        override fun onPostExecute(success: Boolean) {
            if (success) {
                val activity = context.get()
                if (activity != null) {
                    GoogleDriveRESTApi.Companion.restoreBackup(activity)
                }
            }
            super.onPostExecute(success)
        }
    }

    companion object {
        /**
         * Opens the file at the `uri` using the given `contentResolver` and returns its display
         * name together with its text contents, or with a restore marker for mode
         * IMPORT_ATTACHMENT_CODE.
         */
        fun openFileUsingStorageAccessFramework(
            contentResolver: ContentResolver,
            uri: Uri?, mode: Int
        ): Task<Pair<String, String>> {
            // A fresh executor is used for each call and shut down right after the task is
            // submitted. `shutdown` still lets the queued task run to completion.
            val executor = Executors.newSingleThreadExecutor()
            return Tasks.call(executor, Callable<Pair<String, String>> {
                // A null `uri` throws inside the callable, and a null or empty cursor throws
                // `IOException`. In both cases the Task fails rather than the caller.
                var fileName = contentResolver.query(uri!!, null, null, null, null).use {
                    if (it == null || !it.moveToFirst()) throw IOException()
                    val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    it.getString(columnIndex)
                }
                // IMPORT_ATTACHMENT_CODE returns a restore marker instead of the contents, and the
                // stream is never opened.
                if (mode == FragmentEntryList.IMPORT_ATTACHMENT_CODE) {
                    Pair.create(fileName, "back_restore")
                } else {
                    var fileContents = contentResolver.openInputStream(uri)!!.use {
                        BufferedReader(InputStreamReader(it)).use { reader ->
                            val strb = StringBuilder()
                            var line: String?
                            var fileContent = ""
                            // readLine strips line breaks, so each line is appended with "\n".
                            // After 200,000,000 chars the builder is moved into fileContent and
                            // restarted.
                            while (reader.readLine().also { line = it } != null) {
                                // Line endings are normalized, so "a\r\nb" becomes "a\nb\n".
                                if (strb.length < 200000000) strb.append(line).append('\n')
                                else {
                                    fileContent += strb.toString()
                                    strb.clear()
                                    strb.append(line).append('\n')
                                }
                            }
                            fileContent + strb.toString()
                        }
                    }
                    Pair.create(fileName, fileContents)
                }
            }).also { executor.shutdown() }
        }
    }

    init {
        executor = Executors.newSingleThreadExecutor()
    }
}
