/*
 * Forwards the chosen drone media or local files to PhotoUploader and exposes the upload result as
 * a message. The UI observes message, shows it, then calls consume to reset it to null so the same
 * text is not shown twice.
 */
package com.fenlerex.plugin.ui.upload

import android.content.Context
import androidx.lifecycle.ViewModel
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.upload.PhotoUploader
import dji.v5.manager.datacenter.media.MediaFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UploadPickViewModel(private val repository: ProjectRepository) : ViewModel() {

    /** 待上传的候选项：名称，以及可选的无人机媒体文件或本地文件。 */
    data class Item(val name: String, val media: MediaFile?, val file: File?)

    /**
     * Null means there is nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun consume() {
        _message.value = null
    }

    /**
     * 将所选条目交给 PhotoUploader 入队，结果消息写入 [message]。
     */
    fun enqueue(context: Context, projectId: Int, taskId: Int, items: List<Item>) {
        // The first item names the batch, so items must not be empty; first() throws otherwise.
        val head = items.first()
        // For example, three items headed "a.jpg" give a label with "a.jpg" plus a count of 3,
        // while one item gives just its name. Each result overwrites any unconsumed message.
        PhotoUploader.enqueue(
            context = context,
            repository = repository,
            projectId = projectId,
            taskId = taskId,
            items = items.map { PhotoUploader.Item(it.name, it.media, it.file) },
            title = "近景 ${head.name}${if (items.size > 1) " 等 ${items.size} 张" else ""}",
            onDone = { _, msg -> _message.value = msg },
        )
    }
}
