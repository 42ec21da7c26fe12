/*
 * Handles the broadcast PackageInstaller sends with an install result. It ignores other actions
 * and branches on the status extra. Success clears the OTA cache through a new OtaController, and
 * failures other than cancellation are shown as a toast.
 */
package com.fenlerex.plugin.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.fenlerex.plugin.utils.ToastUtils

/**
 * 接收 PackageInstaller 安装结果的 Receiver。
 *
 *   - SUCCESS：清 OTA 缓存
 *   - PENDING_USER_ACTION：自动 startActivity 拉起系统安装确认界面
 *   - FAILURE_ABORTED：用户取消，仅记录日志
 *   - 其他失败：Toast + logcat
 */
class OtaInstallReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_COMPLETE) return
        // -999 is the fallback when the extra is missing, so that case reaches the generic failure
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "安装成功")
                OtaController(ctx).clearCache()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // 系统要求用户确认安装，拉起确认界面
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // A receiver's context is not an Activity, so starting the confirmation screen
                    // from it needs NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        ctx.startActivity(confirm)
                    } catch (e: Throwable) {
                        Log.w(TAG, "拉起安装界面失败: ${e.message}")
                    }
                } else {
                    Log.w(TAG, "PENDING_USER_ACTION 但没有 EXTRA_INTENT")
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.i(TAG, "用户取消了安装")
            }
            else -> {
                Log.w(TAG, "安装失败 status=$status msg=$msg")
                // When the installer gives no message, the status code is shown instead.
                ToastUtils.showToast("安装失败：${msg ?: "错误码 $status"}")
            }
        }
    }

    companion object {
        private const val TAG = "OtaInstall"
        /**
         * onReceive drops any broadcast whose action differs from this value.
         */
        const val ACTION_INSTALL_COMPLETE = "com.tianh.hysz.OTA_INSTALL"
    }
}
