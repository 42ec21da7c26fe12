/*
 * Forwards every gateway call to the SDK's live stream manager or camera stream manager, and turns
 * a runtime protocol config into `LiveStreamSettings`. The object keeps no state of its own. Both
 * managers are looked up through `MediaDataCenter` on each access. Stream control, encoding
 * parameters, protocol settings and status listeners go to the live stream manager. Camera-list
 * listeners, preview surfaces and frame info go to the camera stream manager. The settings that
 * `buildSettings` returns are applied to the SDK only when they are passed to `applySettings`.
 */
package dji.v5.ux.media.livestream.internal

import android.view.Surface

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveStreamType
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.datacenter.livestream.settings.AgoraSettings
import dji.v5.manager.datacenter.livestream.settings.GB28181Settings
import dji.v5.manager.datacenter.livestream.settings.RtmpSettings
import dji.v5.manager.datacenter.livestream.settings.RtspSettings
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.ILiveStreamManager
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig

/**
 * 默认 DJI gateway 实现。
 *
 * 它只是对 DJI manager 的轻量委托。
 */
object DefaultLiveStreamGateway : LiveStreamGateway {
    /**
     * A getter with no backing field, so each call asks `MediaDataCenter.getInstance()` again
     * instead of holding on to the manager reference.
     */
    private val streamManager: ILiveStreamManager
        get() = MediaDataCenter.getInstance().liveStreamManager

    /**
     * Also re-fetched on each access; only the camera-list, surface and frame-info calls use this
     * manager.
     */
    private val cameraManager: ICameraStreamManager
        get() = MediaDataCenter.getInstance().cameraStreamManager

    /**
     * Reads the SDK's own flag directly, so the result is never a locally tracked state.
     */
    override fun isStreaming(): Boolean = streamManager.isStreaming

    override fun startStream(callback: CommonCallbacks.CompletionCallback) = streamManager.startStream(callback)

    /**
     * The nullable callback is passed through as is, so callers may stop the stream without
     * waiting for a result.
     */
    override fun stopStream(callback: CommonCallbacks.CompletionCallback?) = streamManager.stopStream(callback)

    override fun setCameraIndex(cameraIndex: ComponentIndexType) = streamManager.setCameraIndex(cameraIndex)

    /**
     * Maps to the SDK's `setLiveStreamQuality`; the gateway's method names do not always match the
     * SDK's.
     */
    override fun setQuality(quality: StreamQuality) = streamManager.setLiveStreamQuality(quality)

    override fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        streamManager.setLiveStreamScaleType(scaleType)
    }

    override fun setBitrateMode(mode: LiveVideoBitrateMode) = streamManager.setLiveVideoBitrateMode(mode)

    override fun setBitrate(bitrate: Int) = streamManager.setLiveVideoBitrate(bitrate)

    /**
     * This `when` is used as an expression with no `else` branch, so it must cover every
     * `LiveStreamRuntimeConfig` subtype. A new subtype will not compile until it gets a branch
     * here. Each branch sets the stream type together with only the matching protocol's settings;
     * for example, an `Rtmp` config yields type RTMP plus an `RtmpSettings` carrying only its URL.
     */
    override fun buildSettings(config: LiveStreamRuntimeConfig): LiveStreamSettings {
        // A fresh builder is made on every call, so no values carry over from an earlier config.
        val builder = LiveStreamSettings.Builder()
        return when (config) {
            is LiveStreamRuntimeConfig.Rtmp -> builder
                .setLiveStreamType(LiveStreamType.RTMP)
                .setRtmpSettings(RtmpSettings.Builder().setUrl(config.rtmpUrl).build())
                .build()

            is LiveStreamRuntimeConfig.Rtsp -> builder
                .setLiveStreamType(LiveStreamType.RTSP)
                .setRtspSettings(
                    RtspSettings.Builder()
                        .setUserName(config.userName)
                        .setPassWord(config.password)
                        .setPort(config.port)
                        .setMisbEnabled(config.isMisbEnabled)
                        .build(),
                )
                .build()

            is LiveStreamRuntimeConfig.Gb28181 -> builder
                .setLiveStreamType(LiveStreamType.GB28181)
                .setGB28181Settings(
                    GB28181Settings.Builder()
                        .setServerIP(config.serverIp)
                        .setServerPort(config.serverPort)
                        .setServerID(config.serverId)
                        .setAgentID(config.agentId)
                        .setChannel(config.channel)
                        .setLocalPort(config.localPort)
                        .setPassword(config.password)
                        .build(),
                )
                .build()

            is LiveStreamRuntimeConfig.Agora -> builder
                .setLiveStreamType(LiveStreamType.AGORA)
                .setAgoraSettings(
                    AgoraSettings.Builder()
                        .setChannelId(config.channelId)
                        .setToken(config.token)
                        .setUid(config.uid)
                        .setEnableSafety(false)
                        .build(),
                )
                .build()
        }
    }

    /**
     * This is the step that applies a result of `buildSettings` to the SDK.
     */
    override fun applySettings(settings: LiveStreamSettings) = streamManager.setLiveStreamSettings(settings)

    /**
     * Status callbacks come from the live stream manager, not from the camera manager.
     */
    override fun addStatusListener(listener: LiveStreamStatusListener) = streamManager.addLiveStreamStatusListener(listener)

    override fun removeStatusListener(listener: LiveStreamStatusListener) = streamManager.removeLiveStreamStatusListener(listener)

    /**
     * Registered on the camera stream manager, unlike the status listeners.
     */
    override fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        cameraManager.addAvailableCameraUpdatedListener(listener)
    }

    override fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        cameraManager.removeAvailableCameraUpdatedListener(listener)
    }

    /**
     * Binds the given surface to `cameraIndex` with the caller's size and scale type. Nothing is
     * checked here; all arguments go straight to the camera manager.
     */
    override fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    ) {
        cameraManager.putCameraStreamSurface(cameraIndex, surface, width, height, scaleType)
    }

    /**
     * Unbinding is keyed by the surface alone, with no camera index.
     */
    override fun removeCameraStreamSurface(surface: Surface) = cameraManager.removeCameraStreamSurface(surface)

    /**
     * Returns whatever the camera manager gives, including null.
     */
    override fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo? {
        return cameraManager.getAircraftStreamFrameInfo(cameraIndex)
    }
}
