/*
 * Holds a project list fetched from the repository and derives a searchable, flat list of task
 * cards from it. fetchProjectList loads the rows and groups them into projects, while
 * updateKeyword and updateSelectedProjectId change the filters. Any change to these three state
 * flows recomputes cards, which starts eagerly with an empty list.
 */
package com.fenlerex.plugin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenlerex.plugin.data.model.Project
import com.fenlerex.plugin.data.model.ProjectItem
import com.fenlerex.plugin.data.model.TaskCard
import com.fenlerex.plugin.data.model.TaskItem
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.utils.NetworkResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 类描述: 项目列表 ViewModel
 **/
class ProjectViewModel(private val repository: ProjectRepository) : ViewModel() {

    private val _projectListResult = MutableStateFlow<NetworkResult<List<ProjectItem>>>(NetworkResult.Idle())
    val projectListResult: StateFlow<NetworkResult<List<ProjectItem>>> = _projectListResult.asStateFlow()

    private val _projects = MutableStateFlow<List<ProjectItem>>(emptyList())
    val projects: StateFlow<List<ProjectItem>> = _projects.asStateFlow()

    private val _selectedProjectId = MutableStateFlow<Int?>(null)
    val selectedProjectId: StateFlow<Int?> = _selectedProjectId.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /**
     * Recomputed on every change of projects, selection or keyword. It keeps only the selected
     * project, or all projects when the selection is null, and emits one card per task carrying
     * its project's checked flag. It then matches the trimmed keyword case-insensitively against
     * the task or project name. For example, selection 1 with keyword " map " keeps only the tasks
     * of project 1 whose task or project name contains "map".
     */
    val cards: StateFlow<List<TaskCard>> =
        combine(_projects, _selectedProjectId, keyword) { projs, selId, key ->
            val q = key.trim()
            projs.asSequence()
                .filter { p -> selId == null || p.projectId == selId }
                .flatMap { p ->
                    p.taskList.asSequence().map { t ->
                        TaskCard(p.projectId, p.projectName, t.taskId, t.taskName, p.isChecked)
                    }
                }
                .filter { c ->
                    q.isEmpty() ||
                            c.taskName.contains(q, ignoreCase = true) ||
                            c.projectName.contains(q, ignoreCase = true)
                }
                .toList()
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun updateKeyword(newKeyword: String) {
        _keyword.value = newKeyword
    }

    fun updateSelectedProjectId(projectId: Int?) {
        _selectedProjectId.value = projectId
    }

    fun fetchProjectList() {
        viewModelScope.launch {
            // Loading is published before the suspending call so observers can see that the
            // request is in progress.
            _projectListResult.value = NetworkResult.Loading()

            val result = repository.getProjectList()

            if (result is NetworkResult.Success) {
                val mappedProjects = mapToUiModels(result.data ?: emptyList())
                _projects.value = mappedProjects

                // A selection that is missing from the new list is cleared, because otherwise the
                // card filter would match nothing.
                _selectedProjectId.value?.let { selectedId ->
                    if (mappedProjects.none { it.projectId == selectedId }) {
                        _selectedProjectId.value = null
                    }
                }

                _projectListResult.value = NetworkResult.Success(mappedProjects)
            } else {
                // Any non-success result becomes Error, using 404 and a fixed message when the
                // result carries no status or message of its own.
                _projectListResult.value = NetworkResult.Error(result.status ?: 404, result.message ?: "获取列表失败")
            }
        }
    }

    /**
     * Rows are grouped by projectId in first-appearance order, with one task per row. Name and
     * checked state come from each group's first row, and first() cannot fail since groups are
     * never empty. Rows (1,t1), (1,t2), (2,t3) give two projects, with two tasks and one task.
     */
    private fun mapToUiModels(entities: List<Project>): List<ProjectItem> {
        return entities.groupBy { it.projectId }.map { (projectId, taskEntities) ->
            val firstTask = taskEntities.first()
            ProjectItem(
                projectId = projectId,
                projectName = firstTask.projectName,
                taskList = taskEntities.map { entity -> TaskItem(entity.flyTaskId, entity.flyTaskName) },
                isChecked = firstTask.activeFlag == 1
            )
        }
    }
}
