/*
 * Failure codes that DownloadEvent.Failure carries to classify why a download ended.
 */
package com.yy.myuko.business.hotplug.error

enum class ErrorCode {
    DownloadError,
    DownloadException,
}
