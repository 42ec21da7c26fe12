/*
 * Mutable serializable longitude, latitude and altitude triple, each defaulting to zero.
 */
package com.fenlerex.plugin.data.model

import java.io.Serializable

data class XMPData(
    var lon: Double = 0.0,
    var lat: Double = 0.0,
    var alt: Double = 0.0
) : Serializable
