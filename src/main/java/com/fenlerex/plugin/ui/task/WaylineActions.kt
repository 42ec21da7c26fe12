/*
 * Builds the task screen's preset-wayline dialogs on top of WaylineStore, which is keyed by
 * host.flyTaskId. showMenu reads the stored entry for the current task to decide which actions to
 * offer and how to title the dialog. Its import action calls pickLocalWayline, which scans shared
 * storage and hands the chosen file to the caller's onPicked callback without storing anything
 * itself. pushToPilot re-reads the stored entry, passes its KMZ path to PilotWaylinePusher, and
 * marks the entry pushed only when the completion reports success. Every dialog here needs host to
 * be a live activity.
 */
package com.fenlerex.plugin.ui.task

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.NavigationHelper
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.wayline.PilotWaylinePusher
import com.fenlerex.plugin.wayline.WaylineStore
import java.io.File

/**
 * 任务页「预置航线」菜单：
 *  - 本地导入 / 替换航线（扫描外部存储里的 KMZ / KML 文件）
 *  - 推送到 Pilot 航线库
 *  - 前往 Pilot 航点任务页
 *  - 移除本地航线
 */
object WaylineActions {

    /** 弹出任务页「预置航线」菜单。onPicked 由调用方处理选中的航线文件。 */
    fun showMenu(host: TaskActivity, onPicked: (File) -> Unit) {
        val info = WaylineStore.get(host, host.flyTaskId)
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Import is always offered, so when nothing is stored for the task it is the only action
        // in the menu.
        items += host.getString(R.string.hy_wayline_import) to { pickLocalWayline(host, onPicked) }
        // Navigation and removal appear only when an entry exists, and push additionally requires
        // info.canPush.
        if (info != null) {
            if (info.canPush) items += "推送到 Pilot 航线库" to { pushToPilot(host) }
            items += "前往 Pilot 航线任务" to {
                if (host.isServerConnected()) NavigationHelper.navigateToPilotWaypointMissionList()
                else host.showError("Pilot 2 服务未连接")
            }
            items += "移除本地航线" to {
                WaylineStore.remove(host, host.flyTaskId)
                ToastUtils.showToast("已移除本地航线")
            }
        }
        // With nothing stored, the title is the "none" string. With an entry, pushed takes
        // precedence over the KML suffix: a pushable, unpushed "a.kmz" with 12 points reads "a.kmz
        // · 12 个航点" with no suffix.
        val status = if (info == null) host.getString(R.string.hy_wayline_none)
        else "${info.fileName} · ${info.points.size} 个航点" +
            if (info.pushed) " · 已推送" else if (!info.canPush) " · KML 仅地图显示" else ""
        MaterialAlertDialogBuilder(host)
            .setTitle(status)
            .setItems(items.map { it.first }.toTypedArray()) { _, which ->
                items[which].second.invoke()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * 导入本地航线文件：扫描外部存储常用目录里的 KMZ / KML 文件，按修改时间倒序列出供选择。
     * 一个都没找到且没有「所有文件访问权限」时，先引导用户去开启权限。
     */
    fun pickLocalWayline(host: TaskActivity, onPicked: (File) -> Unit) {
        // listOfNotNull drops the app's external files directory when it is unavailable; the fixed
        // paths are always included.
        val roots = listOfNotNull(
            host.getExternalFilesDir(null)?.absolutePath,
            "/sdcard/Download",
            "/sdcard/DJI",
            "/sdcard/Documents",
            "/sdcard/waypoint",
            "/sdcard/DCIM"
        )
        val importRoot = WaylineStore.dir(host).absolutePath  // 扫描时跳过本 App 自己已导入的副本
        // Each root is walked at most three levels deep and yields at most 50 non-empty matching
        // files. runCatching turns a failing root into an empty list, so one unreadable directory
        // does not abort the scan. Overlapping roots are deduplicated by absolute path before
        // sorting.
        val files = roots.flatMap { root ->
            runCatching {
                File(root).walkTopDown()
                    .maxDepth(3)
                    .filter { f ->
                        f.isFile && f.extension.lowercase() in WaylineStore.EXTENSIONS &&
                            f.length() > 0L
                    }
                    .filterNot { it.absolutePath.startsWith(importRoot) }
                    .take(50)
                    .toList()
            }.getOrDefault(emptyList())
        }.distinctBy { it.absolutePath }
            .sortedByDescending { it.lastModified() }   // 最近修改的排前面

        if (files.isEmpty()) {
            // An empty result without all-files access can mean the files were simply invisible,
            // so the permission prompt replaces the "not found" message.
            if (!hasAllFilesAccess()) {
                askAllFilesAccess(host)
                return
            }
            MaterialAlertDialogBuilder(host)
                .setTitle(R.string.hy_wayline_import)
                .setMessage(
                    "遥控器上没找到 KMZ / KML 航线文件。\n" +
                        "请先在 Pilot 2 里把航线导出到 内部存储/Download，再回来导入。"
                )
                .setPositiveButton(R.string.ok, null)
                .show()
            return
        }
        // Each row shows the file name and its parent directory on two lines; the row index maps
        // straight back into files.
        val names = files.map { "${it.name}\n${it.parent}" }.toTypedArray()
        MaterialAlertDialogBuilder(host)
            .setTitle(R.string.hy_wayline_import)
            .setItems(names) { _, which -> onPicked(files[which]) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Android 11 起需要「所有文件访问权限」，更低版本视为已有权限。 */
    private fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else true

    /**
     * Tries the per-app settings page first and falls back to the general all-files list. If both
     * launches throw, a toast tells the user to enable the permission manually.
     */
    private fun askAllFilesAccess(host: TaskActivity) {
        MaterialAlertDialogBuilder(host)
            .setTitle("需要文件访问权限")
            .setMessage(
                "读取 Pilot 导出的航线文件需要「所有文件访问权限」，遥控器上默认是关的。\n" +
                    "点\"去设置\"，把本应用的开关打开后返回重试。"
            )
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("去设置") { _, _ ->
                runCatching {
                    host.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${host.packageName}")
                        )
                    )
                }.onFailure {
                    runCatching {
                        host.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    }.onFailure { ToastUtils.showToast("请手动到 设置 → 应用 → 慧眼识株 → 文件和媒体 里开启") }
                }
            }
            .show()
    }

    fun pushToPilot(host: TaskActivity) {
        // Returns silently when no wayline is stored for the current task.
        val info = WaylineStore.get(host, host.flyTaskId) ?: return
        if (!info.canPush) {
            host.showError("KML 文件只能在地图上显示，推送到 Pilot 需要 Pilot 导出的 KMZ 航线")
            return
        }
        if (!host.isServerConnected()) {
            host.showError("Pilot 2 服务未连接")
            return
        }
        host.showLoading("正在推送航线到 Pilot...")
        // Both callbacks post through runOnUiThread before touching loading dialogs or toasts, so
        // UI work stays on the main thread.
        PilotWaylinePusher.push(
            WaylineStore.kmzFile(host, info.taskId).absolutePath,
            { p -> host.runOnUiThread { host.showLoading("正在推送航线 $p%") } },
            { ok, msg ->
                host.runOnUiThread {
                    host.hideLoading()
                    if (ok) {
                        // Recording the pushed state changes the menu title suffix the next time
                        // showMenu runs.
                        WaylineStore.markPushed(host, info.taskId)
                        ToastUtils.showToast(msg)
                    } else host.showError(msg)
                }
            }
        )
    }
}
