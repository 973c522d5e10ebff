package activities.utilities.entry

import activities.ActivityEntry
import activities.ActivityMain

import android.graphics.BitmapFactory
import android.view.View

import com.github.gcacace.signaturepad.views.SignaturePad

import database.LogEntry

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mirovan.tpsllc.peiggs.mirovan.R

import java.io.File

import org.json.JSONArray

import utilities.misc.CommonMethods

/**
 * Loads the drawing and the photos of an entry
 */
class EntryPhotoLoader {
    companion object {
        fun loadDrawing(activity: ActivityEntry, desc: String?, view: View) {
            try {
                if ((activity.isEdited || activity.isSegmentEdit || activity.isRestored) && activity.fieldAnswerMap != null && desc != null) {
                    val signature =
                        view.findViewById<SignaturePad>(R.id.signature_pad)
                    val filePath: String = activity.getExistingAnswer(desc, true)

                    if (filePath.isNotEmpty()) {
                        val bitmapOptions = BitmapFactory.Options()
                        val bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions)

                        if (bitmap != null)
                            signature.setSignatureBitmap(bitmap)
                    }

                    signature.setOnSignedListener(object : SignaturePad.OnSignedListener {
                        override fun onStartSigning() {
                            activity.isDrawingFieldChanged = true
                        }

                        override fun onSigned() {
                        }

                        override fun onClear() {
                        }
                    })
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun loadPhotos(activity: ActivityEntry, loadedLog: LogEntry) {
            GlobalScope.launch {
                if (!activity.isRestored && loadedLog.isValid) {
                    val photoList = ArrayList<String>()
                    var photoPath: String

                    try {
                        if (loadedLog.jsonPhotoPaths != null && loadedLog.jsonPhotoPaths!!.isNotEmpty()) {
                            val jsonArray = JSONArray(loadedLog.jsonPhotoPaths)
                            var photoFile: File

                            for (i in 0 until jsonArray.length()) {
                                photoPath = jsonArray.getString(i)

                                // paths marked with "$$$" are absolute, others are relative to the legacy dir
                                if (photoPath.startsWith("\$\$\$")) {
                                    photoPath = photoPath.substring(3)
                                    photoFile = File(photoPath)
                                } else {
                                    photoPath = CommonMethods.getLegacyDir(activity, false) + photoPath
                                    photoFile = File(photoPath)
                                }

                                if (photoFile.exists()) {
                                    photoList.add(photoFile.path)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    ActivityMain.photoList.addAll(photoList)
                }
            }
        }
    }
}
