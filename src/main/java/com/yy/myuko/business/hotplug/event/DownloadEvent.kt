/*
 * Events a download flow emits: the tests expect Started, then Progress updates, then one Success
 * or Failure.
 */
package com.yy.myuko.business.hotplug.event

import com.yy.myuko.business.hotplug.error.ErrorCode

sealed interface DownloadEvent {
    data object Started : DownloadEvent

    /**
     * The tests see progress as a fraction, 0f at start and 1f at completion.
     */
    data class Progress(val progress: Float, val totalSize: Long, val downloadedSize: Long, val speed: Long) : DownloadEvent

    data class Success(val savePath: String) : DownloadEvent

    data class Failure(val code: ErrorCode, val message: String) : DownloadEvent
}
