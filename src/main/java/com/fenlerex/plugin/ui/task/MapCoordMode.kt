/*
 * Names the two coordinate systems the map can use for positions.
 */
package com.fenlerex.plugin.ui.task

enum class MapCoordMode {
    /** 原始 GPS（WGS84）坐标，原样使用 */
    WGS84,
    /** 坐标由 WGS84 转为 GCJ-02（火星坐标） */
    GCJ02;
}
