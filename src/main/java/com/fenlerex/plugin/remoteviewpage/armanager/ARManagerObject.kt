/*
 * Uploads two AR point display configs, then projects and removes review points on the AR view by
 * index. uploadDefaultConfig must succeed first, because uploadPhotoToAR reads the 80 m config id
 * that an SDK callback stores asynchronously. Each projected point enters arPointMap only after
 * its upload callback reports success, and deletePoint looks it up there. getForwardCenter and
 * offsetLocation turn a metre distance and a bearing into latitude and longitude deltas with a
 * flat-earth approximation.
 */
package com.fenlerex.plugin.remoteviewpage.armanager

import android.util.Log
import com.fenlerex.plugin.aircraft.AircraftInfo
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.ar.ARFontGravity
import dji.open.pilot.base.manager.ar.ARIconOrthographicConfig
import dji.open.pilot.base.manager.ar.ARIconPerspectiveConfig
import dji.open.pilot.base.manager.ar.ARIconProjectionType
import dji.open.pilot.base.manager.ar.ARPointConfig
import dji.open.pilot.base.manager.ar.ARPointInfo
import dji.open.pilot.base.manager.ar.ARTextConfig
import dji.open.pilot.client.manager.ui.ARManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlin.math.cos
import kotlin.math.sin

object ARManagerObject {

    private const val TAG = "ARManagerObject"

    /**
     * Both ids stay null until the matching upload callback succeeds, and a failed upload leaves
     * its id null.
     */
    private var configId40: String? = null
    private var configId80: String? = null
    // 内存映射：索引到已上传的 AR 点位
    private val arPointMap = mutableMapOf<Int, ARPointInfo>()
    /**
     * Config1：40m 正射配置
     * Config2：80m 透视远景配置
     * */
    fun uploadDefaultConfig(){
        // Returns only when both ids are already stored. A call made while uploads are still
        // pending, or after either one failed, submits both configs again.
        if(configId80 != null && configId40 != null) return
        val arPointConfig1 = ARPointConfig.Builder.builder()
            .withName("demo_config_40m_orthographic")
            .withUseText(true)
            .withArProjectionType(ARIconProjectionType.ORTHOGRAPHIC)
            .withIconOrthographicConfig(
                ARIconOrthographicConfig.Builder.builder()
                    .withSize(40f)
                    .withIconFileName("ar_cable_highlight_dot.svg")
                    .build()
            )
            .withTextConfig(
                ARTextConfig.Builder.builder()
                    .withTextSize(15f)
                    .withFontGravity(ARFontGravity.TOP)
                    .withBackgroundColor(0x55141414)
                    .build()
            )
            .build()
        // The upload is asynchronous, so configId40 is not yet set when this call returns.
        ARManager.getInstance().uploadARPointConfig(arPointConfig1, object :
            CommonCallbacks.CompletionCallbackWithParam<String> {
            override fun onSuccess(configId: String) {
                this@ARManagerObject.configId40 = configId
                Log.i(TAG, "Config40 uploaded, configId=$configId")
            }

            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "Upload Config40 failed: ${error.description()}")
            }
        })

        // This second config's id is the one uploadPhotoToAR attaches to every projected point.
        val arPointConfig2 = ARPointConfig.Builder.builder()
            .withName("demo_config_80m_perspective")
            .withUseText(true)
            .withArProjectionType(ARIconProjectionType.PERSPECTIVE)
            .withIconPerspectiveConfig(
                ARIconPerspectiveConfig.Builder.builder()
                    .withRealSize(2f)
                    .withMinSize(40f)
                    .withMaxSize(80f)
                    .withStrokeWidthRatio(0.8f)
                    .withMaxIconFileName("ar_point_star_max_icon.svg")
                    .withMinIconFileName("ar_point_star_min_icon.svg")
                    .build()
            )
            .withTextConfig(
                ARTextConfig.Builder.builder()
                    .withTextSize(15f)
                    .withFontGravity(ARFontGravity.BOTTOM)
                    .withShadow(false)
                    .withBackgroundColor(0x55141414)
                    .build()
            )
            .build()
        ARManager.getInstance().uploadARPointConfig(arPointConfig2, object :
            CommonCallbacks.CompletionCallbackWithParam<String> {
            override fun onSuccess(configId: String) {
                this@ARManagerObject.configId80 = configId
                Log.i(TAG, "Config80 uploaded, configId=$configId")
            }

            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "Upload Config80 failed: ${error.description()}")
            }
        })

    }

    /**
     * 参数：目标经纬度、复核点位的索引、相对高度
     * 逻辑：使用 80m 透视配置，在目标经纬度与相对高度处投射 AR 点位。
     */
    fun uploadPhotoToAR(targetLat: Double, targetLon: Double, index: Int,relativeAltitude: Double = 50.0) {
        // Returns without projecting when getForwardCenter yields null, which happens only when
        // the aircraft location is unknown.
        val center = getForwardCenter()
        if(center == null){
            Log.e(TAG, "未获取到飞机经纬度坐标")
            return
        }
        // Copying the field to a local lets the null check smart-cast, since a callback can change
        // the field.
        val configId = configId80
        if(configId == null){
            Log.w(TAG, "AR Config ID 未就绪，无法投射 AR 点位")
            return
        }
        val location = OpenLocation(targetLat,targetLon,relativeAltitude)
        // The label shows the index and then the coordinates to four decimals, so 22.543096,
        // 113.948712 becomes 22.5431, 113.9487. The colour literals are Long because they exceed
        // the Int range; toInt keeps the same 32 bits as a signed Int.
        val arPointInfo = ARPointInfo.Builder.builder()
            .withConfigId(configId)
            .withName("photo_target_$index")
            .withLocation(location)
            .withText("复核点位 #$index\n${"%.4f".format(targetLat)}, ${"%.4f".format(targetLon)}")
            .withTextColor(0xFF2696FF.toInt())
            .withIconColor(0xFF2696FF.toInt())
            .withShowEdgeGuide(true)
            .withVisible(true)
            .withIconVisible(true)
            .withTextVisible(true)
            .build()

        //对新增的定位点进行投射显示
        ARManager.getInstance().uploadARPointInfo(arPointInfo, object : CommonCallbacks.CompletionCallbackWithParam<String> {
            // Only a confirmed upload is recorded, so deletePoint acts only on points that reached
            // the AR view. A repeated index replaces the earlier map entry.
            override fun onSuccess(arId: String) {
                Log.i(TAG, "AR 照片目标点上传成功: $arId (Index: $index)")
                arPointMap[index] = arPointInfo
            }
            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "AR 照片目标点上传失败: ${error.description()}")
            }
        })
    }

    /**
     * 根据索引删除先前添加的 AR 坐标点
     */
    fun deletePoint(index: Int) {
        // Lookups go through the local map, so only points uploaded by uploadPhotoToAR in this
        // process can be deleted.
        val pointInfo = arPointMap[index]
        if (pointInfo == null) {
            Log.w(TAG, "未找到索引为 $index 的 AR 点位映射数据")
            return
        }

        ARManager.getInstance().deleteARPointInfo(pointInfo, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.i(TAG, "成功删除索引为 $index 的 AR 点位")
                // The entry is removed only on success, so a failed delete can be retried with the
                // same index.
                arPointMap.remove(index)
            }

            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "删除索引为 $index 的 AR 点位失败: ${error.description()}")
            }
        })
    }

    /**
     * 获取飞机机头前方 40m 的中心坐标，如果拿不到航向，返回 Home 点或者当前飞机正下方的点。
     */
    private fun getForwardCenter(): Pair<Double, Double>? {
        // A missing location returns null. Otherwise the result falls back in order: a point
        // ahead, then the home point, then the aircraft position itself.
        val loc = AircraftInfo.getAircraftLocationOnce() ?: return null
        val lat = loc.latitude
        val lon = loc.longitude
        
        val heading = AircraftInfo.getCompassHeadingOnce()
        if (heading != null) {
            // The heading is handled as degrees clockwise from north: cos gives the north
            // component and sin the east component.
            val headingRad = Math.toRadians(heading)
            val offsetDistanceM = 40.0
            // Metres become degrees by dividing by 111320 per degree. Longitude is also divided by
            // cos(lat), because a degree of longitude shrinks away from the equator. A heading of
            // 0 gives deltaLat ≈ 40/111320 ≈ 0.000359° and deltaLon ≈ 0. A heading of 90 at
            // latitude 60 gives deltaLon ≈ 40/(111320·0.5) ≈ 0.000719°.
            val deltaLatForward = offsetDistanceM * cos(headingRad) / 111320.0
            val deltaLonForward = offsetDistanceM * sin(headingRad) / (111320.0 * cos(Math.toRadians(lat)))
            return Pair(lat + deltaLatForward, lon + deltaLonForward)
        }

        val home = AircraftInfo.getHomeLocationOnce()
        if (home != null) {
            return Pair(home.latitude, home.longitude)
        }
        return Pair(lat, lon)
    }

    /**
     * Returns AircraftInfo's RTK takeoff altitude as it stands, with no fallback of its own.
     */
    private fun getTakeoffAltitude(): Double {
        return AircraftInfo.getRtkTakeoffAltitudeOnce()
    }

    /**
     * Uses the same conversion as getForwardCenter for any distance and a bearing in radians. For
     * example, 100 m at angle 0 adds about 0.000898° of latitude and no longitude, and the
     * altitude passes through unchanged.
     */
    private fun offsetLocation(baseLat: Double, baseLng: Double, altitude: Double, distanceM: Double, angleRad: Double): OpenLocation {
        val deltaLat = (distanceM * kotlin.math.cos(angleRad)) / 111320.0
        val deltaLng = (distanceM * kotlin.math.sin(angleRad)) / (111320.0 * kotlin.math.cos(Math.toRadians(baseLat)))
        return OpenLocation(baseLat + deltaLat, baseLng + deltaLng, altitude)
    }
}
