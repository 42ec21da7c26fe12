/*
 * Persists the chosen coordinate mode in private shared preferences and caches it in memory after
 * the first read. get fills the cache, set writes both cache and storage, and toggle flips between
 * the two modes; convert applies the current mode to a WGS84 pair.
 */
package com.fenlerex.plugin.ui.task

import android.content.Context
import com.fenlerex.plugin.utils.GeoUtils

object MapCoordPrefs {
    private const val PREF = "hy_map_coord"
    private const val KEY = "mode"

    @Volatile private var cached: MapCoordMode? = null

    fun get(context: Context): MapCoordMode {
        cached?.let { return it }
        val name = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, MapCoordMode.WGS84.name)
            ?: MapCoordMode.WGS84.name
        // An unknown stored name falls back to WGS84 instead of throwing.
        val m = runCatching { MapCoordMode.valueOf(name) }.getOrDefault(MapCoordMode.WGS84)
        cached = m
        return m
    }

    fun set(context: Context, mode: MapCoordMode) {
        // Updating the cache first means reads see the new mode before the asynchronous apply
        // finishes.
        cached = mode
        context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode.name).apply()
    }

    fun toggle(context: Context): MapCoordMode {
        val next = if (get(context) == MapCoordMode.WGS84) MapCoordMode.GCJ02 else MapCoordMode.WGS84
        set(context, next)
        return next
    }

    fun label(mode: MapCoordMode): String = when (mode) {
        MapCoordMode.WGS84 -> "WGS84（原始 GPS，默认）"
        MapCoordMode.GCJ02 -> "GCJ-02（火星坐标）"
    }

    /** 按当前模式转换 WGS84 坐标 */
    fun convert(context: Context, lat: Double, lon: Double): DoubleArray = when (get(context)) {
        MapCoordMode.WGS84 -> doubleArrayOf(lat, lon)
        MapCoordMode.GCJ02 -> GeoUtils.wgs84ToGcj02(lat, lon)
    }
}
