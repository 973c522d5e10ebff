package utilities.io

import activities.utilities.entry.EntryDialogPresenter
import android.net.Uri
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.FirebaseStorage
import dialogs.misc.settings.io.DialogDownloader
import interfaces.listeners.OnCompleteListener
import java.io.File
import java.util.Locale
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

object FirebaseStorageUtils {

    // Public Methods
    /**
     * Calls Firebase API to download a file from Firebase Storage
     *
     * @param context an Activity reference - required for the file dialog
     * @param filePath the name of the file in a String format. Expects JSON format
     * @param onFileDownloaded an OnCompleteListener reference to be notified when download can complete
     */
    fun downloadFormFileFromFirebase(
        context: FragmentActivity,
        filePath: String,
        onFileDownloaded: OnCompleteListener?
    ) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        var finalFile = filePath
        // Names without the extension get one, so "inspection" reads from
        // "public/forms/inspection.json".
        if (!finalFile.endsWith(".json")) {
            finalFile = "$finalFile.json"
        }
        val publicFolder = storageRef.child("public/forms/$finalFile")
        publicFolder.downloadUrl.addOnFailureListener {
            it.printStackTrace()
            onFileDownloaded?.onFailed()
            CommonMethods.applyFontToSnackbar(
                context,
                Snackbar.make(
                    context.findViewById(android.R.id.content),
                    R.string.download_failed,
                    Snackbar.LENGTH_LONG
                )
            )
        }.addOnSuccessListener { uri ->
            val listener = object : OnCompleteListener {
                override fun onCompleted() {
                    // The caller is notified before the confirmation snackbar is shown.
                    onFileDownloaded?.onCompleted()
                    val snackbar = Snackbar.make(
                        context.findViewById(android.R.id.content),
                        context.getString(R.string.notify_imported, context.getString(R.string.form)),
                        Snackbar.LENGTH_SHORT
                    )
                    CommonMethods.applyFontToSnackbar(context, snackbar)
                }

                override fun onFailed() {
                    onFileDownloaded?.onFailed()
                    CommonMethods.applyFontToSnackbar(
                        context,
                        Snackbar.make(
                            context.findViewById(android.R.id.content),
                            R.string.download_failed,
                            Snackbar.LENGTH_LONG
                        )
                    )
                }
            }
            DialogDownloader.downloadFormFromURL(
                context,
                null,
                uri.toString(),
                true,
                true,
                null,
                listener
            )
        }
        // This stat is sent as soon as the lookup starts, before the download succeeds or fails,
        // so it counts attempts, not completed downloads.
        AnalyticsTracker.sendStat(
            context.application,
            "form_downloaded",
            "Downloaded $finalFile"
        )
    }

    /**
     * Gets a random file number from 1000 to 99999
     *
     * @return a random number in String format
     */
    fun getLargeRandomFileNumber(): String {
        // Both ends are inclusive, giving 90000 values, all of four or five digits.
        return (1000..99999).random().toString()
    }

    /**
     * Gets a random file number from 1000 to 9999
     *
     * @return a random number in String format
     */
    fun getRandomFileNumber(): String {
        // Both ends are inclusive, giving 9000 values, always four digits.
        return (1000..9999).random().toString()
    }

    /**
     * Uploads a local file to Firebase Storage
     *
     * @param context an Activity reference - required for the file dialog
     * @param localFile a File instance of the file to upload to Firebase
     * @param folder the folder in Firebase to store the file in a String format
     * @param isSilentUpload if false, a prompt is shown to the user with the name of the uploaded file
     */
    fun uploadFileToFirebase(
        context: FragmentActivity,
        localFile: File,
        folder: String,
        isSilentUpload: Boolean
    ) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val file = Uri.fromFile(File(localFile.absolutePath))
        // The last path segment is the local file name, which becomes the storage name.
        var fileName = file.lastPathSegment.toString()
        val publicFolder = storageRef.child("$folder/$fileName")
        // downloadUrl serves as an existence check. Any failure, not only a missing file, leads to
        // uploading under the local file's own name. Success means the path is taken, so the
        // upload goes to a new random name instead.
        publicFolder.downloadUrl.addOnFailureListener {
            val uploadTask = publicFolder.putFile(file)
            if (!isSilentUpload) {
                // The dialog is shown before the upload finishes.
                showUploadDialog(context, fileName)
            }
            uploadTask.addOnFailureListener {
                CommonMethods.applyFontToSnackbar(
                    context,
                    Snackbar.make(
                        context.findViewById(android.R.id.content),
                        context.resources.getString(R.string.general_error),
                        Snackbar.LENGTH_LONG
                    )
                )
                it.printStackTrace()
            }
        }.addOnSuccessListener {
            // random identifier to avoid overwriting existing files on the server
            fileName = context.getString(R.string.form).lowercase(Locale.ROOT) +
                    "_" + getLargeRandomFileNumber() + ".json"
            // The new name is the lowercased form label, an underscore and a number, for example
            // label_48213.json. Locale.ROOT keeps the lowercasing the same on every device locale.
            val newRefToSave = storageRef.child("$folder/$fileName")
            val uploadTask = newRefToSave.putFile(file)

            // user prompt showing the name of the uploaded file
            if (!isSilentUpload) {
                // The dialog appears as soon as the upload starts, so the user may see a file name
                // and then an error snackbar.
                showUploadDialog(context, fileName)
            }
            uploadTask.addOnFailureListener {
                CommonMethods.applyFontToSnackbar(
                    context,
                    Snackbar.make(
                        context.findViewById(android.R.id.content),
                        context.resources.getString(R.string.general_error),
                        Snackbar.LENGTH_LONG
                    )
                )
            }
        }
    }

    // Private methods
    /**
     * Shows a styled upload dialog
     *
     * @param context an Activity reference used for the dialog
     * @param fileName the name of the file as it was uploaded
     */
    private fun showUploadDialog(context: FragmentActivity, fileName: String) {
        val dialogView = context.layoutInflater.inflate(R.layout.dialog_prompt_upload_result, null)
        val dialog = EntryDialogPresenter.getUploadPromptDialog(context, dialogView, fileName)
        val btnPositive: Button =
            dialogView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
        // The dialog may be null, so the button only dismisses it when one was created.
        btnPositive.setOnClickListener { dialog?.dismiss() }
    }
}
