/*
 * Connects a screen to the aircraft camera's media library through the DJI SDK, and holds the
 * near, medium and far labelled photos that are uploaded together. init or switchStorage picks a
 * storage location, and enableWith points the media manager at it, registers the list-state
 * listener and enables the manager. The listener and updateMediaFileList feed mediaFileListData,
 * which getMediaFileList reads. Connection state and serial number come from KeyManager into
 * StateFlow and LiveData. A counter shared by all instances keeps the manager enabled while any
 * instance holds it, and destroy, run once from onCleared, releases everything and disables the
 * manager when the last holder leaves.
 */
package com.fenlerex.plugin.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenlerex.plugin.data.model.MediaBean
import com.fenlerex.plugin.data.model.Rect
import com.fenlerex.plugin.data.model.UploadResponse
import com.fenlerex.plugin.data.model.XMPData
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadType
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.TextUtils

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.camera.CameraStorageInfos
import dji.sdk.keyvalue.value.camera.CameraStorageLocation
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.file.FileListRequestTimeOrderType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileFilter
import dji.v5.manager.datacenter.media.MediaFileListData
import dji.v5.manager.datacenter.media.MediaFileListDataSource
import dji.v5.manager.datacenter.media.MediaFileListState
import dji.v5.manager.datacenter.media.MediaFileListStateListener
import dji.v5.manager.datacenter.media.PullMediaFileListParam

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MediaViewModel(private val repository: ProjectRepository) : ViewModel() {

    /**
     * Starts as Idle, becomes Loading during uploadLabel, then holds the repository result; a
     * success is replaced by Idle straight after the selections are cleared.
     */
    private val _uploadResult = MutableStateFlow<NetworkResult<List<UploadResponse>>>(NetworkResult.Idle())
    val uploadResult: StateFlow<NetworkResult<List<UploadResponse>>> = _uploadResult.asStateFlow()
    /**
     * The three bean flows are filled by updateMediaBean, keyed 1, 2 and 3, and all are reset
     * together by clearSelections after a successful upload.
     */
    private val _nearBean = MutableStateFlow<MediaBean?>(null)
    val nearBean = _nearBean.asStateFlow()
    private val _mediumBean = MutableStateFlow<MediaBean?>(null)
    val mediumBean = _mediumBean.asStateFlow()
    private val _farBean = MutableStateFlow<MediaBean?>(null)
    val farBean = _farBean.asStateFlow()
    private val _syncState = MutableStateFlow(MediaFileListState.UNKNOWN)
    val syncState: StateFlow<MediaFileListState> = _syncState.asStateFlow()
    private val _isAircraftConnected = MutableStateFlow(false)
    val isAircraftConnected: StateFlow<Boolean> = _isAircraftConnected.asStateFlow()
    var aircraftSerialNumber = MutableLiveData<String>("unknown")
    private val TAG = "MediaViewModel"
    var mediaFileListData = MutableLiveData<MediaFileListData>()
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    /**
     * Last source given to enableWith, and the fallback when the camera reports no storage type,
     * reports UNKNOWN or the query fails; SDCARD until the first enable.
     */
    var location = CameraStorageLocation.SDCARD
        private set
    val storageInfo = MutableLiveData<String>()
    var storageTypes: List<CameraStorageLocation> = emptyList()
        private set
    /**
     * These three flags make enableWith repeatable and destroy run once. Registration and the
     * playback count happen at most once per instance, however many times the storage is switched.
     */
    private var listenerAdded = false
    private var holdingPlayback = false
    private var destroyed = false

    companion object {
        /**
         * Shared across all instances: the number of view models that currently hold the media
         * manager enabled. destroy disables the manager only when this count reaches zero.
         */
        private var playbackUsers = 0
    }

    /**
     * Mirrors every state into syncState. Only UP_TO_DATE publishes the manager's list, using
     * postValue because the SDK may call back off the main thread.
     */
    private val listStateListener = MediaFileListStateListener { state ->
        _syncState.value = state
        if (state == MediaFileListState.UP_TO_DATE) {
            mediaFileListData.postValue(MediaDataCenter.getInstance().mediaManager.mediaFileListData)
        } else {
            Log.d(TAG, "获取飞机媒体库状态： $state")
        }
    }

    override fun onCleared() {
        super.onCleared()
        destroy()
    }

    /**
     * Sets enabled to false first, so observers wait until the new source's enable call succeeds
     * before they use the manager.
     */
    fun switchStorage(loc: CameraStorageLocation) {
        MediaIndexResolver.clear()
        _enabled.value = false
        init(loc)
    }

    fun init(loc: CameraStorageLocation? = null) {
        // With an explicit location, the camera query is skipped. Otherwise the current storage
        // type decides the source, for example UNKNOWN with location SDCARD gives SDCARD.
        if (loc != null) { enableWith(loc); return }
        KeyManager.getInstance().getValue(
            CameraKey.KeyCameraStorageInfos.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<CameraStorageInfos> {
                override fun onSuccess(t: CameraStorageInfos?) {
                    val list = t?.cameraStorageInfoList
                    val desc = list?.joinToString(" | ") {
                        "${it.storageType}:${it.storageState} 剩余${it.storageLeftCapacity}MB 可拍${it.availablePhotoCount}"
                    } ?: "null"
                    Log.i(TAG, "camera storage: current=${t?.currentStorageType} [$desc]")
                    storageInfo.postValue("current=${t?.currentStorageType} [$desc]")
                    // Storage entries with a null type are dropped. A null info list leaves
                    // storageTypes empty.
                    storageTypes = list?.mapNotNull { it.storageType } ?: emptyList()
                    val cur = t?.currentStorageType.let { if (it == null || it == CameraStorageLocation.UNKNOWN) location else it }
                    // Both callbacks hop onto viewModelScope, which runs on the main thread,
                    // because enableWith writes mediaFileListData.value, and that must happen on
                    // the main thread.
                    viewModelScope.launch { enableWith(cur) }
                }
                override fun onFailure(e: IDJIError) {
                    Log.w(TAG, "storage infos failed: ${e.description()}, use $location")
                    viewModelScope.launch { enableWith(location) }
                }
            }
        )
    }

    /** 设置媒体数据源并启用媒体管理器 */
    private fun enableWith(loc: CameraStorageLocation) {
        // Recorded before enabling, so later fallbacks in init reuse the most recently chosen
        // source even if enable fails.
        location = loc
        Log.i(TAG, "media source: $loc")
        val m = MediaDataCenter.getInstance().mediaManager
        m.setMediaFileDataSource(
            MediaFileListDataSource.Builder()
                .setIndexType(ComponentIndexType.LEFT_OR_MAIN)
                .setLocation(loc).build()
        )
        if (!listenerAdded) {
            m.addMediaFileListStateListener(listStateListener)
            listenerAdded = true
        }
        if (!holdingPlayback) {        // 幂等:每个实例只+1一次
            holdingPlayback = true
            playbackUsers++
        }
        // Enable is asynchronous. enabled turns true only in the success callback, while the list
        // below is read at once and may still be stale or empty.
        m.enable(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.i(TAG, "media manager enabled")
                _enabled.value = true
            }
            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "media manager enable failed: ${error.errorCode()} ${error.description()}")
                _enabled.value = false
            }
        })
        mediaFileListData.value = m.mediaFileListData
    }

    /**
     * Requests photos only, newest first, starting at index for count files. The success callback
     * always passes true and carries no files. Callers read the list afterwards through
     * updateMediaFileList or the listener's UP_TO_DATE post.
     */
    fun pullMediaFileListFromCamera(
        index: Int,
        count: Int,
        onSuccess: (Boolean) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val param =
            PullMediaFileListParam.Builder()
                .filter(MediaFileFilter.PHOTO)
                //设置起始媒体文件索引
                .mediaFileIndex(index)
                //设置拉取的媒体文件数量
                .count(count)
                //设置由新到旧排序
                .orderType(FileListRequestTimeOrderType.NEW_FIRST)
                .build()
        MediaDataCenter.getInstance().mediaManager.pullMediaFileListFromCamera(
            param,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    Log.d(TAG, "pull meida files success!")
                    onSuccess.invoke(true)
                }

                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "pull media error: ${error.description()}")
                    onFailure.invoke(error.description())
                }

            })
    }

    fun stopPullMediaFileList(){
        MediaDataCenter.getInstance().mediaManager.stopPullMediaFileListFromCamera()
    }

    /**
     * Sets the value at once (call it on the main thread), so a getMediaFileList call made right
     * after this sees the manager's current list.
     */
    fun updateMediaFileList() {
        mediaFileListData.value = MediaDataCenter.getInstance().mediaManager.mediaFileListData
    }


    // 获取全量图片文件数据 (List<MediaFile>)
    val mediaFileList: List<MediaFile>
        get() {
        // Returns an empty list when nothing has been published yet or the published data has no
        // file list.
        val fileData = mediaFileListData.value?.data
        return fileData ?: emptyList()
    }



    fun startListening() {
        // Cancels any earlier listener registered under this holder, so repeated calls do not
        // stack duplicate connection callbacks.
        KeyManager.getInstance().cancelListen(this)
        KeyManager.getInstance().listen(
            FlightControllerKey.KeyConnection.create(),
            this
        ) { _, newValue ->
            newValue?.let {
                _isAircraftConnected.value = it
                // 连接成功后自动去取一次SN
                if (it) {
                    fetchSerialNumber()
                }
            }
        }
    }


    fun fetchConnectionStatus() {
        KeyManager.getInstance().getValue(
            FlightControllerKey.KeyConnection.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<Boolean> {
                override fun onSuccess(t: Boolean) {
                    viewModelScope.launch {
                        Log.d(TAG, "获取飞机连接状态： $t")
                        _isAircraftConnected.value = t
                    }
                }
                override fun onFailure(error: IDJIError) {
                    viewModelScope.launch {
                        Log.e(TAG, "获取飞机连接状态失败： ${error.description()}")
                        _isAircraftConnected.value = false
                    }
                }

            }
        )
    }

    private fun fetchSerialNumber() {
        KeyManager.getInstance().getValue(
            FlightControllerKey.KeySerialNumber.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<String> {
                override fun onSuccess(sn: String) {
                    viewModelScope.launch {
                        Log.i(TAG, "获取飞机SN: $sn")
                        // An empty serial is stored as "Unknown" so observers never see a blank
                        // string, and a failed fetch gives the same value.
                        if (sn.isEmpty()){
                            aircraftSerialNumber.postValue("Unknown")
                        } else {
                            aircraftSerialNumber.postValue(sn)
                        }
                    }
                }
                override fun onFailure(error: IDJIError) {
                    viewModelScope.launch {
                        Log.e(TAG, "获取飞机SN失败： ${error.description()}")
                        aircraftSerialNumber.postValue("Unknown")
                    }
                }
            }
        )
    }

    /**
     * 处理打标结果
     * @param filePath 文件路径
     * @param mediaFile 媒体文件对象
     * @param labelInfo 标签信息
     * @param onGpsReady 更新MediaBean后的回调
     */
    private fun processLabelResult(imgType: Int, filePath: String, mediaFile: MediaFile, labelInfo: ArrayList<Rect>, onGpsReady: () -> Unit) {
        // The bean starts with zero coordinates. The XMP callbacks write lon and lat into that
        // same object whenever they fire, and the bean is then stored under its image type and
        // onGpsReady is invoked.
        viewModelScope.launch {
            val imgFile = File(filePath)
            val mediaLabel = MediaBean(imgType, imgFile, 0.0, 0.0, mediaFile, labelInfo)
            downloadMediaXMPInfo(mediaFile, {
                mediaLabel.lon = it.lon
                mediaLabel.lat = it.lat
            }, {
                mediaLabel.lon = 0.0
                mediaLabel.lat = 0.0
            })
            updateMediaBean(imgType, mediaLabel)
            // 调用回调
            onGpsReady()
        }
    }


    fun uploadLabel(
        projectId: Int,
        taskId: Int,
        near: MediaBean,
        medium: MediaBean?,
        far: MediaBean?
    ) {
        // Null medium and far photos are dropped. For example, near a.jpg with medium set and far
        // null gives two beans and the job title "近景 a.jpg 等 2 张"; with near alone the suffix is
        // omitted.
        viewModelScope.launch {
            _uploadResult.value = NetworkResult.Loading()
            val beans = listOfNotNull(near, medium, far)
            val job = UploadQueue.create(
                UploadType.PHOTO,
                "近景 ${near.file.name}${if (beans.size > 1) " 等 ${beans.size} 张" else ""}"
            )
            val res = repository.uploadLabels(job.id, projectId, taskId, beans)
            // The queue job is marked done or failed from the repository result. A failure without
            // a message is recorded as "上传失败", and the failed result stays in uploadResult until
            // the next call.
            if (res is NetworkResult.Success) UploadQueue.done(job.id)
            else UploadQueue.fail(job.id, res.message ?: "上传失败")
            _uploadResult.value = res

            // 上传成功后清空状态
            if (res is NetworkResult.Success) {
                clearSelections()
                _uploadResult.value = NetworkResult.Idle()
            }
        }
    }


    private fun clearSelections() {
        _nearBean.value = null
        _mediumBean.value = null
        _farBean.value = null
    }

    private fun updateMediaBean(type: Int, bean: MediaBean) {
        // Any type other than 1, 2 or 3 is ignored and leaves all three selections unchanged.
        when (type) {
            1 -> _nearBean.value = bean
            2 -> _mediumBean.value = bean
            3 -> _farBean.value = bean
        }
    }

    fun downloadMediaXMPInfo(mediaFile: MediaFile, onSuccess: (XMPData) -> Unit, onFailure: (XMPData) -> Unit) {
        try {
            mediaFile.pullXMPFileDataFromCamera(object : CommonCallbacks.CompletionCallbackWithParam<String> {
                override fun onSuccess(data: String) {
                    // Empty XMP data counts as a success and passes a default-constructed XMPData
                    // instead of calling onFailure.
                    if (data.isEmpty()) {
                        Log.w(TAG, "loading xmp data is empty : $data")
                        onSuccess.invoke(XMPData())
                    } else {
                        // A missing or non-numeric attribute becomes 0.0. The altitude has a
                        // leading plus sign removed first, so "+35.20" parses to 35.2.
                        val lat = TextUtils.extractAttribute(data, "drone-dji:GpsLatitude")?.toDoubleOrNull() ?: 0.0
                        val lon = TextUtils.extractAttribute(data, "drone-dji:GpsLongitude")?.toDoubleOrNull() ?: 0.0
                        val alt = TextUtils
                            .extractAttribute(data, "drone-dji:RelativeAltitude")
                            ?.replace("+", "")
                            ?.toDoubleOrNull() ?: 0.0
                        onSuccess.invoke(XMPData(lat = lat, lon = lon, alt = alt))
                    }
                }
                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "Pull XMP Data onFailure: ${error.errorCode()} ${error.description()}")
                    onFailure.invoke(XMPData())
                }
            })
        } catch (e: Throwable) { // 捕获所有异常，防止崩溃
            Log.e(TAG, "pull xmp threw", e)
            onFailure.invoke(XMPData())
        }
    }

    fun destroy() {
        if (destroyed) return               // 防止重复销毁
        destroyed = true
        // Stops any running list pull and drops the connection listener before the media manager
        // is released.
        stopPullMediaFileList()
        KeyManager.getInstance().cancelListen(this)
        val m = MediaDataCenter.getInstance().mediaManager
        if (listenerAdded) {
            m.removeMediaFileListStateListener(listStateListener)
            listenerAdded = false
        }
        if (holdingPlayback) {
            holdingPlayback = false
            // The counter is decremented and clamped at zero. For example, with two instances
            // holding playback, the first destroy leaves one and keeps the manager enabled, and
            // the second disables it.
            if (--playbackUsers <= 0) {     // 归零才disable
                playbackUsers = 0
                m.disable(object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() { Log.i(TAG, "media manager disabled") }
                    override fun onFailure(error: IDJIError) {
                        Log.w(TAG, "media manager disable failed: ${error.errorCode()}")
                    }
                })
            }
        }
    }
}
