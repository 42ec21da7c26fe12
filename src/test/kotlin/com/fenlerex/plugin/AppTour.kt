package com.fenlerex.plugin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File

/**
 * The start command: runs the app in its host here, as the pilot app would. It starts the replacement back-end
 * (stubs/server) and points the app's base URL at it, boots the application and the launcher activity named in the
 * manifest, lets the splash route, signs in, and follows every activity started, writing a screenshot of each screen
 * to target/tour/. Run it alone: mvn test -Dtest=AppTour
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class AppTour {
    private var shot = 0

    @Test
    fun tour() {
        Host.startServer()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", launch)
        val main = start(launch!!)
        screenshot(main)
        Host.idleFor(1000)
        val login = start(shadowOf(main).nextStartedActivity)
        screenshot(login)

        login.findViewById<EditText>(R.id.et_username).setText(Host.USER)
        login.findViewById<EditText>(R.id.et_password).setText(Host.PASSWORD)
        tap(login, R.id.btn_login)
        Host.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val projects = start(shadowOf(login).nextStartedActivity)
        Host.idleFor(1000)
        screenshot(projects)

        // Open the first task: the task screen with its suspect tab, then the media tab.
        val grid = projects.findViewById<RecyclerView>(R.id.rv_task)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_enter).performClick()
        val task = start(shadowOf(projects).nextStartedActivity)
        Host.idleFor(1000)
        screenshot(task, what = "TaskActivity-suspects")
        task.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.idleFor(2000)
        screenshot(task, what = "TaskActivity-media")

        // The upload queue panel, the local import dialog and the upload picker.
        tap(task, R.id.btn_upload_tasks)
        shot(task, "upload-list")
        tap(task, R.id.btn_import)
        shot(task, "local-import")
        tap(task, R.id.btn_upload)
        val pick = start(shadowOf(task).nextStartedActivity)
        screenshot(pick)

        // A photo of the aircraft's card opens on the label screen.
        val media = task.findViewById<RecyclerView>(R.id.rv)
        Host.waitFor { media.adapter!!.itemCount > 0 && media.findViewHolderForAdapterPosition(0) != null }
        media.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.idleFor(500)
        val label = start(shadowOf(task).nextStartedActivity)
        Host.idleFor(2000)
        screenshot(label)
        tap(label, R.id.btn_attr)
        shot(label, "photo-attributes")

        // Back on the suspect tab: a point's card opens its photo for review, confirmed there; then 一键下发, tapped
        // where it shows, and the map expanded under the list.
        task.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        Host.idleFor(500)
        task.findViewById<RecyclerView>(R.id.rv_suspect).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val review = shadowOf(task).nextStartedActivityForResult
        val reviewed = start(review.intent)
        Host.idleFor(2000)
        tap(reviewed, R.id.btn_confirm_yes)
        shadowOf(task).receiveResult(review.intent, shadowOf(reviewed).resultCode, shadowOf(reviewed).resultIntent)
        Host.idleFor(500)
        screenshot(task, what = "TaskActivity-suspects-confirmed")
        Host.tapOnScreen(task.findViewById(R.id.btn_dispatch))
        shot(task, "dispatch")
        tap(task, R.id.btn_expand_map)
        Host.idleFor(500)
        screenshot(task, what = "TaskActivity-suspects-map")
    }

    /** The newest dialog or bottom sheet shown over [activity], then dismissed. */
    private fun shot(activity: Activity, what: String) {
        val dialog = ShadowDialog.getLatestDialog() ?: return println("no dialog: $what")
        Host.idleFor(500)
        screenshot(activity, dialog.window!!.decorView, what)
        dialog.dismiss()
        Host.idleFor(300)
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screenshot(activity: Activity, root: View = activity.window.decorView, what: String = activity.javaClass.simpleName) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/tour/%02d-%s.png".format(++shot, what))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file (${bitmap.width}x${bitmap.height})")
    }
}
