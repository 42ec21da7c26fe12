/*
 * Immutable value pairing one task with its project's id, name and active-project flag.
 */
package com.fenlerex.plugin.data.model

data class TaskCard(
    val projectId: Int,
    val projectName: String,
    val taskId: Int,
    val taskName: String,
    val isActiveProject: Boolean
)
