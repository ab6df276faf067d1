/*
 * Downloads over a plain JDK HttpURLConnection into a file, optionally resuming from the bytes
 * already on disk. download tries each URL in turn and returns on the first success, while fetch
 * uses its single URL; both resolve the output file the same way and share get, which streams the
 * body, checks its length and wraps I/O errors in ZhuqueException. Each result reports the output
 * path and the file's final length on disk.
 */
package com.yy.myuko.feature.zhuquedownload

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** threadNum、fileSize 按调用方设置保留；下载只用一个连接。 */
data class ZhuqueDownloadRequest(
    val urls: List<String>,
    val savePath: String,
    val fileName: String,
    val fileSize: Long,
    val threadNum: Int,
    val resume: Boolean,
)

data class ZhuqueFetchRequest(
    val url: String,
    val savePath: String,
    val fileName: String,
    val resume: Boolean,
    val useMirror: Boolean,
)

/**
 * fileSize is the file's length on disk after the transfer, not the bytes received in that call.
 */
data class ZhuqueResult(val outputFile: String, val fileSize: Long)

/**
 * Every failure from get, including wrapped IOExceptions, surfaces as this type, which lets
 * download move on to the next URL.
 */
class ZhuqueException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun createZhuqueClient(): ZhuqueClient = ZhuqueClient()

/** 朱雀下载客户端：用 JDK 的 HTTP 下载到 savePath（fileName 非空时为 savePath/fileName）。 */
class ZhuqueClient {
    /** 依次尝试各个地址，全部失败才抛出最后一个错误。 */
    suspend fun download(request: ZhuqueDownloadRequest): ZhuqueResult {
        // The same file is reused for every URL, so with resume on a later URL continues from
        // bytes an earlier attempt left behind.
        val file = outputFile(request.savePath, request.fileName)
        // Thrown as-is when urls is empty.
        var lastError = ZhuqueException("没有下载地址")
        for (url in request.urls) {
            try {
                // Only ZhuqueException is caught; cancellation and other exceptions end the loop
                // at once.
                return ZhuqueResult(file.path, get(url, file, request.resume))
            } catch (error: ZhuqueException) {
                lastError = error
            }
        }
        throw lastError
    }

    suspend fun fetch(request: ZhuqueFetchRequest): ZhuqueResult {
        val file = outputFile(request.savePath, request.fileName)
        return ZhuqueResult(file.path, get(request.url, file, request.resume))
    }

    /**
     * An empty fileName means savePath is already the full file path.
     */
    private fun outputFile(savePath: String, fileName: String) =
        if (fileName.isEmpty()) File(savePath) else File(savePath, fileName)

    /** 续传时用 Range 请求剩余部分，206 时追加，200 时从头写；失败时保留已写部分。 */
    private suspend fun get(url: String, file: File, resume: Boolean): Long = withContext(Dispatchers.IO) {
        // With resume off the offset is 0 and the file is rewritten from the start; with 1000
        // bytes on disk and resume on, the request carries Range: bytes=1000-.
        val offset = if (resume) file.length() else 0L
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // length() is 0 for an absent or empty file, so no Range header is sent then.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            try {
                // Reading responseCode sends the request; a connection failure throws IOException
                // here, wrapped by the outer catch.
                val code = connection.responseCode
                // ZhuqueException is not an IOException, so it passes the outer catch unchanged.
                if (code !in 200..299) throw ZhuqueException("下载失败：HTTP $code，url=$url")
                // For a 206 this is the length of the requested remainder, not the whole file; it
                // is -1 when the server gives no length.
                val expected = connection.contentLengthLong
                var received = 0L
                // Appends only on 206; a 200 reply means the whole body is coming, so the file is
                // truncated and written from the start.
                connection.inputStream.use { input ->
                    FileOutputStream(file, code == 206).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Lets cancellation stop the copy between reads; the resulting
                            // CancellationException is not caught by either handler.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                        }
                    }
                }
                // 连接被断开时 JDK 的流可能提前结束而不报错。
                if (expected >= 0 && received < expected) {
                    // Bytes already written stay in the file, so a later resumed attempt continues
                    // from them.
                    throw ZhuqueException("下载中断：收到 $received / $expected 字节，url=$url")
                }
            } finally {
                // Runs on success and failure alike, releasing the connection before the length is
                // read.
                connection.disconnect()
            }
            // After an append this total includes the earlier bytes, e.g. 1000 kept plus 199,000
            // received gives 200,000.
            file.length()
        } catch (error: IOException) {
            throw ZhuqueException("下载失败：${error.message}，url=$url", error)
        }
    }
}
