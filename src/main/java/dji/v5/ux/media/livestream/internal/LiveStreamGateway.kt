/*
 * Declares the SDK operations the live streaming layer needs, so callers depend on this interface
 * rather than on the managers themselves. `DefaultLiveStreamGateway` implements it by plain
 * delegation. The methods fall into stream start and stop, encoding parameters such as camera,
 * quality, scale type and bitrate, protocol settings, listener registration, and preview surface
 * binding. Protocol settings take two calls: `buildSettings` turns a `LiveStreamRuntimeConfig`
 * into `LiveStreamSettings`, and `applySettings` then sends that object to the SDK. Building alone
 * does not change the SDK.
 */
package dji.v5.ux.media.livestream.internal

import android.view.Surface

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig

/**
 * 直播末端所需的 DJI 能力集合。
 */
interface LiveStreamGateway {
    /** 查询 SDK 侧当前直播流状态。 */
    fun isStreaming(): Boolean

    /** 请求 SDK 开始直播流。 */
    fun startStream(callback: CommonCallbacks.CompletionCallback)

    /** 请求 SDK 停止直播流。 */
    fun stopStream(callback: CommonCallbacks.CompletionCallback?)

    /** 切换 SDK 当前编码相机。 */
    fun setCameraIndex(cameraIndex: ComponentIndexType)

    /** 设置直播清晰度。 */
    fun setQuality(quality: StreamQuality)

    /** 设置比例适配模式。 */
    fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType)

    /** 设置码率模式。 */
    fun setBitrateMode(mode: LiveVideoBitrateMode)

    /** 设置自定义码率。 */
    fun setBitrate(bitrate: Int)

    /** 从运行时协议配置构造 DJI `LiveStreamSettings`。 */
    fun buildSettings(config: LiveStreamRuntimeConfig): LiveStreamSettings

    /** 将构造完成的协议 settings 下发给 SDK。 */
    fun applySettings(settings: LiveStreamSettings)

    /** 监听 SDK 直播状态回调。 */
    fun addStatusListener(listener: LiveStreamStatusListener)

    /** 移除直播状态监听。 */
    fun removeStatusListener(listener: LiveStreamStatusListener)

    /** 监听可用相机列表变化。 */
    fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)
    /**
     * Counterpart of `addAvailableCameraListener`; it takes the listener instance that was
     * registered there.
     */
    fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)

    /** 将 UI 提供的 surface 绑定给指定相机索引。 */
    fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    )

    /** 解除 UI surface 与相机流的绑定。 */
    fun removeCameraStreamSurface(surface: Surface)

    /** 查询指定相机的流帧信息。 */
    fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo?
}
