/*
 * Manages one MOP pipeline link to a payload device through PipelineManager and exposes the link
 * state to the UI as StateFlows. Connect calls run on a shared executor. A successful connect
 * saves the Pipeline, marks the link connected and starts a read loop. The loop rebuilds
 * newline-delimited JSON messages from byte chunks and sends each one, by type, to logging, the
 * detection store or the camera-usage state. Outgoing commands are short text strings written on
 * the same executor. interfaceStop gates both reading and sending, stopInterface sets it and
 * disconnects, and initParams clears the connect and retry flags before a new connect cycle.
 */
package com.fenlerex.plugin.mop

import android.annotation.SuppressLint
import android.util.Log

import com.google.gson.Gson
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.remoteviewpage.drawing.ListViewDrawer

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.mop.PipelineDeviceType
import dji.sdk.keyvalue.value.mop.TransmissionControlType
import dji.v5.common.error.IDJIError
import dji.v5.manager.mop.DataResult
import dji.v5.manager.mop.Pipeline
import dji.v5.manager.mop.PipelineManager
import dji.v5.utils.common.DJIExecutor
import dji.v5.utils.common.LogUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object PipelineObject {

    /**
     * Pipeline id passed to connectPipeline and also used as the key to look up the connected
     * Pipeline in getPipelines().
     */
    private const val CHANNEL_ID = 0xC000
    internal const val TAG = "PipelineObject"

    // ==================== UI 相关状态 ====================
    var isRetry = false
    /**
     * Both connect entry points check this first, and while it is true neither starts a
     * connection.
     */
    var isUserCancelledPayload = false // 用户是否手动取消连接
    /**
     * Written by the executor callback in connect, by stopInterface and by initParams.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected = _isConnected.asStateFlow()

    // 相机是否正在使用状态
    private val _isCameraUsed = MutableStateFlow(false)
    val isCameraUsed = _isCameraUsed.asStateFlow()

    /**
     * Set true on the first received detection; nothing in this object sets it back to false.
     */
    private val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()
    // 记录触发数据同步时的时间戳
    var syncStartTimestamp = 0L

    /**
     * Incremented once per "json" message; never reset here.
     */
    private val _syncedCount = MutableStateFlow(0)
    val syncedCount = _syncedCount.asStateFlow()

    private val _toastMessage = MutableStateFlow("")
    val toastMessage = _toastMessage.asStateFlow()

    private val _initStatus = MutableStateFlow(false)
    val initStatus = _initStatus.asStateFlow()

    /**
     * Never reset, so the connection listener is registered at most once per process.
     */
    private var listenerInited = false
    fun updateInitStatus(status: Boolean) {
        _initStatus.value = status
    }

    fun initListener() {
        if (listenerInited) return
        listenerInited = true
        PipelineManager.getInstance().addPipelineConnectionListener { result ->
            LogUtils.i(TAG, result.values)
        }
    }

    /**
     * Makes a single attempt and returns at once; the outcome arrives later through isConnected,
     * and unlike the retry path it does not open the camera.
     */
    @Synchronized
    fun connectChannel() {
        if(isUserCancelledPayload) return
        if (isConnected.value) return
        ListViewDrawer.printLog("开始连接妙算设备", "I", TAG)
        connect(COMPONENT_INDEX, CHANNEL_ID, DEVICE_TYPE, CONTROL_TYPE)
        isUserCancelledPayload = false
    }

    /**
     * With the defaults the worst case is 3 attempts of 2000 ms polling plus 2 waits of 3000 ms,
     * about 12 s before giving up.
     */
    fun connectChannelWithRetry(maxAttempts: Int = 3, retryDelayMillis: Long = 3000L) {
        // 如果用户主动取消了连接，不执行重试
        if(isUserCancelledPayload) return

        if (isConnected.value) return
        // isRetry is cleared only after every attempt fails or by initParams, so after a success
        // later calls return here.
        if (isRetry) return
        isRetry = true
        // A stop left by an earlier stopInterface (a dropped link, a closed screen) must not end this
        // new request before its first attempt; a successful connect clears it the same way.
        interfaceStop = false

        CoroutineScope(Dispatchers.IO).launch {
            var attempts = 0
            var success = false

            // The loop also ends early if interfaceStop becomes true, for example after
            // stopInterface.
            while (attempts < maxAttempts && !success && !interfaceStop) {
                attempts++
                ListViewDrawer.printLog("开始连接妙算设备 (第 $attempts/$maxAttempts 次尝试)", "I", TAG)
                isUserCancelledPayload = false
                connect(COMPONENT_INDEX, CHANNEL_ID, DEVICE_TYPE, CONTROL_TYPE)

                // 等待连接结果
                val checkInterval = 200L
                val timeout = 2000L
                var waited = 0L

                // Polls every 200 ms for up to 2000 ms, so at most 10 checks per attempt.
                while (waited < timeout) {
                    if (isConnected.value) {
                        success = true
                        break
                    }
                    delay(checkInterval)
                    waited += checkInterval
                }

                // No pause follows the last attempt, so failure is reported right after its
                // polling ends.
                if (!success && attempts < maxAttempts) {
                    ListViewDrawer.printLog("第 $attempts 次连接未成功，准备重试...", "W", TAG)
                    delay(retryDelayMillis)
                }
            }

            // 连接成功后执行相关操作
            if (success) {
                ListViewDrawer.printLog("妙算设备MOP通道连接成功", "I", TAG)
                openCamera()
                // initStatus is raised only if the store already holds detections; otherwise it is
                // left unchanged.
                if(PayloadDetectionStore.size()>0){
                    updateInitStatus(true)
                }
            }

            // 如果重试全部失败
            if (!success && !isConnected.value) {
                // Reached only when every attempt failed; clearing isRetry lets a later call start
                // a new retry loop.
                ListViewDrawer.printLog("连接妙算设备失败，已达到最大重试次数 ($maxAttempts)", "E", TAG)
                isRetry = false
            }
        }
    }

    /**
     * connectPipeline blocks, so it runs on the executor; a null error means the link is up.
     */
    private fun connect(
        compIndex: ComponentIndexType,
        id: Int,
        deviceType: PipelineDeviceType,
        controlType: TransmissionControlType,
    ) {
        executorService.execute {
            val error = PipelineManager.getInstance().connectPipeline(
                compIndex, id,deviceType,  controlType
            )
            if (error == null) {
                val param = Param(
                    compIndex, id, controlType, deviceType
                )
                // The Pipeline is saved before interfaceStop is cleared and readData starts, so
                // the read loop finds it.
                interfacePipeline = PipelineManager.getInstance().getPipelines()[id]
                interfaceParam = param
                // Clears a stop flag left by an earlier stopInterface; otherwise readData would
                // return at once.
                interfaceStop = false
                // The sync starts again: the mark is taken anew from this link's first detection.
                syncStartTimestamp = 0
                _isConnected.value = true
                ListViewDrawer.printLog("秒算设备MOP通道已连接, 开始同步数据", "I", TAG)
                // readData runs on this executor thread and keeps it until the loop stops.
                readData()
            } else {
                _isConnected.value = false
                LogUtils.e(TAG, "mop error，result=$error")
                ListViewDrawer.printLog("秒算设备MOP通道连接失败.", "E", TAG)
            }
        }
    }


    // ==================== 数据接收 ====================
    private val data = ByteArray(0x4A3C)
    private val pendingBytes = java.io.ByteArrayOutputStream()
    /**
     * Shared by connect, sendData and disconnectInterface.
     */
    private val executorService: ExecutorService = DJIExecutor.getExecutorFor(DJIExecutor.Purpose.URGENT)

    /**
     * Reads into the fixed data buffer, so each chunk is at most its size, then calls itself (a
     * tail call, compiled to a loop) until interfaceStop is set. A positive length is decoded and
     * parsed, zero is logged and read again, and a negative length either retries on TIMEOUT or
     * stops the interface.
     */
    private tailrec fun readData() {
        if (interfaceStop) {
            return
        }
        val pipeline = interfacePipeline ?: return
        // A null result is replaced by a default DataResult so length and error can be read
        // without null checks.
        val result = pipeline.readData(data) ?: DataResult()

        val length = result.length

        if (length > 0) {
            // Only whole lines are decoded: a character split across two chunks waits for its rest.
            pendingBytes.write(data, 0, length)
            val bytes = pendingBytes.toByteArray()
            val cut = bytes.lastIndexOf('\n'.code.toByte()) + 1
            pendingBytes.reset(); pendingBytes.write(bytes, cut, bytes.size - cut)
            val chunk = String(bytes, 0, cut, Charsets.UTF_8)
            processStreamChunk(chunk)
        } else if (length == 0) {
            LogUtils.e(TAG, "can not read anything")
        } else {
            val djiError: IDJIError? = result.error
            // Any error other than TIMEOUT, including a null error, stops and disconnects the
            // link; TIMEOUT falls through to the next read.
            if (djiError?.errorCode() != "TIMEOUT") {
                LogUtils.e(TAG, "mop error，result=$result")
                if (!interfaceStop) {
                    stopInterface()
                    return
                }
            }
        }
        if (!interfaceStop) {
            readData()
        }
    }

    /**
     * Returns early when stopped; the write itself runs on the executor, so a failure is only
     * logged and never reported to the caller.
     */
    private fun sendData(dataToSend: ByteArray) {
        if (interfaceStop) {
            LogUtils.i(TAG, "MOP is not connected, please trigger connection first and try again")
            return
        }
        executorService.submit {
            val pipeline = interfacePipeline
            if (pipeline == null) {
                LogUtils.i(
                    TAG, "MOP is not connected, please trigger connection first and try again"
                )
                return@submit
            }
            val result = pipeline.writeData(dataToSend)

            if (result?.error != null) {
                LogUtils.e(TAG, "sendData error:" + result.error)
            } else {
                LogUtils.i(TAG, "sendData success, length is:" + result?.length)
            }
        }
    }

    /**
     * Called automatically after a successful retry connect; the payload is the plain bytes of
     * "open".
     */
    fun openCamera(){
        ListViewDrawer.printLog("向妙算发送开启相机指令", "I", TAG)
        sendData("open".toByteArray())
    }
    fun closeCamera(){
        ListViewDrawer.printLog("向妙算发送关闭相机指令", "I", TAG)
        sendData("close".toByteArray())
    }

    // ==================== 协议解析 ====================
    private val gson = Gson()
    private val stringBuffer = StringBuilder()

    /**
     * Example: the buffer holds "x" and the chunk "\n{a}\n{b" arrives, so completePart is
     * "x\n{a}", both lines are parsed, and "{b" waits in the buffer for the next chunk.
     */
    private fun processStreamChunk(chunk: String) {
        // 将新数据追加到缓冲区
        stringBuffer.append(chunk)

        // 查找最后一个换行符确保只处理完整的段落
        val completeData = stringBuffer.toString()
        val lastNewlineIndex = completeData.lastIndexOf('\n')

        if (lastNewlineIndex != -1) {
            // 提取完整部分（包含最后一个换行符前的所有字符）
            val completePart = completeData.substring(0, lastNewlineIndex)

            // 将处理过的数据从缓冲区移除
            stringBuffer.delete(0, lastNewlineIndex + 1)

            // 按行分割处理每个可能的JSON块
            for (line in completePart.split("\n")) {
                if (line.isBlank()) continue

                // 分离行前缀（如"data:"）
                val jsonString = line.removePrefix("data:").trim()
                parseAndHandleMessage(jsonString)
            }
        }
    }

    /**
     * Both Gson errors and the !! on a missing message land in the catch, so one bad line is
     * logged and the following lines still get processed.
     */
    private fun parseAndHandleMessage(jsonLine: String) {
        try {
            val baseMessage = gson.fromJson(jsonLine, BaseMessage::class.java)
            when (baseMessage.type) {
                "log" -> {
                    LogUtils.i(TAG, "收到日志 [${baseMessage.level}]: ${baseMessage.message}")
                    ListViewDrawer.printLog(baseMessage.message!!, baseMessage.level, TAG)
                }

                "json" -> {
                    LogUtils.i(TAG, "收到JSON数据: ${baseMessage.message}")
                    // 为检测数据打上接收时间戳并存入仓库
                    val detection = baseMessage.detection
                    // The receive time on the phone overwrites any timestamp in the detection.
                    val ts = System.currentTimeMillis()
                    detection?.timestamp = ts
                    _syncedCount.value++
                    _syncing.value = true
                    // Called even when detection is null.
                    PayloadDetectionStore.put(detection)
                    PayloadDetectionStore.notifyChanged()
                    // Set only while it is 0 or negative, so it keeps the time of the first
                    // detection after each connect.
                    if(syncStartTimestamp<=0) syncStartTimestamp = ts
                    Log.d(TAG, "stored ${detection?.fileName}: ${detection?.boxes?.size} boxes")
                }

                "camera" -> {
                    LogUtils.i(TAG, "收到相机使用状态: ${baseMessage.message}")
                    // Only the exact text "open" counts as in use; any other message means the
                    // camera is released.
                    val isUsed = baseMessage.message!! == "open"
                    if (isUsed) ListViewDrawer.printLog(
                        "妙算设备正在使用相机，APP无法获取媒体库数据。",
                        "W",
                        TAG
                    )
                    else ListViewDrawer.printLog(
                        "妙算设备已释放权限，APP可以获取媒体库数据。",
                        baseMessage.level,
                        TAG
                    )
                    _isCameraUsed.value = isUsed
                }

                else -> {
                    LogUtils.w(TAG, "未知消息类型: ${baseMessage.type}")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "JSON 解析失败: $jsonLine, 错误: ${e.message}")
        }
    }

    /**
     * Uses the saved Param so the disconnect arguments match the connect arguments; the result is
     * handled on the main thread.
     */
    @SuppressLint("CheckResult")
    private fun disconnectInterface() {
        val param = interfaceParam
            ?: return
        executorService.execute {
            LogUtils.d(TAG, "start to disconnect interface pipeline")
            val result = PipelineManager.getInstance().disconnectPipeline(param.index, param.id, param.deviceType, param.transmissionControlType)
            AndroidSchedulers.mainThread().scheduleDirect {
                if (result == null) {
                    interfacePipeline = null
                    interfaceParam = null
                    LogUtils.d(TAG, "disconnectInterface: disconnect successful")
                } else {
                    // On failure the pipeline and Param are kept and interfaceStop is reset, so a
                    // later stopInterface can try to disconnect again.
                    interfaceStop = false
                    LogUtils.d(TAG, "disconnectInterface: Error disconnecting: $result")
                }
            }
        }
    }

    // 在需要的时候停止数据获取通道
    @Volatile
    private var interfaceStop = false

    /**
     * Repeated calls while already stopped do nothing.
     */
    fun stopInterface() {
        if (!interfaceStop) {
            interfaceStop = true
            _isConnected.value = false
            disconnectInterface()
        }
    }

    // ==================== 链路信息 ====================
    private var interfaceParam: Param? = null
    private var interfacePipeline: Pipeline? = null

    /**
     * Resets only the UI flags; interfaceStop and the saved pipeline are left unchanged.
     */
    fun initParams(){
        _isConnected.value = false
        isUserCancelledPayload = false
        isRetry = false
    }

    // ==================== 数据类 ====================
    data class BaseMessage(
        val type: String?,      // 消息类型 (log|camera|json)
        val level: String?,     // 日志级别
        val message: String?,   // 消息内容
        val detection: PayloadDetection? // 内联检测数据 (仅 JSON 类型使用)
    )

    /**
     * Holds the exact connectPipeline arguments so disconnectInterface can repeat them.
     */
    data class Param(
        var index: ComponentIndexType, var id: Int,
        var transmissionControlType: TransmissionControlType,
        var deviceType: PipelineDeviceType
    )

    // ==================== 设备配置 ====================
    // 秒算设备MOP使用参数
    internal val DEVICE_TYPE = PipelineDeviceType.PAYLOAD
    /**
     * Together with CHANNEL_ID and DEVICE_TYPE, these are the fixed arguments for every connect.
     */
    internal val COMPONENT_INDEX = ComponentIndexType.LEFT_OR_MAIN

    internal val CONTROL_TYPE = TransmissionControlType.STABLE
}
