/*
 * Chooses between the two download strategies that downloadToPath accepts, Download and Fetch.
 */
package com.yy.myuko.business.hotplug.model

enum class DownloadMode {
    Download,
    Fetch,
}
