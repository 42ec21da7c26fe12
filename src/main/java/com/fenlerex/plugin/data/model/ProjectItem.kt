/*
 * Groups a project's task list, with a mutable isChecked flag that defaults to false.
 */
package com.fenlerex.plugin.data.model

data class ProjectItem(
    val projectId: Int,
    val projectName: String,
    val taskList: List<TaskItem>,
    var isChecked: Boolean = false
)
