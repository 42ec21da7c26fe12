/*
 * Turns request-body writes into upload progress: intercept finds the job id in the tag header,
 * strips it, marks the job started, and wraps the body so every chunk written reports cumulative
 * bytes and declared length to UploadQueue.progress.
 */
package com.fenlerex.plugin.upload

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

/**
 * OkHttp 拦截器：对携带 X-Upload-Job 头的请求统计写入字节数，把进度回报给队列。
 *
 * 只认请求头、不看 URL。
 * 限制：只统计「已写入请求体」的字节，是网络发送进度，不代表服务器已收讫。
 */
class UploadProgressInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests without the tag header pass through untouched.
        val jobId = request.header(UploadQueue.HEADER_JOB)
            ?: return chain.proceed(request)
        val body = request.body
        val newRequest = request.newBuilder()
            .removeHeader(UploadQueue.HEADER_JOB)
            .apply {
                if (body != null) {
                    method(request.method, CountingRequestBody(body) { sent, total ->
                        UploadQueue.progress(jobId, sent, total)
                    })
                }
            }
            .build()
        // Called before proceed, so the job is UPLOADING before any progress arrives.
        UploadQueue.start(jobId)
        return chain.proceed(newRequest)
    }

    private class CountingRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (sent: Long, total: Long) -> Unit
    ) : RequestBody() {

        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val counting = object : ForwardingSink(sink) {
                var sent = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    // Counted only after the write succeeds, and each writeTo call gets a new
                    // counter, so a retried body restarts at 0.
                    sent += byteCount
                    onProgress(sent, total)
                }
            }
            val buffered = counting.buffer()
            delegate.writeTo(buffered)
            // Without this flush, bytes still held in the okio buffer would not reach the counting
            // sink, and the final progress report would be lost.
            buffered.flush()
        }
    }
}
