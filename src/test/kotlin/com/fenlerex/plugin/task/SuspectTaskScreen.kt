package com.fenlerex.plugin.task

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.PayloadBox
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.ui.view.HyMapView
import com.fenlerex.plugin.upload.UploadQueue
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The task screen as the project list opens it, and what the suspect page shows (shared by the Suspect/Task tests). */
internal object SuspectTaskScreen {
    val app get() = RuntimeEnvironment.getApplication()

    /** Static state the task screen reads: stores, payload link and flags, camera card. */
    fun reset() {
        System.clearProperty("camera.card")
        System.clearProperty("pipeline.feed.file")
        PipelineObject.stopInterface()
        PipelineObject.initParams()
        PipelineObject.updateInitStatus(false)
        syncing(false)
        PayloadDetectionStore.clear(0)
        ReviewStore.ensureLoaded(app)
        ReviewStore.clear(app)
        MediaIndexResolver.clear()
    }

    private val opened = ArrayList<ActivityController<TaskActivity>>()

    /** Closes the screens a test opened, so their collectors don't act on later tests, and puts back what tests change. */
    fun close() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        UploadQueue.clearFinished()
        reset()
    }

    @Suppress("UNCHECKED_CAST")
    fun syncing(on: Boolean) {
        (PipelineObject::class.java.getDeclaredField("_syncing").apply { isAccessible = true }
            .get(PipelineObject) as MutableStateFlow<Boolean>).value = on
    }

    fun open(taskName: String = "T-11", projectName: String = "P-1", withIds: Boolean = true): TaskActivity {
        val intent = Intent(app, TaskActivity::class.java)
            .putExtra("extra_task_name", taskName).putExtra("extra_project_name", projectName)
        if (withIds) intent.putExtra("extra_project_id", 1).putExtra("extra_task_id", 11)
        val a = Robolectric.buildActivity(TaskActivity::class.java, intent).also { opened += it }.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /** A detection stored the way PipelineObject stores one from the payload's feed. */
    fun detect(name: String, index: Int, conf: Float) {
        PayloadDetectionStore.put(PayloadDetection(index, name, 1,
            listOf(PayloadBox(0, conf, listOf(5000f, 5000f, 1000f, 1000f), "poppy")), timestamp = System.currentTimeMillis()))
        PayloadDetectionStore.notifyChanged()
    }

    /** A camera card folder holding the sample photos under other names (index = position + 1). */
    fun card(vararg names: String, edit: (String, ByteArray) -> ByteArray = { _, b -> b }): File {
        val dir = File("target/standin/card-t3a-${System.nanoTime()}").apply { mkdirs() }
        val samples = File("stubs/camera-card").listFiles()!!.sorted()
        names.forEachIndexed { i, n -> File(dir, n).writeBytes(edit(n, samples[i % samples.size].readBytes())) }
        System.setProperty("camera.card", dir.path)
        return dir
    }

    fun list(a: TaskActivity): RecyclerView = a.findViewById(R.id.rv_suspect)
    fun text(a: TaskActivity, id: Int): String = a.findViewById<TextView>(id).text.toString()
    fun map(a: TaskActivity): AMap = (a.findViewById<HyMapView>(R.id.amap_view).getChildAt(0) as MapView).map

    /** The card texts (view id) in list order, as laid out on screen. */
    fun cards(a: TaskActivity, id: Int = R.id.tv_name): List<String> {
        val rv = list(a)
        if (rv.visibility != View.VISIBLE) return emptyList()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1024, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }
}
