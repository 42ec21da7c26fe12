/*
 * Stand-in for the drone SDK's Kotlin key helpers on key descriptions: create a key, for the main component or for
 * the given index.
 */
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.ComponentIndexType

fun <T> DJIKeyInfo<T>.create(): DJIKey<T> = KeyTools.createKey(this)

fun <T> DJIKeyInfo<T>.create(index: ComponentIndexType): DJIKey<T> = KeyTools.createKey(this, index)
