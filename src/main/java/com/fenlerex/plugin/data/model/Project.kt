/*
 * Holds one flight task entry, with its project id, project name and active flag.
 */
package com.fenlerex.plugin.data.model

data class Project(
    val activeFlag: Int,
    val flyTaskId: Int,
    val flyTaskName: String,
    val projectId: Int,
    val projectName: String
)
