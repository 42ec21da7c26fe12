/*
 * Immutable task id and name pair, compared and copied by value.
 */
package com.fenlerex.plugin.data.model

data class TaskItem(
    val taskId: Int,
    val taskName: String
)
