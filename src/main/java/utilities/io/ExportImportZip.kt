/*
 * Packs the photo directory and a fresh Realm backup into one zip in the cache directory, and
 * unpacks such a zip back. On export, `getFilePaths` gathers the photo files, the backup file is
 * appended and `zipFiles` streams them all into the archive. On import, the entry named like the
 * temp database is copied to the cache directory and other files go into `destination` under their
 * base names. If a database entry was found, the current Realm is backed up and then replaced from
 * that temp file.
 */
package utilities.io

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import io.realm.Realm

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.CommonMethods

class ExportImportZip {
    /**
     * Lists only direct children, without recursing into subdirectories. A missing directory, or a
     * null listing, yields an empty list.
     */
    private fun getFilePaths(zipDirectory: String): MutableList<String> {
        val filePaths = ArrayList<String>()
        val zipFile = File(zipDirectory)
        if (zipFile.exists()) {
            zipFile.listFiles()?.forEach {
                val filePath = it.path
                filePaths.add(filePath)
            }
        }
        return filePaths
    }

    private fun isWithin(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        // Compares canonical paths, which resolve ".." and symlinks. A base of /data/x and a
        // target of /data/x/../y gives /data/y, which is rejected. The appended separator keeps
        // /data/xy from passing as inside /data/x.
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    @Throws(Exception::class)
    fun exportAttachments(context: Context): File {
        val zipPath = CommonMethods.getCacheDir(context) + "/" +
                context.getString(R.string.object_attachments)
        val photoDirectory = CommonMethods.getFirstPhotoDir(context)

        val filePaths: MutableList<String> = getFilePaths(photoDirectory)
        val fileStream = FileOutputStream(zipPath)
        val zipOut = ZipOutputStream(fileStream)
        try {
            // The database backup is added as the last entry of the archive.
            val exportedDbFile = BackupRestoreUtils.saveBackupFile(context, Realm.getDefaultInstance())
            filePaths.add(exportedDbFile.path)
            if (filePaths.size >= 20)
                Toast.makeText(context, R.string.exporting, Toast.LENGTH_LONG).show()
            zipFiles(filePaths, zipOut)
            zipOut.close()
        } catch (e: Exception) {
            fileStream.close()
            File(zipPath).delete()
            throw e
        }
        return File(zipPath)
    }

    fun unpackZip(context: FragmentActivity, fileinp: InputStream?, destination: String) {
        Toast.makeText(context, R.string.importing,
                Toast.LENGTH_LONG)
                .show()
        try {
            val bis = BufferedInputStream(fileinp!!)
            var updateRealm = false
            ZipInputStream(bis).use { zis ->
                var ze: ZipEntry?
                val buffer = ByteArray(1024)
                while (zis.nextEntry.also { ze = it } != null) {
                    val name = ze!!.name
                    // Matched by base name only, so a temp database entry is recognized whichever
                    // folder it sits under in the archive.
                    if (File(name).name == context.getString(R.string.temp_db_file)) {
                        CommonMethods.createDirectory(context)
                        val fileName = CommonMethods.getCacheDir(context) + "/" +
                                context.resources.getString(R.string.temp_db_file)
                        val file = File(fileName)
                        file.delete()
                        FileOutputStream(file.path).use { fout ->
                            var length: Int
                            while (zis.read(buffer).also { length = it } != -1) {
                                fout.write(buffer, 0, length)
                            }
                        }
                        updateRealm = true
                    }
                    else if (ze!!.isDirectory) {
                        // Directories are created only when they resolve inside `destination`.
                        // Others are skipped silently.
                        val directory = File(destination + name)
                        if (isWithin(File(destination), directory)) directory.mkdirs()
                    }
                    else {
                        // Every file entry is flattened to its base name under `destination`, so
                        // a/b/p.jpg and c/p.jpg both write the same target and the later entry
                        // wins.
                        FileOutputStream(
                            context.getString(R.string.photo_file_path,
                                destination, File(name).name)).use { fout ->
                            var length: Int
                            while (zis.read(buffer).also { length = it } != -1) {
                                fout.write(buffer, 0, length)
                            }
                        }
                    }
                    zis.closeEntry()
                }
            }

            // Restoration happens only after the whole archive is read and closed, so a failed
            // read leaves the Realm untouched. Only `IOException` is caught. Other exceptions
            // reach the caller.
            if (updateRealm) {
                val realm = Realm.getDefaultInstance()
                val backupRestoreUtils = BackupRestoreUtils(context, realm)
                val fileName = CommonMethods.getCacheDir(context) + "/" +
                        context.resources.getString(R.string.temp_db_file)
                val exportedFile = File(fileName)
                val backupRealm = Realm.getDefaultInstance()
                // Takes a backup of the current Realm before overwriting it from the imported temp
                // file.
                BackupRestoreUtils.backup(context,
                    backupRealm, true)
                val settings = false
                backupRestoreUtils.copyBundledRealmFile(null,
                    context.resources.getString(R.string.realm_file), settings, exportedFile)
                backupRealm.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    fun zipFiles(filePaths: List<String>, out: ZipOutputStream) {
        val buffer = ByteArray(1024)
        @Suppress("NAME_SHADOWING") filePaths.forEach { filePath ->
            val zipFile = File(filePath)
            if (!zipFile.isDirectory) {
                FileInputStream(filePath).use { fin ->
                    out.putNextEntry(ZipEntry(filePath))
                    var readLength: Int
                    while (fin.read(buffer).also { readLength = it } > 0) {
                        out.write(buffer, 0, readLength)
                    }
                    // Directories in the list are skipped. The caller owns `out` and must close it
                    // to write the zip's central directory.
                    out.closeEntry()
                }
            }
        }
    }
}
