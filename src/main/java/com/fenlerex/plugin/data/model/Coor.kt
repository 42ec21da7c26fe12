/*
 * A serializable box region in original-image pixels: height and width, then the top-left x and y.
 */
package com.fenlerex.plugin.data.model

import java.io.Serializable

data class Coor(
    val height: Int,
    val width: Int,
    val x: Int,
    val y: Int
) : Serializable
