/*
 * Keeps one shared, observable snapshot of the connected aircraft, built from DJI SDK key
 * listeners and one-shot reads. start() clears old listeners, subscribes every key under one
 * holder object, then reads the connection once. Each callback merges its own field into the
 * StateFlow through update, so callbacks arriving together don't overwrite each other's fields.
 * refresh() pulls the fields that are not streamed, stop() cancels everything and resets, and the
 * Once getters prefer cached values before reading the SDK directly.
 */
package com.fenlerex.plugin.aircraft

import android.util.Log

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.et.get
import dji.v5.et.listen
import dji.v5.manager.KeyManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object AircraftInfo {

    private const val TAG = "AircraftInfo"
    /**
     * A single token owns every listener registered here, so the one cancelListen call in stop()
     * removes them all.
     */
    private val listenerHolder = Any()

    /**
     * Immutable snapshot whose fields default to false or null, so State() means disconnected with
     * nothing known.
     */
    data class State(
        val connected: Boolean = false,
        val productType: ProductType? = null,
        val cameraType: CameraType? = null,
        val serialNumber: String? = null,
        val location: LocationCoordinate3D? = null,
        val compassHeading: Double? = null,
        val rtkTakeoffAltitude: Double? = null,
        val homeLocation: LocationCoordinate2D? = null
    ) {
        // Computed on each access and null whenever connected is false, even if product and camera
        // values are still held.
        val modelName: String?
            get() = if (connected) modelNameOf(productType, cameraType) else null
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    @Synchronized
    fun start() {
        val km = KeyManager.getInstance()

        // Calling stop first means a repeated start never stacks duplicate listeners and always
        // begins from an empty State.
        stop()

        km.listen(FlightControllerKey.KeyConnection.create(), listenerHolder) { _, new ->
            val on = new == true
            // A disconnect wipes every field; a connect keeps the current snapshot and leaves
            // connected to be set to true by refresh's own read.
            _state.update { if (on) it else State() }
            if (on) refresh()
        }
        km.listen(ProductKey.KeyProductType.create(), listenerHolder) { _, t ->
            _state.update { it.copy(productType = t?.takeIf(::isKnown)) }
        }
        km.listen(CameraKey.KeyCameraType.create(), listenerHolder) { _, t ->
            _state.update { it.copy(cameraType = t) }
        }
        
        // 实时监听地理位置 (3D)
        FlightControllerKey.KeyAircraftLocation3D.create().listen(listenerHolder) { loc ->
            _state.update { it.copy(location = loc) }
        }
        // 实时监听指南针航向
        FlightControllerKey.KeyCompassHeading.create().listen(listenerHolder) { heading ->
            _state.update { it.copy(compassHeading = heading) }
        }
        // 实时监听 RTK 起飞高度
        RtkMobileStationKey.KeyRTKTakeoffAltitudeInfo.create().listen(listenerHolder) { info ->
            _state.update { it.copy(rtkTakeoffAltitude = info?.altitude) }
        }
        // 实时监听 Home 点位置
        FlightControllerKey.KeyHomeLocation.create().listen(listenerHolder) { home ->
            _state.update { it.copy(homeLocation = home) }
        }

        // The current connection is read once here as well; a false, null or failed result leaves
        // the State reset by stop.
        km.getValue(FlightControllerKey.KeyConnection.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<Boolean> {
                override fun onSuccess(on: Boolean?) {
                    if (on == true) {
                        _state.update { it.copy(connected = true) }
                        refresh()
                    }
                }

                override fun onFailure(error: IDJIError) {
                    Log.w(TAG, "connection check failed: ${error.errorCode()}")
                }
            })

        Log.i(TAG, "AircraftManager started listening successfully.")
    }

    /**
     * Also run by start, so subscribers briefly see a disconnected State before new values arrive.
     */
    fun stop() {
        Log.i(TAG, "AircraftManager stopListening")
        KeyManager.getInstance().cancelListen(listenerHolder)
        // 停止后重置所有信息
        _state.value = State()
    }

    /**
     * Fires four independent async reads whose results may land in any order; each touches only
     * its own field, and failures keep the previous value.
     */
    fun refresh() {
        val km = KeyManager.getInstance()

        km.getValue(FlightControllerKey.KeyConnection.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<Boolean> {
                override fun onSuccess(on: Boolean?) {
                    _state.update { it.copy(connected = on == true) }
                }

                override fun onFailure(error: IDJIError) {}
            })

        km.getValue(ProductKey.KeyProductType.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<ProductType> {
                override fun onSuccess(t: ProductType?) {
                    _state.update { it.copy(productType = t?.takeIf(::isKnown)) }
                }

                override fun onFailure(e: IDJIError) {}
            })

        km.getValue(CameraKey.KeyCameraType.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<CameraType> {
                override fun onSuccess(t: CameraType?) {
                    _state.update { it.copy(cameraType = t) }
                }

                override fun onFailure(e: IDJIError) {}
            })

        km.getValue(FlightControllerKey.KeySerialNumber.create(),
            object : CommonCallbacks.CompletionCallbackWithParam<String> {
                override fun onSuccess(sn: String?) {
                    // A blank serial number is stored as null.
                    _state.update { it.copy(serialNumber = sn?.takeIf { s -> s.isNotBlank() }) }
                }

                override fun onFailure(e: IDJIError) {}
            })
    }

    /**
     * 优先返回已缓存的位置，否则从 SDK 同步读取
     */
    fun getAircraftLocationOnce(): LocationCoordinate3D? {
        // The SDK get runs only while the cached field is still null, for example before the first
        // listener callback.
        return _state.value.location ?: FlightControllerKey.KeyAircraftLocation3D.create().get()
    }

    fun getCompassHeadingOnce(): Double? {
        return _state.value.compassHeading ?: FlightControllerKey.KeyCompassHeading.create().get()
    }

    fun getRtkTakeoffAltitudeOnce(): Double {
        // Returns 0.0 when neither the cache nor the SDK read yields an altitude.
        return _state.value.rtkTakeoffAltitude ?: RtkMobileStationKey.KeyRTKTakeoffAltitudeInfo.create().get()?.altitude ?: 0.0
    }

    fun getHomeLocationOnce(): LocationCoordinate2D? {
        return _state.value.homeLocation ?: FlightControllerKey.KeyHomeLocation.create().get()
    }

    private fun isKnown(product: ProductType): Boolean =
        product != ProductType.UNKNOWN && product != ProductType.UNRECOGNIZED

    private fun modelNameOf(product: ProductType?, camera: CameraType?): String? {
        // Camera type wins: a CameraType.M4T gives "DJI Matrice 4T" even when the product type is
        // DJI_MATRICE_4_SERIES.
        cameraModel(camera)?.let { return it }
        return when (product) {
            null -> null
            ProductType.DJI_MATRICE_4_SERIES -> "DJI Matrice 4 系列"
            ProductType.DJI_MATRICE_4D_SERIES -> "DJI Matrice 4D 系列"
            ProductType.DJI_MATRICE_400 -> "DJI Matrice 400"
            ProductType.M350_RTK -> "DJI Matrice 350 RTK"
            ProductType.M300_RTK -> "DJI Matrice 300 RTK"
            ProductType.M30_SERIES -> "DJI Matrice 30 系列"
            ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES -> "DJI Mavic 3 行业系列"
            else -> {
                // Unmapped types whose name begins with NOT_SUPPORTED show their numeric value();
                // any other unmapped type shows its enum name unchanged.
                if (product.name.startsWith("NOT_SUPPORTED")) {
                    "DJI 飞行器（型号代码 ${product.value()}）"
                } else {
                    product.name
                }
            }
        }
    }

    /**
     * Only the four Matrice 4 camera types map to names; anything else, including null, returns
     * null so modelNameOf falls back to the product type.
     */
    private fun cameraModel(camera: CameraType?): String? = when (camera) {
        CameraType.M4E -> "DJI Matrice 4E"
        CameraType.M4T -> "DJI Matrice 4T"
        CameraType.M4D -> "DJI Matrice 4D"
        CameraType.M4TD -> "DJI Matrice 4TD"
        else -> null
    }
}
