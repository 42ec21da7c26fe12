/*
 * Retrofit interface of the back-end. Every call answers a BaseResponse inside retrofit2.Response,
 * so callers see the HTTP code as well. uploadLabel tags its request with the upload job id, which
 * UploadProgressInterceptor reads for progress and strips before sending.
 */
package com.fenlerex.plugin.data.api

import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.model.LoginResponse
import com.fenlerex.plugin.data.model.ProjectListResponse
import com.fenlerex.plugin.data.model.UploadRequest
import com.fenlerex.plugin.data.model.UploadResponse
import com.fenlerex.plugin.upload.UploadQueue
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {

    @POST("api/login")
    suspend fun login(@Body req: LoginRequest): Response<BaseResponse<LoginResponse>>

    @GET("api/project/list")
    suspend fun getProjectList(): Response<BaseResponse<ProjectListResponse>>

    @POST("api/label/upload")
    suspend fun uploadLabel(
        @Header(UploadQueue.HEADER_JOB) jobId: String,
        @Body items: List<UploadRequest>
    ): Response<BaseResponse<List<UploadResponse>>>
}
