/*
 * Manages launch directories under a no-backup root, each named by 32 lowercase hex characters and
 * guarded by a lease.lock file. A running launch holds a shared lock on that file through
 * acquireLease, recorded in activeLeases. The scans probe other directories with an exclusive
 * tryLock, which fails while any other process holds the shared lock, to decide whether a
 * directory is in use or may be emptied. Manifests are written through a temporary file and a
 * rename, and reading one rebuilds the GameIdentity and SignedLaunch.
 */
package com.altalin.neonhub.engine

import android.content.Context
import app.core.FingerprintCodec
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.CopyOnWriteArrayList

internal object LaunchStore {
    /**
     * Leases this process holds; both scans consult it before opening a lock file.
     */
    private val activeLeases = CopyOnWriteArrayList<LeaseLock>()

    /**
     * Empties every unleased launch directory, or only launchId. It deletes the startup library
     * and the partial and manifest files, then returns the names of directories left with neither
     * libcyber_startup.so nor manifest.json; lease.lock and the directory itself remain.
     */
    fun listReclaimableLaunches(context: Context, launchId: String? = null): List<String> {
        val root = getLaunchesRoot(context)
        val result = mutableListOf<String>()
        root.listFiles()
            .orEmpty()
            .filter { it.name.matches(Regex("[a-f0-9]{32}")) && (launchId == null || it.name == launchId) }
            .forEach { dir ->
                if (!dir.isDirectory || dir.canonicalFile.parentFile != root.canonicalFile || dir.canonicalPath != dir.absolutePath) return@forEach
                // A lease of this process is skipped unopened: closing a second handle on its lock
                // file would release the lease's lock too.
                if (activeLeases.any { it.directory == dir.canonicalFile }) return@forEach
                // Failures on a single launch directory are ignored so the others are still examined.
                runCatching {
                    // tryLock asks for an exclusive lock, so it returns null while another process
                    // holds the shared lease, and the directory is skipped.
                    RandomAccessFile(File(dir, "lease.lock"), "rw").use { lock ->
                        val lease = lock.channel.tryLock() ?: return@forEach
                        try {
                            dir.listFiles().orEmpty()
                                .filter { it.name in setOf("libcyber_startup.so", "library.part", "manifest.json", "manifest.tmp") }
                                .forEach { file ->
                                    require(file.canonicalFile.parentFile == dir.canonicalFile)
                                    // A file that vanished before delete counts as removed;
                                    // otherwise a failed delete throws, and runCatching leaves
                                    // this directory out of the result.
                                    check(file.delete() || !file.exists())
                                }
                            // Example: an unleased directory holding manifest.json and
                            // library.part has both files deleted and its name returned.
                            if (!File(dir, "libcyber_startup.so").exists() && !File(dir, "manifest.json").exists()) {
                                result.add(dir.name)
                            }
                        } finally {
                            lease.release()
                        }
                    }
                }
            }
        return result
    }

    fun getLaunchDir(context: Context, id: String): File {
        // Only 32 lowercase hex characters pass, so an id such as ../x throws before any path is
        // built; the directory is not created here.
        require(id.matches(Regex("[a-f0-9]{32}")))
        return File(getLaunchesRoot(context), id).also { require(it.canonicalFile.parentFile == getLaunchesRoot(context).canonicalFile) }
    }

    /**
     * True if any valid launch directory is leased, by this process or another; a lock file that
     * cannot be opened or locked also counts as leased.
     */
    fun hasActiveLease(context: Context): Boolean {
        return getLaunchesRoot(context).listFiles().orEmpty().any { dir ->
            if (!dir.isDirectory || !dir.name.matches(Regex("[a-f0-9]{32}"))) return@any false
            if (dir.canonicalFile.parentFile != getLaunchesRoot(context).canonicalFile) return@any false
            if (dir.canonicalPath != dir.absolutePath) return@any false
            // Held by this process: probing it through another handle would release it.
            if (activeLeases.any { it.directory == dir.canonicalFile }) return@any true
            try {
                RandomAccessFile(File(dir, "lease.lock"), "rw").use { lock ->
                    val lease = lock.channel.tryLock()
                    if (lease == null) true else { lease.release(); false }
                }
            } catch (e: Throwable) {
                true
            }
        }
    }

    /**
     * Blocks until the shared lock is granted; the lease then stays held through activeLeases.
     */
    fun acquireLease(directory: File) {
        activeLeases.add(LeaseLock.acquire(directory))
    }

    fun writeManifest(directory: File, launch: SignedLaunch) {
        val value = JSONObject()
            .put("envelope", launch.envelope)
            .put("versionName", launch.identity.versionName)
            .put("versionCode", launch.identity.versionCode)
            .put("signerSha256", launch.identity.signerSha256)
            .put("fingerprint", launch.identity.fingerprint)
            .put("apkSet", launch.identity.toApkSetJson())
        // Writing first and then renaming means an interrupted write leaves manifest.tmp rather
        // than a partial manifest.json, and listReclaimableLaunches deletes the stray file; a
        // failed rename throws.
        val temporary = File(directory, "manifest.tmp")
        temporary.writeText(value.toString(), Charsets.UTF_8)
        require(temporary.renameTo(File(directory, "manifest.json")))
    }

    fun readManifest(directory: File): SignedLaunch {
        val manifestFile = File(directory, "manifest.json")
        // A missing manifest has length 0 and fails here, as does one over 70,000 bytes.
        require(manifestFile.length() in 1..70_000)
        val value = JSONObject(manifestFile.readText(Charsets.UTF_8))
        val array = value.getJSONArray("apkSet")
        // Between 1 and 32 APK entries are accepted, and they are read back in stored order.
        require(array.length() in 1..32)
        val parts = buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    FingerprintCodec.ApkEntry(
                        name = item.getString("name"),
                        size = item.getLong("size"),
                        sha256 = item.getString("sha256"),
                    ),
                )
            }
        }
        val identity = GameIdentity(
            versionName = value.getString("versionName"),
            versionCode = value.getLong("versionCode"),
            signerSha256 = value.getString("signerSha256"),
            fingerprint = value.getString("fingerprint"),
            parts = parts,
        )
        // The fingerprint is recomputed from the stored fields, so an edited manifest fails here,
        // or, with its fingerprint recomputed too, against the signed apk_set_sha256 in parse;
        // this is why the envelope is parsed without a second fingerprint check.
        require(identity.fingerprint == FingerprintCodec.computeIdentity(identity.versionName, identity.versionCode, identity.signerSha256, identity.parts))
        return SignedLaunch.parse(value.getString("envelope"), identity, verifyFingerprint = false)
    }

    /**
     * The root is created on each call if absent, inside noBackupFilesDir, which Android leaves
     * out of backups.
     */
    private fun getLaunchesRoot(context: Context): File =
        File(context.noBackupFilesDir, "engine-launches").apply { mkdirs() }

    /**
     * Owns an open lock file and its shared lock; close releases the lock, then closes the file
     * even if release throws.
     */
    class LeaseLock private constructor(
        val directory: File,
        private val file: RandomAccessFile,
        private val lock: FileLock,
    ) : AutoCloseable {
        override fun close() {
            try {
                lock.release()
            } finally {
                file.close()
            }
        }

        companion object {
            fun acquire(directory: File): LeaseLock {
                val file = RandomAccessFile(File(directory, "lease.lock"), "rw")
                var locked = false
                try {
                    // The shared lock covers the whole file range, so several holders can coexist
                    // while an exclusive tryLock from another process fails.
                    val lock = file.channel.lock(0, Long.MAX_VALUE, true)
                    locked = true
                    return LeaseLock(directory.canonicalFile, file, lock)
                } finally {
                    // If locking throws, the file is closed here; on success the LeaseLock owns it
                    // and stores the canonical directory that the scans compare against.
                    if (!locked) file.close()
                }
            }
        }
    }
}
