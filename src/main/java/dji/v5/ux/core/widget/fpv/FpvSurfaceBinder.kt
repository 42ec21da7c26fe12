/*
 * Hands a render target to a put callback only when a target exists and its width and height are
 * both positive, and calls the remove callback for whatever was put before it is replaced or lost.
 * Surface lifecycle calls record the pending target and size. rebind compares them with a snapshot
 * of the last put and skips the callbacks when nothing changed. onSurfaceCreated must come before
 * onSurfaceChanged, because creation resets the size to zero.
 */
package dji.v5.ux.core.widget.fpv

import dji.v5.manager.interfaces.ICameraStreamManager

internal class FpvSurfaceBinder<T : Any>(
    private val putSurface: (target: T, width: Int, height: Int, scaleType: ICameraStreamManager.ScaleType) -> Unit,
    private val removeSurface: (target: T) -> Unit,
) {
    private var surface: T? = null
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Snapshot of the last put; a null boundSurface means nothing is bound, so remove is never
     * called twice for one put.
     */
    private var boundSurface: T? = null
    private var boundWidth: Int = 0
    private var boundHeight: Int = 0
    private var boundScaleType: ICameraStreamManager.ScaleType? = null

    var scaleType: ICameraStreamManager.ScaleType = ICameraStreamManager.ScaleType.CENTER_INSIDE
        set(value) {
            // Assigning the current type does nothing; a new type triggers a rebind if a sized
            // surface is present.
            if (field == value) return
            field = value
            rebind()
        }

    fun onSurfaceCreated(surface: T?) {
        detachIfBound()
        this.surface = surface
        // The new surface stays unbound until onSurfaceChanged reports a positive size.
        width = 0
        height = 0
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
        rebind()
    }

    fun onSurfaceDestroyed() {
        detachIfBound()
        surface = null
        width = 0
        height = 0
    }

    fun rebind() {
        val activeSurface = surface ?: return
        if (!hasValidSize()) return
        // Resizing the same surface from 1920x1080 to 1280x720 fails this check, so the old
        // binding is removed and the surface is put again.
        if (isBoundWith(activeSurface)) return
        detachIfBound()
        bind(activeSurface)
    }

    /** Binds the current surface again even if it is already bound with the same parameters. */
    fun forceRebind() {
        val activeSurface = surface ?: return
        if (!hasValidSize()) return
        // When the surface is already bound, it is put again without a remove first; any other
        // bound surface is removed first.
        if (boundSurface !== activeSurface) {
            detachIfBound()
        }
        bind(activeSurface)
    }

    private fun bind(target: T) {
        putSurface(target, width, height, scaleType)
        boundSurface = target
        boundWidth = width
        boundHeight = height
        boundScaleType = scaleType
    }

    private fun hasValidSize(): Boolean = width > 0 && height > 0

    private fun isBoundWith(candidate: T): Boolean {
        return boundSurface === candidate &&
            boundWidth == width &&
            boundHeight == height &&
            boundScaleType == scaleType
    }

    private fun detachIfBound() {
        val previousSurface = boundSurface ?: return
        removeSurface(previousSurface)
        boundSurface = null
        boundWidth = 0
        boundHeight = 0
        boundScaleType = null
    }
}
