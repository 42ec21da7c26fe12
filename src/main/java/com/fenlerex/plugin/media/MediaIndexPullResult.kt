/*
 * Turns a camera photo-list pull into a suspending Boolean. The state listener is registered
 * before the pull starts. Whichever of the listener, the failure callback or a thrown exception
 * finishes first resumes the coroutine and unregisters the listener. The isActive checks keep a
 * second finisher from resuming again.
 */
package com.fenlerex.plugin.media

import android.util.Log
import dji.sdk.keyvalue.value.file.FileListRequestTimeOrderType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.MediaFileFilter
import dji.v5.manager.datacenter.media.MediaFileListState
import dji.v5.manager.datacenter.media.MediaFileListStateListener
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.IMediaManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Resumes with true once the list has started updating and reached UP_TO_DATE, false if the pull fails.
internal suspend fun pullMediaIndexResult(
    manager: IMediaManager,
    startIndex: Int,
): Boolean = suspendCancellableCoroutine { cont ->
    var sawUpdating = false

    // An UP_TO_DATE reported before any UPDATING or pull success is ignored, so a list that is
    // already current when the listener attaches does not end the wait.
    val listener = object : MediaFileListStateListener {
        override fun onUpdate(state: MediaFileListState) {
            if (state == MediaFileListState.UPDATING) {
                sawUpdating = true
            }
            if (state == MediaFileListState.UP_TO_DATE && sawUpdating) {
                manager.removeMediaFileListStateListener(this)
                if (cont.isActive) {
                    cont.resume(true)
                }
            }
        }
    }

    // Registering before the pull means state changes raised during the pull are not missed;
    // cancellation removes the listener again.
    manager.addMediaFileListStateListener(listener)
    cont.invokeOnCancellation {
        manager.removeMediaFileListStateListener(listener)
    }

    // Requests up to 100 photos from startIndex, newest first.
    val param = PullMediaFileListParam.Builder()
        .filter(MediaFileFilter.PHOTO)
        .mediaFileIndex(startIndex)
        .count(100)
        .orderType(FileListRequestTimeOrderType.NEW_FIRST)
        .build()

    try {
        manager.pullMediaFileListFromCamera(param, object : CommonCallbacks.CompletionCallback {
            // A successful request also sets the flag, so a later UP_TO_DATE completes the wait
            // even if UPDATING was never reported.
            override fun onSuccess() {
                sawUpdating = true
            }

            override fun onFailure(error: IDJIError) {
                Log.w("MediaIndexResolver", "pull index=$startIndex failed: ${error.errorCode()}")
                manager.removeMediaFileListStateListener(listener)
                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        })
    } catch (error: Throwable) {
        Log.e("MediaIndexResolver", "pull index=$startIndex threw", error)
        manager.removeMediaFileListStateListener(listener)
        if (cont.isActive) {
            cont.resume(false)
        }
    }
}
