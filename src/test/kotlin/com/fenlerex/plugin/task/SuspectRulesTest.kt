/*
 * Robolectric tests of the rules beneath the suspect page: how the detection store keys, replaces
 * and prunes entries, how local photos are imported and found, how the sketch map tells a pinch
 * from a tap, how confidence maps to a grade, and how a review picks its point and altitude. The
 * stores are process-wide objects, so each test starts from SuspectTaskScreen.reset(). Files are
 * written both to the app's external files and under target/standin, which is why the import test
 * wipes its own folder first.
 */
package com.fenlerex.plugin.task

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.model.ReviewState
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.data.model.SuspectGrade
import com.fenlerex.plugin.data.model.gradeOf
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.task.SuspectTaskScreen.app
import com.fenlerex.plugin.ui.view.SuspectMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Rules under the suspect list: the detection and local photo stores, grades, a review's point and altitude. */
@RunWith(RobolectricTestRunner::class)
class SuspectRulesTest {
    /**
     * Without this, detections left by an earlier test would count toward the sizes asserted
     * below.
     */
    @Before fun reset() = SuspectTaskScreen.reset()

    @Test fun detectionKeysIgnoreCaseAndExtensionAndClearDropsOnlyOlderOnes() {
        PayloadDetectionStore.put(PayloadDetection(1, "DJI_0001.JPG", timestamp = 100))
        PayloadDetectionStore.put(PayloadDetection(1, "dji_0001.dng", timestamp = 150))
        PayloadDetectionStore.put(PayloadDetection(2, "DJI_0002.JPG", timestamp = 300))
        PayloadDetectionStore.put(PayloadDetection(3, "DJI_0003.JPG", timestamp = 50))
        // A null put is ignored; the count stays at 3.
        PayloadDetectionStore.put(null)
        assertEquals(3, PayloadDetectionStore.size())
        assertEquals(150L, PayloadDetectionStore.get("Dji_0001.jpg")!!.timestamp)

        // Entries with timestamps 150 and 50 go and the one at 300 stays. The file check at 43
        // shows that a dropped entry's json file leaves the payload_detection folder too.
        PayloadDetectionStore.clear(200)
        assertEquals(listOf("DJI_0002.JPG"), PayloadDetectionStore.all().map { it.fileName })
        val files = app.getExternalFilesDir("payload_detection")!!.list()!!.toList()
        assertEquals(listOf(true, false), listOf("DJI_0002.JPG.json" in files, "DJI_0003.JPG.json" in files))
        // A cutoff of 0 empties the store, even though the remaining timestamp of 300 is not below
        // it; reset depends on this.
        PayloadDetectionStore.clear(0)
        assertEquals(0, PayloadDetectionStore.size())
    }

    @Test fun localImportTakesImagesOnceAndFindIgnoresCaseAndExtension() {
        // The folder is wiped and rebuilt so files from an earlier run can't change what import
        // returns.
        val dir = File("target/standin/t3a-pick").apply { deleteRecursively(); mkdirs() }
        val photo = File(dir, "Field_07.JPG").apply { writeBytes(File("stubs/camera-card/DJI_0001.JPG").readBytes()) }
        val note = File(dir, "notes.txt").apply { writeText("x") }
        // This has the same base name as Field_07.JPG in another case and extension; with
        // notes.txt it shows that import keeps one image per base name and skips non-images.
        val again = File(dir, "field_07.png").apply { writeBytes(photo.readBytes()) }

        val added = LocalPhotoStore.import(app, listOf(photo, note, again).map { Uri.fromFile(it) })
        assertEquals(listOf("Field_07.JPG"), added.map { it.name })
        assertEquals(listOf("Field_07.JPG"), LocalPhotoStore.list(app).map { it.name })
        // Find matches the whole base name whatever its case and extension, so "FIELD_07.dng" hits
        // while the prefix "Field_0" returns null.
        assertEquals(added[0], LocalPhotoStore.find(app, "FIELD_07.dng"))
        assertNull(LocalPhotoStore.find(app, "Field_0"))
        // The coordinates come from the sample camera photo whose bytes were copied in at 50.
        val (lat, lon) = LocalPhotoStore.gps(added[0])!!
        assertEquals(25.040612, lat, 1e-6)
        assertEquals(102.712345, lon, 1e-6)
    }

    @Test fun aPinchOverAPinOfTheSketchMapIsNoTap() {
        val map = SuspectMapView(app)
        val clicked = mutableListOf<String>()
        map.onPointClick = { clicked += it.fileName }
        map.setPoints(listOf(SuspectPoint(PayloadDetection(1, "A.JPG", 1), ReviewState("A.JPG", lat = 25.05, lon = 102.71), null)))
        // Measure, layout and a draw give the view its 400×400 size and place the pin before any
        // touch arrives.
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 400, 400)
        map.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        // The lone pin stands at (150, 170); its head is 30 px above.
        fun touch(action: Int, vararg xy: Float) {
            // The xy values are flat x,y pairs, so four floats make two pointers, with ids 0 and
            // 1.
            val n = xy.size / 2
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
            // Each event has down and event times of 0, x and y precision of 1, and no meta state
            // or flags.
            map.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // This puts pointer index 1 into the action's index bits, so the POINTER_DOWN and
        // POINTER_UP at 81 and 83 refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 150f, 140f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 150f, 140f, 250f, 240f)
        // Only the second finger moves, 10 px on each axis, which makes the gesture a pinch while
        // the first finger stays on the pin head.
        touch(MotionEvent.ACTION_MOVE, 150f, 140f, 260f, 250f)
        touch(MotionEvent.ACTION_POINTER_UP or second, 150f, 140f, 260f, 250f)
        touch(MotionEvent.ACTION_UP, 150f, 140f)
        // The first finger went down and up on the pin, yet no click was sent because a second
        // finger joined the gesture.
        assertEquals(emptyList<String>(), clicked)
        // A tap on the pin still selects it.
        touch(MotionEvent.ACTION_DOWN, 150f, 140f)
        touch(MotionEvent.ACTION_UP, 150f, 140f)
        assertEquals(listOf("A.JPG"), clicked)
    }

    /**
     * The grade boundaries are inclusive: 0.8 is HIGH, 0.79 and 0.6 are MEDIUM, and 0.59 is LOW.
     */
    @Test fun gradesByConfidence() {
        assertEquals(listOf(SuspectGrade.HIGH, SuspectGrade.MEDIUM, SuspectGrade.MEDIUM, SuspectGrade.LOW),
            listOf(0.8f, 0.79f, 0.6f, 0.59f).map { gradeOf(it) })
    }

    @Test fun reviewPointPrefersAValidTargetAndAltitudeFallsBackTo50() {
        // With no target the point is the shot's own position, and a relative altitude of 0 falls
        // back to 50.
        val shot = ReviewState("a.jpg", lat = 25.0, lon = 102.0, relativeAltitude = 0.0)
        assertEquals(listOf(25.0, 102.0, 50.0), listOf(shot.pointLat, shot.pointLon, shot.altitude))
        // A target that is set wins over the shot position, and a nonzero altitude of 80 is used
        // as it is.
        val target = shot.copy(targetLat = 25.1, targetLon = 102.1, relativeAltitude = 80.0)
        assertEquals(listOf(25.1, 102.1, 80.0), listOf(target.pointLat, target.pointLon, target.altitude))
        // A target of 0,0 with no shot position does not count as a location.
        assertEquals(false, ReviewState("b.jpg", targetLat = 0.0, targetLon = 0.0).hasLocation)
    }
}
