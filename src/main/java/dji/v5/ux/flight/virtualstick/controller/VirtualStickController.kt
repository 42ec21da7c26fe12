/*
 * Declares the virtual-stick operations the UI layer uses: entering and leaving virtual-stick
 * mode, setting stick positions or advanced parameters, takeoff, landing and state listening.
 * create returns the default implementation, which delegates to the VirtualStickManager gateway.
 */
package dji.v5.ux.flight.virtualstick.controller

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.flightcontroller.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.ux.flight.virtualstick.internal.DefaultVirtualStickController

import kotlin.jvm.JvmStatic

/**
 * 虚拟摇杆控制接口
 */
interface VirtualStickController {
    // 速度等级
    var speedLevel: Double
    // 进入虚拟摇杆
    fun enable(callback: CommonCallbacks.CompletionCallback)
    // 退出虚拟摇杆
    fun disable(callback: CommonCallbacks.CompletionCallback)
    // 左摇杆的位置
    fun setLeftPosition(horizontal: Int, vertical: Int)
    // 右摇杆的位置
    fun setRightPosition(horizontal: Int, vertical: Int)
    // 高级模式参数
    fun sendAdvancedParam(param: VirtualStickFlightControlParam)
    // 是否高级模式
    fun setAdvancedModeEnabled(isEnabled: Boolean)
    // 起飞
    fun startTakeoff(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>)
    // 降落
    fun startLanding(callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>)
    // 状态监听
    fun addStateListener(listener: VirtualStickStateListener)
    // 取消状态监听
    fun removeStateListener(listener: VirtualStickStateListener)

    /**
     * create builds a new instance on every call, so state listeners added to one instance are not
     * seen by another.
     */
    companion object {
        @JvmStatic
        fun create(): VirtualStickController = DefaultVirtualStickController()
    }
}
