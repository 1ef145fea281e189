/*
 * Keeps a native library in a private no-backup directory, named by the launch's librarySha256.
 * installModule copies the source into a temporary file there, passes it to launch.verifyFile,
 * makes it read-only and renames it into place. It then deletes every other file in that
 * directory. getVerifiedModule accepts the stored file only while its type, owner, permissions and
 * length still match. Both public methods are synchronized on the object, so an install and a
 * lookup never interleave.
 */
package app.core

import android.content.Context
import android.os.Process
import android.system.Os
import android.system.OsConstants
import com.altalin.neonhub.engine.SignedLaunch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ModuleInstaller {
    private fun getModuleDir(context: Context): File {
        val directory = File(context.noBackupFilesDir, "verified-module")
        check(directory.isDirectory || directory.mkdir())
        // lstat does not follow links, so a symlink at this path fails the directory check. The
        // uid check rejects a directory owned by another user.
        val metadata = Os.lstat(directory.path)
        check(
            OsConstants.S_ISDIR(metadata.st_mode) &&
                metadata.st_uid == Process.myUid()
        )
        // Restricts the directory to owner read, write and execute (0700).
        Os.chmod(directory.path, OsConstants.S_IRWXU)
        return directory
    }

    @Synchronized
    fun getVerifiedModule(context: Context, launch: SignedLaunch): File? {
        val target = File(getModuleDir(context), "${launch.librarySha256}.so")
        return try {
            // A missing file makes lstat throw, which lands in the catch like any failed check.
            val metadata = Os.lstat(target.path)
            check(
                OsConstants.S_ISREG(metadata.st_mode) &&
                    metadata.st_uid == Process.myUid() &&
                    (metadata.st_mode and (OsConstants.S_IWUSR or OsConstants.S_IWGRP or OsConstants.S_IWOTH)) == 0
            )
            // This lookup compares only the length, not the content.
            check(target.length() == launch.libraryBytes)
            target
        } catch (_: Throwable) {
            // Any failure deletes the file, so the next install writes a fresh copy.
            target.delete()
            null
        }
    }

    @Synchronized
    fun installModule(context: Context, launch: SignedLaunch, source: File) {
        val directory = getModuleDir(context)
        val target = File(directory, "${launch.librarySha256}.so")
        // An existing file is passed to verifyFile and is not replaced.
        if (target.isFile) {
            launch.verifyFile(target)
            return
        }
        // The temporary file is created in the same directory, so renameTo stays within one
        // filesystem.
        val temporary = File.createTempFile("module-", ".part", directory)
        try {
            FileInputStream(source).use { input ->
                FileOutputStream(temporary).use { output ->
                    input.copyTo(output, 0x10000)
                    // Flushes the copied bytes to storage before verification and rename.
                    output.fd.sync()
                }
            }
            launch.verifyFile(temporary)
            // Clears the write bits that getVerifiedModule requires to be unset.
            check(temporary.setReadOnly())
            check(temporary.renameTo(target))
            directory.listFiles()?.forEach { file ->
                if (file != target && file.isFile) file.delete()
            }
        } finally {
            // After a successful rename this path no longer exists. After a failure, this removes
            // the partial copy.
            temporary.delete()
        }
    }
}
