/*
 * Holds the global resume switch and computes a file's MD5 for verifying downloaded files.
 */
package com.yy.myuko.business.hotplug.util

import com.yy.myuko.core.io.SystemPath
import java.io.File
import java.security.MessageDigest

/** 断点续传开关，默认开启；应用可以关闭。 */
var hotplugDownloadResume: Boolean = true

/** 文件内容的 MD5，小写十六进制。 */
fun md5(path: SystemPath): String {
    val digest = MessageDigest.getInstance("MD5")
    // forEachBlock streams the file in blocks, so large files are hashed without being loaded
    // whole.
    File(path.toString()).forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
