/*
 * Defines how the persisted live-stream settings are loaded and saved as one snapshot.
 */
package dji.v5.ux.media.livestream.config

internal interface LiveStreamConfigStore {
    fun load(): PersistedLiveStreamConfig
    fun save(config: PersistedLiveStreamConfig)
}
