/*
 * Wraps a kotlinx-io Path with file operations on the system file system; toString yields the
 * plain path so callers can also build a java.io.File from it.
 */
package com.yy.myuko.core.io

import java.io.File
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** 系统文件系统上的路径。 */
data class SystemPath(val path: Path) {
    override fun toString(): String = path.toString()
}

fun SystemPath.exists(): Boolean = SystemFileSystem.exists(path)

fun SystemPath.delete() = SystemFileSystem.delete(path)

fun SystemPath.createDirectories() = SystemFileSystem.createDirectories(path)

/** 删除目录及其中的全部内容。 */
fun SystemPath.deleteRecursively() = File(toString()).deleteRecursively()

/**
 * The file system performs the move atomically, so the target never appears half-written.
 */
fun SystemPath.moveTo(target: SystemPath) = SystemFileSystem.atomicMove(path, target.path)

fun SystemPath.resolve(name: String): SystemPath = SystemPath(path.resolve(name))

/**
 * Path(parent, name) joins a child name onto this path; SystemPath.resolve builds on it.
 */
fun Path.resolve(name: String): Path = Path(this, name)
