/*
 * Runs the hotplug download against a local JDK HttpServer serving fixed random data, checking the
 * emitted events, the bytes on disk and the task directory left or removed afterwards. The server
 * and the assertions share the data and its MD5, and ranges records every Range header the server
 * sees, so resume tests can check exactly what was requested. JUnit builds a new instance per
 * test, so each test gets its own server, which stop shuts down.
 */
package com.yy.myuko.business.hotplug.core

import com.sun.net.httpserver.HttpServer
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.feature.zhuquedownload.createZhuqueClient
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class HotplugDownloadTest {
    /**
     * Random(1) is seeded, so the same 200,000 bytes are served in every test.
     */
    private val data = Random(1).nextBytes(200_000)
    private val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
    private val ranges = mutableListOf<String>()

    // 支持 Range 的 /file；/drop 只发一部分就断开；其它路径 404。
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/file") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")?.also { ranges += it }
            // Parses only the open-ended form bytes=N-; bytes=1000- gives from = 1000 and sends
            // 199,000 bytes.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // Any Range header yields 206 with the remaining length, which the client treats as an
            // append.
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (data.size - from).toLong())
            exchange.responseBody.use { it.write(data, from, data.size - from) }
        }
        createContext("/drop") { exchange ->
            exchange.sendResponseHeaders(200, data.size.toLong())
            // Announces 200,000 bytes but writes only 1000 before closing, so the client sees a
            // short stream.
            exchange.responseBody.write(data, 0, 1000)
            exchange.close()
        }
        start()
    }

    @TempDir
    lateinit var dir: File
    /**
     * These are getters because dir is injected after the instance, and its server, are
     * constructed.
     */
    private val savePath get() = File(dir, "a.zip").path
    private val taskDir get() = File(hotplugTaskDirOf(savePath).toString())

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The server was bound to port 0, so the real port is read back from its address.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Passes every path as a fallback URL list, uses the real ZhuqueClient factory and returns all
     * emitted events.
     */
    private fun run(vararg paths: String, md5: String = this.md5, mode: DownloadMode = DownloadMode.Download, resume: Boolean = true) =
        runBlocking { downloadToPath(paths.map(::url), savePath, md5, mode, clientFactory = ::createZhuqueClient, resume = resume).toList() }

    @Test
    fun downloadModeDeliversVerifiedFile() {
        // The MD5 is padded with spaces and uppercased, so the test expects it to match after
        // trimming and ignoring case.
        val events = runBlocking { downloadToPath(url("/file"), savePath, " ${md5.uppercase()} ", DownloadMode.Download).toList() }
        // Progress starts at zero and ends at the full size, with speed 0 in both events.
        assertEquals(
            listOf(
                DownloadEvent.Started,
                DownloadEvent.Progress(0f, 0, 0, 0),
                DownloadEvent.Progress(1f, data.size.toLong(), data.size.toLong(), 0),
                DownloadEvent.Success(savePath),
            ),
            events,
        )
        assertArrayEquals(data, File(savePath).readBytes())
        // The task directory is expected to be gone once the file is delivered.
        assertFalse(taskDir.exists())
        // 收集方自己抛出的异常原样传出，不被换成 Failure 事件。
        assertThrows<IllegalArgumentException> { runBlocking { downloadToPath(url("/file"), savePath, md5, DownloadMode.Download).collect { require(it !is DownloadEvent.Progress) } } }
    }

    @Test
    fun fetchModeDeliversVerifiedFile() {
        assertEquals(DownloadEvent.Success(savePath), run("/file", mode = DownloadMode.Fetch).last())
        assertArrayEquals(data, File(savePath).readBytes())
    }

    @Test
    fun interruptedDownloadResumesWithRange() {
        // The dropped transfer fails but leaves its 1000 bytes in the task directory under the
        // file's own name.
        assertEquals(ErrorCode.DownloadException, (run("/drop").last() as DownloadEvent.Failure).code)
        assertEquals(1000L, File(taskDir, "a.zip").length())
        assertEquals(DownloadEvent.Success(savePath), run("/file").last())
        // A single header asking for the bytes after the first 1000 shows the second run resumed
        // rather than restarted.
        assertEquals(listOf("bytes=1000-"), ranges)
        assertArrayEquals(data, File(savePath).readBytes())
    }

    @Test
    fun md5MismatchFailsAndDeletesFile() {
        // A hash differing from the data's fails verification with DownloadError, and both the
        // file and the task directory are removed.
        assertEquals(ErrorCode.DownloadError, (run("/file", md5 = "0".repeat(32)).last() as DownloadEvent.Failure).code)
        assertFalse(File(savePath).exists())
        assertFalse(taskDir.exists())
    }

    @Test
    fun blankUrlFails() {
        // A blank URL yields Started and one Failure, with no Progress between them.
        val events = runBlocking { downloadToPath(" ", savePath, md5, DownloadMode.Download).toList() }
        assertEquals(DownloadEvent.Started, events[0])
        assertEquals(ErrorCode.DownloadError, (events[1] as DownloadEvent.Failure).code)
        assertEquals(2, events.size)
    }

    @Test
    fun httpErrorFailsAndNextUrlIsTried() {
        // With resume on a failed attempt keeps the task directory; with resume off the same
        // failure removes it.
        assertEquals(ErrorCode.DownloadException, (run("/missing").last() as DownloadEvent.Failure).code)
        assertTrue(taskDir.exists())
        assertEquals(ErrorCode.DownloadException, (run("/missing", resume = false).last() as DownloadEvent.Failure).code)
        assertFalse(taskDir.exists())
        // The 404 on the first URL is followed by success on the second.
        assertEquals(DownloadEvent.Success(savePath), run("/missing", "/file").last())
    }

    @Test
    fun legacyProgressFilesAreDeleted() {
        // Writes each legacy progress file into the parent directory; a normal download is
        // expected to delete them all.
        val legacy = ZHUQUE_PROGRESS_FILE_NAMES.map { File(dir, it).apply { writeText("{}") } }
        run("/file")
        assertTrue(legacy.none { it.exists() })
    }

    @Test
    fun awaitTerminalAndTaskDirRules() {
        // A flow that ends without a terminal event makes awaitTerminal throw
        // IllegalStateException.
        assertThrows<IllegalStateException> { runBlocking { emptyFlow<DownloadEvent>().awaitTerminal() } }
        // The task directory sits beside the target, named .task_ plus the file name; a bare name
        // resolves under the current directory.
        assertEquals("/data/p/.task_a.zip", hotplugTaskDirOf("/data/p/a.zip").toString())
        assertEquals("./.task_a.zip", hotplugTaskDirOf("a.zip").toString())
    }
}
