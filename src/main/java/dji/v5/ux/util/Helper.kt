/*
 * Collects stateless helpers for the UI layer: turning arrays and lists into string lists, opening
 * a browser or the system document picker, and pushing local files to the remote side through
 * FileTransferManager. The push helpers share one pattern. Every transfer callback logs under TAG
 * and, when isShowToast is true, shows the same text through ToastUtils. ToastUtils posts to the
 * main thread, so callbacks arriving on any thread may call it.
 */
package dji.v5.ux.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import dji.open.pilot.base.manager.file.FileTransferDestination
import dji.open.pilot.client.manager.file.FileTransferManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.utils.common.ContextUtil
import dji.v5.utils.common.FileUtils
import dji.v5.utils.common.LogUtils
import java.io.File

object Helper {
    val TAG = LogUtils.getTag("Helper")

    /**
     * Each element becomes text via toString, in input order. A null element becomes the string
     * "null" rather than being skipped, and empty input gives an empty list. The overloads below
     * follow the same rule.
     */
    fun makeList(o: Array<Any?>): ArrayList<String> {
        val result = ArrayList<String>()
        for (value in o) {
            result.add(value.toString())
        }
        return result
    }

    fun makeList(o: IntArray): ArrayList<String> {
        val result = ArrayList<String>()
        for (value in o) {
            result.add(value.toString())
        }
        return result
    }

    fun makeList(o: DoubleArray): ArrayList<String> {
        val result = ArrayList<String>()
        for (value in o) {
            result.add(value.toString())
        }
        return result
    }

    fun makeList(o: LongArray): ArrayList<String> {
        val result = ArrayList<String>()
        for (value in o) {
            result.add(value.toString())
        }
        return result
    }

    fun makeList(o: List<*>): ArrayList<String> {
        val result = ArrayList<String>()
        for (value in o) {
            result.add(value.toString())
        }
        return result
    }

    // 打开浏览器并跳转到URL
    fun startBrowser(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context, such as an application context, so this lets any Context be passed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(context, intent, null)
        } catch (e: Exception) {
            LogUtils.e(TAG, "startWeb ", e.message)
        }
    }

    fun openFileChooser(path: String, context: Context?) {
        // The path is appended after the primary: prefix of the external storage documents
        // provider. It is passed only as EXTRA_INITIAL_URI, a starting-folder hint for the picker.
        // A null context means nothing is launched, and unlike startBrowser a launch failure is
        // not caught here.
        val uri =
            Uri.parse("content://com.android.externalstorage.documents/document/primary:${path}")
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(Intent.createChooser(intent, "MSDK"))
    }

    fun pushFileToRemote(path: String, isShowToast: Boolean = true) {
        FileTransferManager.getInstance().pushFileToRemote(
            path,
            object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    LogUtils.d(TAG, "$path:$progress")
                    if (isShowToast) {
                        ToastUtils.showToast("$path:$progress")
                    }
                }

                override fun onSuccess() {
                    LogUtils.d(TAG, "$path:onSuccess")
                    if (isShowToast) {
                        ToastUtils.showToast("$path:onSuccess")
                    }
                }

                override fun onFailure(error: IDJIError) {
                    LogUtils.d(TAG, "$path:${error.description()}")
                    if (isShowToast) {
                        // The log uses error.description() while the toast shows the error's
                        // toString, so the two texts can differ.
                        ToastUtils.showToast("$path:${error}")
                    }
                }
            })
    }

    fun pushSingleIconToRemote(res: String, isShowToast: Boolean = true) {
        val dir = ContextUtil.getContext().getExternalFilesDir("/")
        val file = File(dir, res)
        // The asset plugin/<res> is targeted at a file of the same name in the app's external
        // files directory, and that file's path is what gets pushed.
        FileUtils.copyAssetsFileIfNeed(ContextUtil.getContext(), "plugin/" + res, file)
        pushFileToRemote(file.path, isShowToast)
    }

    /**
     * Follows the same flow as pushFileToRemote but sends to the given destination. Progress and
     * success log at info level and failure at error level, and the toasts include dest.name.
     */
    fun pushFileToRemoteDest(
        path: String,
        dest: FileTransferDestination,
        isShowToast: Boolean = true
    ) {
        FileTransferManager.getInstance().pushFileToRemoteDest(
            path, dest,
            object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    LogUtils.i(TAG, "pushFileToRemoteDest[$dest] progress=$progress, path=$path")
                    if (isShowToast) {
                        ToastUtils.showToast("$path -> ${dest.name}: $progress")
                    }
                }

                override fun onSuccess() {
                    LogUtils.i(TAG, "pushFileToRemoteDest[$dest] onSuccess, path=$path")
                    if (isShowToast) {
                        ToastUtils.showToast("$path -> ${dest.name}: onSuccess")
                    }
                }

                override fun onFailure(error: IDJIError) {
                    LogUtils.e(TAG, "pushFileToRemoteDest[$dest] onFailure, path=$path, error=$error")
                    if (isShowToast) {
                        ToastUtils.showToast("$path -> ${dest.name}: $error")
                    }
                }
            }
        )
    }
}
