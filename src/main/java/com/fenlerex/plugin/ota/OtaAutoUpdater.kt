/*
 * Checks for app updates against a manifest URL stored in shared preferences, then takes the user
 * from an available update through a prompt, a download with progress, and the system installer.
 * start launches one looping coroutine that waits, then checks at a fixed interval while the
 * auto-check preference is on. checkManually, also reached from the dialog in showManualDialog,
 * runs a single check that ignores the skipped version. checkOnce fetches on the IO dispatcher and
 * then either calls promptInstall or shows toasts; promptInstall leads to download, which turns to
 * askInstallPermission when installing is not allowed. The loop job and the skipped version are
 * in-memory state shared by these calls.
 */
package com.fenlerex.plugin.ota

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.databinding.DialogOtaProgressBinding
import com.fenlerex.plugin.ota.OtaController.CheckResult
import com.fenlerex.plugin.ota.OtaController.InstallResult
import com.fenlerex.plugin.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动更新调度器（进程级）。负责：
 *  - 启动首检：[start] 后延迟 [FIRST_DELAY_MS]；
 *  - 自动复检：每 [CHECK_INTERVAL_MS]（6 小时）一次；
 *  - 手动检查：立即触发，无视本轮内「跳过」记录；
 *  - 跳过记录：本进程内「跳过」某版本后不再自动弹，手动检查仍弹；
 *  - 自动检查开关（[isEnabled]）：关闭后只做手动检查。
 */
object OtaAutoUpdater {

    private const val TAG = "OtaAutoUpdater"

    /**
     * One preference file holds both the auto-check flag, which reads as true when unset, and the
     * manifest URL.
     */
    private const val PREFS = "hy_ota"
    private const val KEY_AUTO_CHECK = "auto_check"
    private const val KEY_MANIFEST_URL = "manifest_url"

    /** 启动后延迟这么久再做第一次检查。 */
    private const val FIRST_DELAY_MS = 20_000L

    /** 自动复检间隔：6 小时。 */
    private const val CHECK_INTERVAL_MS = 6L * 3600L * 1000L

    /** 本进程内已选「跳过」的版本（仅进程级，重启后清空）。 */
    private var skippedVersion: Int = -1

    /**
     * Holds the loop so start can tell whether one is already running and stop can cancel it.
     */
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed child, such as a single download, from cancelling the scope,
     * so later checks still launch. The Main dispatcher keeps view work on the UI thread, and
     * blocking calls are moved off it with withContext.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_CHECK, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_CHECK, on).apply()
    }

    /**
     * The default URL is given twice: once as the getString default for a missing key, and once
     * for a null result.
     */
    fun manifestUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MANIFEST_URL, "https://ota.example:8088/app/manifest.json")
            ?: "https://ota.example:8088/app/manifest.json"

    fun setManifestUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MANIFEST_URL, url).apply()
    }

    /** 启动定时循环。幂等。 */
    fun start(activity: Activity) {
        // A second call while the loop is active does nothing. After stop, a new loop can be
        // started.
        if (job?.isActive == true) return
        job = scope.launch {
            // 首检延迟
            delay(FIRST_DELAY_MS)
            // Runs until cancelled. The flag is re-read every round, so turning auto-check on or
            // off takes effect at the next tick without a restart.
            while (true) {
                // runCatching stops an exception in one check from ending the loop.
                if (isEnabled(activity.applicationContext)) runCatching { checkOnce(activity, manual = false) }
                    .onFailure { Log.w(TAG, "自动检查异常: ${it.message}") }
                // The interval is counted from the end of each check, so time spent checking adds
                // to the period.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** 手动检查入口：清掉「跳过」记录并立即检查。 */
    fun checkManually(activity: Activity) {
        // A manual check ignores the skip anyway. Clearing it here means later automatic checks
        // will prompt again for that version.
        skippedVersion = -1
        scope.launch { checkOnce(activity, manual = true) }
    }

    /** 弹出对话框编辑 manifest 地址 + 手动检查按钮。 */
    fun showManualDialog(activity: Activity) {
        val ctx = activity.applicationContext
        val ctrl = OtaController(ctx)
        val edit = EditText(activity).apply {
            setText(manifestUrl(ctx))
            hint = activity.getString(R.string.hy_ota_url_hint)
            textSize = 12f
            setSingleLine()
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp converted to pixels: at density 3.0 the sides get 60 px and the top 30 px.
            val pad = (20f * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(edit)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.hy_ota_manual_title)
            .setMessage(activity.getString(
                R.string.hy_ota_manual_msg,
                ctrl.currentVersionName, ctrl.currentVersion
            ))
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.hy_ota_manual_check) { _, _ ->
                val url = edit.text.toString().trim()
                // Blank input keeps the stored URL, and the check still runs against it.
                if (url.isNotEmpty()) setManifestUrl(ctx, url)
                checkManually(activity)
            }
            .show()
    }

    // ── internals ──

    private suspend fun checkOnce(activity: Activity, manual: Boolean) {
        val ctx = activity.applicationContext
        val ctrl = OtaController(ctx)
        if (manual) ToastUtils.showToast(activity.getString(R.string.hy_ota_checking))
        // The URL is read again on every check, so an address just saved from the dialog is used
        // at once.
        val result = withContext(Dispatchers.IO) { ctrl.checkForUpdate(manifestUrl(ctx)) }
        // The activity may have closed while the fetch ran. In that case the result is dropped and
        // no UI is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        when (result) {
            is CheckResult.Available -> {
                // Only an exact match is suppressed, so a newer version than the skipped one still
                // prompts automatically.
                if (!manual && result.channel.version == skippedVersion) return
                promptInstall(activity, ctrl, result.channel, result.force)
            }
            is CheckResult.UpToDate -> {
                Log.d(TAG, "已是最新 ${result.currentVersion}")
                if (manual) ToastUtils.showToast(
                    activity.getString(R.string.hy_ota_up_to_date, ctrl.currentVersionName, result.currentVersion)
                )
            }
            is CheckResult.Failed -> {
                Log.d(TAG, "检查失败: ${result.message}")
                if (manual) ToastUtils.showToast(activity.getString(R.string.hy_ota_check_failed, result.message))
            }
        }
    }

    private fun promptInstall(activity: Activity, ctrl: OtaController, ch: OtaChannel, force: Boolean) {
        val notes = ch.releaseNotes.ifBlank { activity.getString(R.string.hy_ota_no_notes) }
        // The title uses versionName, or the numeric version when the name is blank.
        val newVer = ch.versionName.ifBlank { ch.version.toString() }
        // Integer division truncates: 5,500,000 bytes shows as 5 MB, and anything under 1 MB shows
        // as 0 MB.
        val sizeMb = if (ch.sizeBytes > 0) " · ${ch.sizeBytes / 1024 / 1024} MB" else ""
        val body = activity.getString(
            R.string.hy_ota_body,
            ctrl.currentVersionName, ctrl.currentVersion,
            ch.versionName.ifBlank { "-" }, ch.version
        ) + sizeMb + "\n\n" + notes
        // When force is set, the dialog cannot be cancelled and gets no skip button, so updating
        // is the only choice.
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.hy_ota_new_version, newVer))
            .setMessage(if (force) activity.getString(R.string.hy_ota_force_prefix) + "\n\n" + body else body)
            .setPositiveButton(R.string.hy_ota_update_now) { d, _ ->
                d.dismiss()
                download(activity, ctrl, ch)
            }
            .setCancelable(!force)
        // The skip lasts only for this process, because skippedVersion is not persisted.
        if (!force) builder.setNegativeButton(R.string.hy_ota_skip) { d, _ ->
            skippedVersion = ch.version  // 进程内不再自动弹
            d.dismiss()
        }
        builder.show()
    }

    private fun download(activity: Activity, ctrl: OtaController, ch: OtaChannel) {
        val ctx = activity.applicationContext
        // Without install permission nothing is downloaded. The user must tap update again after
        // granting it.
        if (!ctrl.canInstall()) {
            askInstallPermission(activity)
            return
        }
        val binding = DialogOtaProgressBinding.inflate(activity.layoutInflater)
        val dlg = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.hy_ota_downloading_title)
            .setView(binding.root)
            .setCancelable(false)
            .show()
        // Truncated the same way as the size in the prompt.
        val totalMb = ch.sizeBytes / 1024 / 1024
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The callback runs in the IO context, so each update launches a main-thread
                // coroutine to touch the views.
                ctrl.downloadAndInstall(ch) { pct ->
                    scope.launch {
                        // Updates that arrive after the dialog is gone are dropped.
                        if (!dlg.isShowing) return@launch
                        binding.pbOta.progress = pct
                        binding.tvOtaPct.text = if (totalMb > 0)
                            "$pct%  ·  ${pct * totalMb / 100} / $totalMb MB" else "$pct%"
                        // At 100% the status text switches to verifying while the controller
                        // finishes.
                        if (pct >= 100) binding.tvOtaState.setText(R.string.hy_ota_verifying)
                    }
                }
            }
            // Wrapped because dismissing can throw once the window is gone.
            runCatching { dlg.dismiss() }
            when (result) {
                is InstallResult.HandedToSystem -> {
                    // 系统安装界面已接管
                    ToastUtils.showToast(activity.getString(R.string.hy_ota_confirm_install))
                }
                is InstallResult.NeedInstallPermission -> askInstallPermission(activity)
                is InstallResult.Failed -> {
                    // Clears the controller's cache before the error is reported.
                    ctrl.clearCache()
                    val dia = MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.hy_ota_failed_title)
                        .setMessage(result.message)
                        .setPositiveButton(R.string.ok, null)
                    // The screen may have closed while downloading: no window to show the dialog on.
                    if (!activity.isFinishing && !activity.isDestroyed) dia.show()
                }
            }
        }
    }

    /** 引导去设置开「允许安装未知应用」。 */
    private fun askInstallPermission(activity: Activity) {
        // Without a live activity there is no window to attach the dialog to.
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.hy_ota_perm_title)
            .setMessage(R.string.hy_ota_perm_msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.hy_ota_perm_go) { _, _ ->
                runCatching {
                    // Opens the per-app "install unknown apps" settings screen for this package.
                    // If that fails, a toast gives the manual path instead.
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }.onFailure {
                    ToastUtils.showToast("打不开设置页，请手动到 设置 → 应用 → 安装未知应用 里允许本应用")
                }
            }
            .show()
    }
}
