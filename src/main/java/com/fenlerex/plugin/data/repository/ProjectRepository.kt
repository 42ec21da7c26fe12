/*
 * Wraps each remote call in a suspend function that runs on the IO dispatcher and turns the HTTP
 * response into a NetworkResult. Every call follows the same path. An HTTP failure or a missing
 * body becomes an Error carrying the HTTP code. A body whose isSuccess() is false becomes an Error
 * with the body's status and msg. Only a successful body yields Success. Exceptions thrown during
 * a call are caught and returned as an Error with code 404, so these methods never throw to their
 * callers.
 */
package com.fenlerex.plugin.data.repository

import android.util.Log
import com.fenlerex.plugin.data.api.ApiService
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.model.LoginResponse
import com.fenlerex.plugin.data.model.MediaBean
import com.fenlerex.plugin.data.model.Project
import com.fenlerex.plugin.data.model.UploadRequest
import com.fenlerex.plugin.data.model.UploadResponse
import com.fenlerex.plugin.utils.LocalFileUtils
import com.fenlerex.plugin.utils.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectRepository(private val apiService: ApiService) {

    /**
     * Success needs three checks in order: an HTTP success, a non-null body, and body.isSuccess().
     * A successful body whose data is null still becomes an Error with the body's status.
     */
    suspend fun login(loginRequest: LoginRequest): NetworkResult<LoginResponse> = withContext(Dispatchers.IO) {
        try {
            val loginResponse = apiService.login(loginRequest)
            Log.d("API_LOG", "Login Response Code: ${loginResponse.code()}")
            val body = loginResponse.body()
            if (loginResponse.isSuccessful && body != null) {
                if (body.isSuccess()) {
                    body.data?.let { user ->
                        NetworkResult.Success(user)
                    } ?: NetworkResult.Error(body.status, "登录成功但未返回用户信息")
                } else {
                    NetworkResult.Error(body.status, body.msg)
                }
            } else {
                NetworkResult.Error(loginResponse.code(), "服务器响应错误: ${loginResponse.code()}")
            }
        } catch (e: Exception) {
            Log.e("API_LOG", "Login Error: ${e.message}")
            NetworkResult.Error(404, "网络连接异常: ${e.localizedMessage}")
        }
    }

    suspend fun getProjectList(): NetworkResult<List<Project>> = withContext(Dispatchers.IO) {
        try {
            val projectResponse = apiService.getProjectList()
            Log.d("API_LOG", "ProjectList Response Code: ${projectResponse.code()}")
            Log.d("API_LOG", "ProjectList Response Body: ${projectResponse.body()}")
            val body = projectResponse.body()
            if (projectResponse.isSuccessful && body != null) {
                if (body.isSuccess()) {
                    // A successful body with null data or a null taskList yields Success with an
                    // empty list, not an Error.
                    val projectList = body.data?.taskList ?: emptyList()
                    NetworkResult.Success(projectList)
                } else {
                    NetworkResult.Error(body.status, body.msg)
                }
            } else {
                // 处理 HTTP 错误（如 404, 500 等）
                NetworkResult.Error(projectResponse.code(), "请求失败: ${projectResponse.code()}")
            }
        } catch (e: Exception) {
            Log.e("API_LOG", "ProjectList Error: ${e.message}")
            NetworkResult.Error(404,  "网络异常: ${e.localizedMessage}")
        }
    }

    /**
     * Builds one request per bean from the file's name, size and Base64 content, plus attributes
     * looked up in PhotoAttrStore by file name. All requests then go out together in a single
     * uploadLabel call under jobId.
     */
    suspend fun uploadLabels(jobId:String,projectId: Int,taskId:Int ,
                             beans: List<MediaBean>): NetworkResult<List<UploadResponse>> = withContext(Dispatchers.IO) {
        try {
            Log.d("uploadLabels", "projectId: $projectId")
            Log.d("uploadLabels", "taskId: $taskId")
            // Every file is read and encoded before the network call. If reading any bean throws,
            // the catch below turns the whole batch into an Error and nothing is sent.
            val currentImageData = beans.map { bean ->
                val attr = PhotoAttrStore.get(bean.file.name)
                UploadRequest(
                    fileName = bean.file.name,
                    fileSize = bean.file.length(),
                    fileType = bean.type,
                    poppyFile = LocalFileUtils.getBase64FromFile(bean.file),
                    projectId = projectId,
                    rect = bean.labelInfo,
                    taskId = taskId,
                    photoRole = attr.role.name,
                    mainFileName = attr.mainFileName,
                    panorama = attr.isPanorama
                )
            }

            val uploadResponse = apiService.uploadLabel(jobId,currentImageData)
            val body = uploadResponse.body()
            if (uploadResponse.isSuccessful && body != null && body.isSuccess()) {
                NetworkResult.Success(body.data!!)
            } else {
                // The error body is read only for the log. The returned Error uses the parsed
                // body's status and msg when a body exists, and otherwise 404 with a fixed
                // message.
                val errorBody = uploadResponse.errorBody()
                val msg = errorBody?.string() ?: "上传数据错误"
                Log.e("uploadLabels", msg)
                NetworkResult.Error(body?.status ?: 404, body?.msg ?: "上传数据错误")
            }
        } catch (e: Exception) {
            Log.e("uploadLabels",e.message?:"其他错误")
            NetworkResult.Error(404, e.localizedMessage ?: "未知错误")
        }
    }
}
