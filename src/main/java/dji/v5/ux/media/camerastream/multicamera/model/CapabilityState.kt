/*
 * A capability's support state, which carries a string resource id when unsupported.
 */
package dji.v5.ux.media.camerastream.multicamera.model

sealed class CapabilityState {
    object CHECKING : CapabilityState()
    object SUPPORTED : CapabilityState()
    data class UNSUPPORTED(val reasonResId: Int) : CapabilityState()

    val isSupported: Boolean
        get() = this is SUPPORTED

    /**
     * CHECKING counts as usable here but not as supported; only UNSUPPORTED is unusable.
     */
    val isUsable: Boolean
        get() = this !is UNSUPPORTED
}
