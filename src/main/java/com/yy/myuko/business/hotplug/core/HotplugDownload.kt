/*
 * Downloads a hotplug file into a per-task working directory next to its target path, checks its
 * MD5 and moves it into place, reporting each stage as a cold Flow of DownloadEvent values. The
 * public downloadToPath wraps one URL and delegates to the internal overload, which builds a
 * ZhuqueClient from a factory and calls download or fetch depending on the mode. Both branches end
 * in verifyAndDeliver, which turns the hash check into a Success or Failure event. The working
 * directory is kept after an interrupted resumable download and deleted once verification is
 * reached or when resume is off.
 */
package com.yy.myuko.business.hotplug.core

import co.touchlab.kermit.Logger
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.util.hotplugDownloadResume
import com.yy.myuko.business.hotplug.util.md5
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.deleteRecursively
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.zhuquedownload.ZhuqueClient
import com.yy.myuko.feature.zhuquedownload.ZhuqueDownloadRequest
import com.yy.myuko.feature.zhuquedownload.ZhuqueException
import com.yy.myuko.feature.zhuquedownload.ZhuqueFetchRequest
import com.yy.myuko.feature.zhuquedownload.createZhuqueClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.io.files.Path

/**
 * Progress files the download client can leave behind; clearLegacyProgress deletes these from the
 * target's own directory.
 */
val ZHUQUE_PROGRESS_FILE_NAMES = listOf(".progress.json", ".raw_progress.json")

private val hotplugLogger: Logger by lazy { logger("Hotplug.Download") }

/**
 * 收集整个下载流，返回最后一个终态事件（Success / Failure）。
 */
suspend fun Flow<DownloadEvent>.awaitTerminal(): DownloadEvent {
    // Only the last Success or Failure is kept, so if several terminal events arrive the later one
    // wins.
    var terminal: DownloadEvent? = null
    collect { event ->
        if (event is DownloadEvent.Success || event is DownloadEvent.Failure) {
            terminal = event
        }
    }
    // A flow that completes without a terminal event raises IllegalStateException here; an
    // exception thrown by the flow itself propagates out of collect instead.
    return terminal ?: error("downloadToPath 在没有产出终态事件就关闭了")
}

fun downloadToPath(
    url: String,
    savePath: String,
    md5: String,
    downloadMode: DownloadMode,
    fileSize: Long = 0L,
): Flow<DownloadEvent> {
    return downloadToPath(
        urls = listOf(url),
        savePath = savePath,
        md5 = md5,
        downloadMode = downloadMode,
        fileSize = fileSize,
        clientFactory = ::createZhuqueClient,
    )
}

internal fun downloadToPath(
    urls: List<String>,
    savePath: String,
    md5: String,
    downloadMode: DownloadMode,
    fileSize: Long = 0L,
    clientFactory: () -> ZhuqueClient,
    resume: Boolean = hotplugDownloadResume,
): Flow<DownloadEvent> = flow {
    // Blank entries and surrounding whitespace are dropped, so ["  ", ""] becomes empty and takes
    // the empty-address failure below.
    val candidateUrls = urls.map { it.trim() }.filter { it.isNotEmpty() }
    hotplugLogger.d {
        "开始下载文件：urls=${candidateUrls.joinToString()}, savePath=$savePath, " +
            "downloadMode=$downloadMode, fileSize=$fileSize, resume=$resume"
    }
    // 下载工作目录与进度文件都放在 savePath 同级、以 .task_ 开头的任务工作目录中，一处清理。
    val taskDir = SystemPath(hotplugTaskDirOf(savePath))
    // For savePath "/data/a.zip" the task directory is "/data/.task_a.zip" and the client writes
    // to "/data/.task_a.zip/a.zip".
    val downloadPath = taskDir.resolve(Path(savePath).name).toString()
    // With resume on, the task directory survives an exit unless the code has reached the
    // verification step.
    var cleanOnExit = !resume
    // 收集方在处理事件时抛出的异常要原样传出，不能再发 Failure。
    var collectorFailed = false
    // Marks collectorFailed when emit throws, so the catch blocks rethrow the collector's
    // exception instead of emitting a Failure into a collector that has already failed.
    suspend fun emitEvent(event: DownloadEvent) = try { emit(event) } catch (error: Throwable) { collectorFailed = true; throw error }
    try {
        emitEvent(DownloadEvent.Started)
        if (candidateUrls.isEmpty()) {
            hotplugLogger.w { "下载地址为空：savePath=$savePath" }
            emitEvent(DownloadEvent.Failure(ErrorCode.DownloadError, "下载地址为空"))
            // Returns before the task directory is created; the finally block still runs and, with
            // resume off, removes any directory left from earlier.
            return@flow
        }
        emitEvent(DownloadEvent.Progress(progress = 0f, totalSize = 0L, downloadedSize = 0L, speed = 0L))

        clearLegacyProgress(savePath)
        // 非续传时丢弃旧的任务工作目录，从头下载。
        if (!resume) {
            runCatching { taskDir.deleteRecursively() }
        }
        // Created after the optional wipe so the client always starts with an existing directory.
        taskDir.createDirectories()
        val client = clientFactory()
        when (downloadMode) {
            DownloadMode.Download -> {
                val result = client.download(
                    ZhuqueDownloadRequest(
                        urls = candidateUrls,
                        savePath = downloadPath,
                        fileName = "",
                        fileSize = fileSize,
                        threadNum = 8,
                        resume = resume,
                    ),
                )
                // Progress jumps straight from 0 to 1; this code emits no intermediate progress
                // while the client works.
                emitEvent(DownloadEvent.Progress(progress = 1f, totalSize = result.fileSize, downloadedSize = result.fileSize, speed = 0L))
                // 进入校验后无论结果如何，退出时都清理任务工作目录。
                cleanOnExit = true
                emitEvent(verifyAndDeliver(result.outputFile, result.fileSize, md5, savePath))
            }

            DownloadMode.Fetch -> {
                // Only the first candidate URL is used in fetch mode; the remaining addresses are
                // ignored.
                val result = client.fetch(
                    ZhuqueFetchRequest(
                        url = candidateUrls.first(),
                        savePath = downloadPath,
                        fileName = "",
                        resume = resume,
                        useMirror = true,
                    ),
                )
                emitEvent(DownloadEvent.Progress(progress = 1f, totalSize = result.fileSize, downloadedSize = result.fileSize, speed = 0L))
                cleanOnExit = true
                emitEvent(verifyAndDeliver(result.outputFile, result.fileSize, md5, savePath))
            }
        }
    } catch (error: ZhuqueException) {
        if (collectorFailed) throw error
        hotplugLogger.w { "下载失败：urls=${candidateUrls.joinToString()}, savePath=$savePath, message=${error.message}" }
        // A client error becomes a Failure event, using a fallback text when the exception has no
        // message.
        emit(DownloadEvent.Failure(ErrorCode.DownloadException, error.message ?: "下载异常"))
    } catch (error: Throwable) {
        // Cancellation and the collector's own exception are rethrown so that they end the flow
        // instead of being reported as a Failure event; the finally block still runs.
        if (error is CancellationException || collectorFailed) {
            throw error
        }
        hotplugLogger.w { "下载抛出异常：urls=${candidateUrls.joinToString()}, savePath=$savePath, exception=${error::class.simpleName}, message=${error.message}" }
        emit(DownloadEvent.Failure(ErrorCode.DownloadException, error.message ?: "下载异常"))
    } finally {
        // 需要清理时删除任务工作目录；否则保留，供下次续传。
        if (cleanOnExit) {
            runCatching { taskDir.deleteRecursively() }
        } else {
            hotplugLogger.i { "下载未完成，保留任务工作目录供续传：$taskDir" }
        }
    }
}

/**
 * 清掉目标老位置（savePath 所在目录）残留的下载进度文件 `.progress.json` / `.raw_progress.json`。
 */
private fun clearLegacyProgress(savePath: String) {
    // A bare file name has no parent, so there is nothing to clean.
    val parent = Path(savePath).parent ?: return
    for (fileName in ZHUQUE_PROGRESS_FILE_NAMES) {
        val legacyProgress = SystemPath(parent.resolve(fileName))
        if (legacyProgress.exists()) {
            hotplugLogger.w { "清掉老位置残留的下载进度：$legacyProgress" }
            runCatching { legacyProgress.delete() }
        }
    }
}

fun hotplugTaskDirOf(savePath: String): Path {
    val target = Path(savePath)
    // A relative bare name such as "a.zip" resolves to "./.task_a.zip".
    return (target.parent ?: Path(".")).resolve(".task_${target.name}")
}

private fun verifyAndDeliver(filePath: String, fileSize: Long, expectedMd5: String, savePath: String): DownloadEvent {
    val downloadedFile = SystemPath(Path(filePath))
    hotplugLogger.d { "下载完成：savePath=$savePath, filePath=$filePath, fileSize=$fileSize" }
    val actualMd5 = md5(downloadedFile)
    // The expected hash is trimmed and compared case-insensitively, so "ABC " matches "abc".
    if (actualMd5.equals(expectedMd5.trim(), ignoreCase = true)) {
        hotplugLogger.d { "下载文件校验成功" }
        val saveFile = SystemPath(Path(savePath))
        // The move is skipped when the client's output already is the target path; an existing
        // target is deleted first so moveTo does not collide with it.
        if (downloadedFile != saveFile) {
            if (saveFile.exists()) {
                saveFile.delete()
            }
            downloadedFile.moveTo(saveFile)
        }
        // Success reports the final savePath, not the client's output path.
        return DownloadEvent.Success(savePath = savePath)
    }
    hotplugLogger.w { "下载文件校验失败：期望值：$expectedMd5, 实际值：$actualMd5，文件已删除" }
    // 校验失败时删除下载的文件。
    runCatching { downloadedFile.delete() }
    return DownloadEvent.Failure(ErrorCode.DownloadError, "下载文件校验失败，期望值：$expectedMd5, 实际值：$actualMd5")
}
