/*
 * Checks the OTA manifest and installs an update. checkForUpdate fetches the manifest JSON, picks
 * the "stable" channel (else the first one) and compares its version with the installed package;
 * it never throws. downloadAndInstall downloads the APK into cacheDir/ota with percent progress,
 * checks its size and sha256 against the channel, and hands it to the system through a
 * PackageInstaller session whose result goes to OtaInstallReceiver. It holds no state of its own.
 */
package com.fenlerex.plugin.ota

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class OtaController(context: Context) {

    /**
     * Only the application context is kept, so a blocking download running on this object does not
     * hold an Activity.
     */
    private val ctx = context.applicationContext

    private val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

    /**
     * Empty when the package declares no versionName.
     */
    val currentVersionName: String = packageInfo.versionName ?: ""

    /**
     * longVersionCode is truncated to Int, which drops the upper 32 bits (versionCodeMajor). Below
     * API 28 the int field is read directly.
     */
    @Suppress("DEPRECATION")
    val currentVersion: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode

    sealed class CheckResult {
        /**
         * force is true when the installed version is below the channel's minVersion. For example,
         * with installed 40 and channel version 45, a minVersion of 42 gives force true and a
         * minVersion of 40 gives force false.
         */
        class Available(val channel: OtaChannel, val force: Boolean) : CheckResult()
        class UpToDate(val currentVersion: Int) : CheckResult()
        class Failed(val message: String) : CheckResult()
    }

    sealed class InstallResult {
        object HandedToSystem : InstallResult()
        object NeedInstallPermission : InstallResult()
        class Failed(val message: String) : InstallResult()
    }

    /** 阻塞调用（IO 线程）；任何异常都转成 Failed。 */
    fun checkForUpdate(manifestUrl: String): CheckResult = try {
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // Reading responseCode opens the connection. Connect, timeout and I/O failures throw
            // here and are turned into Failed by the outer catch.
            val code = conn.responseCode
            if (code !in 200..299) {
                CheckResult.Failed("HTTP $code")
            } else {
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val manifest = Gson().fromJson(json, OtaManifest::class.java)
                // Tries the stable channel first, then falls back to the first value of the map. A
                // null manifest or a null channels map yields null and so Failed.
                val picked = manifest?.channels?.let { it[CHANNEL] ?: it.values.firstOrNull() }
                if (picked == null || picked.apkUrl.isBlank()) {
                    CheckResult.Failed("清单中没有可用的渠道")
                } else {
                    // A relative apkUrl is taken relative to the manifest.
                    val ch = picked.copy(apkUrl = URL(URL(manifestUrl), picked.apkUrl).toString())
                    // Only a strictly greater version counts. With installed 40 and channel 40 the
                    // result is UpToDate(40).
                    if (ch.version > currentVersion) CheckResult.Available(ch, currentVersion < ch.minVersion)
                    else CheckResult.UpToDate(currentVersion)
                }
            }
        } finally {
            // Runs on every branch, before any exception reaches the outer catch.
            conn.disconnect()
        }
    } catch (e: Exception) {
        // An exception with a null message is reported by its simple class name.
        CheckResult.Failed(e.message ?: e.javaClass.simpleName)
    }

    /**
     * Below API 26 there is no per-app install grant to check. From API 26 on, this reads whether
     * the app may request package installs.
     */
    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    /** 阻塞调用（IO 线程）：下载 → 校验 → 交给系统安装。onProgress 只在百分比变化时回调。 */
    fun downloadAndInstall(ch: OtaChannel, onProgress: (Int) -> Unit): InstallResult {
        // Checked before downloading, so no bytes are fetched when the install could not proceed.
        if (!canInstall()) return InstallResult.NeedInstallPermission
        val apk = try {
            download(ch, onProgress)
        } catch (e: Exception) {
            return InstallResult.Failed("下载失败：${e.message ?: e.javaClass.simpleName}")
        }
        // A sizeBytes of zero or less skips this check. For example, a declared 10485760 against
        // 10485000 bytes written returns Failed with both numbers.
        if (ch.sizeBytes > 0 && apk.length() != ch.sizeBytes) {
            return InstallResult.Failed("文件大小不符：${apk.length()} ≠ ${ch.sizeBytes}")
        }
        // A blank hash skips verification. The expected value is trimmed and compared
        // case-insensitively with the lowercase hex from sha256.
        if (ch.sha256.isNotBlank()) {
            val actual = sha256(apk)
            if (!actual.equals(ch.sha256.trim(), ignoreCase = true)) {
                return InstallResult.Failed("SHA-256 校验失败")
            }
        }
        return try {
            // Returns once the session is committed. The real outcome arrives later at
            // OtaInstallReceiver, so HandedToSystem does not mean the update is installed.
            install(apk)
            InstallResult.HandedToSystem
        } catch (e: Exception) {
            InstallResult.Failed("安装失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** 删除 OTA 下载目录（含未完成的 APK）。 */
    fun clearCache() {
        // Deletes cacheDir/ota and update.apk in it.
        otaDir().deleteRecursively()
    }

    // ── internals ──

    private fun otaDir() = File(ctx.cacheDir, "ota")

    /**
     * Always writes to the same update.apk and truncates any earlier copy. A download that fails
     * midway leaves its partial file until the next download or clearCache.
     */
    private fun download(ch: OtaChannel, onProgress: (Int) -> Unit): File {
        val dir = otaDir().apply { mkdirs() }
        val file = File(dir, "update.apk")
        val conn = URL(ch.apkUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            // Falls back to the channel's size when the server sends no length (-1). If both are 0
            // or less, no intermediate progress is reported, only the final 100.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: ch.sizeBytes
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // For example, 3276800 of 10000000 bytes gives 32. coerceIn caps the
                            // value at 100 when more bytes arrive than total.
                            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                            // Progress is reported only when the percentage changes, so onProgress
                            // runs at most 101 times.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
            // Guarantees a final 100 even when total was unknown or the stream ended short of it.
            if (lastPct != 100) onProgress(100)
        } finally {
            conn.disconnect()
        }
        return file
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte, so a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            // The whole file length is declared up front, and the bytes are staged under the name
            // base.apk inside the session.
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the staged bytes to disk before the stream closes and the session is
                // committed.
                session.fsync(out)
            }
            val intent = Intent(ctx, OtaInstallReceiver::class.java)
                .setAction(OtaInstallReceiver.ACTION_INSTALL_COMPLETE)
            // The installer adds its status extras to this intent, so it must be mutable on API 31+.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // sessionId as the request code keeps one session's PendingIntent from being reused
            // for another.
            val pi = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
            session.commit(pi.intentSender)
        } catch (e: Exception) {
            // Discards the staged session on any failure before the exception is rethrown; close
            // in finally still runs on both paths.
            session.abandon()
            throw e
        } finally {
            session.close()
        }
    }

    companion object {
        private const val CHANNEL = "stable"
        /**
         * Applies separately to the connect and to each read, not to a whole download.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
