/*
 * Describes an imported wayline and whether it has been pushed or may be pushed.
 */
package com.fenlerex.plugin.wayline

data class WaylineInfo(
    val taskId: Int,
    val fileName: String,
    val points: List<DoubleArray> = emptyList(),
    val source: String = "",
    val importedAt: Long = 0,
    val pushedAt: Long = 0,
    val format: String = "kmz"
) {
    /**
     * A pushedAt of zero, the default, means not yet pushed.
     */
    val pushed: Boolean get() = pushedAt > 0
    /**
     * Only the exact lowercase "kml" blocks pushing; any other format string is allowed.
     */
    val canPush: Boolean get() = format != "kml"   // KML 格式不能推送
}
