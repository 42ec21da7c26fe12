/*
 * Wraps the list of Project entries that arrives under taskList.
 */
package com.fenlerex.plugin.data.model

data class ProjectListResponse(val taskList: List<Project>)
