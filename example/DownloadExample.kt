/*
 * Command-line runner that downloads one URL to a save path against an expected MD5, printing each
 * event and then the terminal one.
 */
import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.model.DownloadMode
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

/** 用法：<url> <savePath> <md5> [Download|Fetch] */
fun main(args: Array<String>) = runBlocking {
    // A missing fourth argument falls back to Download; any other name makes valueOf throw.
    val mode = DownloadMode.valueOf(args.getOrElse(3) { "Download" })
    val terminal = downloadToPath(args[0], args[1], args[2], mode).onEach { println(it) }.awaitTerminal()
    println("终态事件：$terminal")
}
