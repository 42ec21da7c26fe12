/*
 * Serializable latitude and longitude pair whose fromLrf flag defaults to false.
 */
package com.fenlerex.plugin.data.model

import java.io.Serializable

data class GroundPoint(
    val lat: Double,
    val lon: Double,
    val fromLrf: Boolean = false
) : Serializable
