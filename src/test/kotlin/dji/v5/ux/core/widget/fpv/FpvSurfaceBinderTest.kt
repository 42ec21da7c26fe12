/*
 * Drives FpvSurfaceBinder with put and remove functions that only log their calls, then checks the
 * whole log in order. Each lifecycle step below maps to one or two expected entries or to none.
 */
package dji.v5.ux.core.widget.fpv

import dji.v5.manager.interfaces.ICameraStreamManager.ScaleType
import org.junit.Assert.assertEquals
import org.junit.Test

/** The FPV surface binder (job 35): a render target is put only with a size, and removed before it is put anew. */
class FpvSurfaceBinderTest {
    private val calls = mutableListOf<String>()
    private val binder = FpvSurfaceBinder<String>(
        putSurface = { s, w, h, scale -> calls += "put $s ${w}x$h $scale" },
        removeSurface = { s -> calls += "remove $s" },
    )

    @Test
    fun surfaceLifecycleBindsRebindsAndReleases() {
        // Nothing is put yet, because there is no size. Later entries show the default scale is
        // CENTER_INSIDE.
        binder.onSurfaceCreated("a")
        binder.onSurfaceChanged(1920, 1080)
        // A repeated, identical size adds no entry.
        binder.onSurfaceChanged(1920, 1080)
        binder.onSurfaceChanged(1280, 720)
        binder.scaleType = ScaleType.CENTER_CROP
        binder.scaleType = ScaleType.CENTER_CROP
        // forceRebind puts a again with no remove before it.
        binder.forceRebind()
        // A new surface removes a at once, but b waits for a size.
        binder.onSurfaceCreated("b")
        // A zero width puts nothing.
        binder.onSurfaceChanged(0, 720)
        binder.onSurfaceChanged(640, 480)
        binder.onSurfaceDestroyed()
        // A second destroy adds nothing.
        binder.onSurfaceDestroyed()
        assertEquals(
            listOf(
                "put a 1920x1080 CENTER_INSIDE",
                "remove a", "put a 1280x720 CENTER_INSIDE",
                "remove a", "put a 1280x720 CENTER_CROP",
                "put a 1280x720 CENTER_CROP",
                "remove a",
                "put b 640x480 CENTER_CROP",
                "remove b",
            ), calls
        )
    }
}
