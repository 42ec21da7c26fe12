/*
 * Internal suspending entry point that returns once MediaIndexResolver.drain returns.
 */
package com.fenlerex.plugin.media

internal suspend fun requestMediaIndex() {
    MediaIndexResolver.drain()
}
