/*
 * A serializable detection box: a Coor region with its label, confidence, mask type and uuid.
 */
package com.fenlerex.plugin.data.model

import java.io.Serializable

data class Rect(
    val confidence: Int,
    val coor: Coor,
    val label: String,
    val maskType: String,
    val uuid: String
): Serializable
