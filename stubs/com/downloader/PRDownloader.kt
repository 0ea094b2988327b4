/*
 * Stand-in for the PRDownloader library, which no registry here serves: the members that
 * DownloadViewModel calls. It downloads over HTTP on a thread into dirPath/fileName, asks for the
 * rest of a file that holds bytes with a Range header, and calls the listeners on the main thread.
 */
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Lacks QUEUED, COMPLETED and FAILED, which the library's Status has.
 */
enum class Status { RUNNING, PAUSED, CANCELLED, UNKNOWN }

/**
 * Carries nothing, whereas the library's Error reports whether it was a server or connection
 * error.
 */
class Error

class Progress(val currentBytes: Long, val totalBytes: Long)

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error)
}

object PRDownloader {
    private var lastId = 0
    internal val requests = ConcurrentHashMap<Int, DownloadRequest>()
    internal val main = Handler(Looper.getMainLooper())

    /**
     * Ids count up from 1 on every call, so repeating a URL and path gives a new id; the library
     * derives the id from url, dirPath and fileName, so repeating them gives the same id.
     */
    fun download(url: String, dirPath: String, fileName: String) = DownloadRequest(++lastId, url, File(dirPath, fileName))

    fun getStatus(id: Int) = requests[id]?.status ?: Status.UNKNOWN

    fun pause(id: Int) = requests[id]?.stop(Status.PAUSED)

    fun resume(id: Int) = requests[id]?.run()

    fun cancel(id: Int) = requests.remove(id)?.stop(Status.CANCELLED)
}

class DownloadRequest(private val id: Int, private val url: String, private val file: File) {
    @Volatile internal var status = Status.UNKNOWN
    @Volatile private var worker: Thread? = null
    private var onStartOrResume = {}
    private var onPause = {}
    private var onCancel = {}
    private var onProgress: (Progress) -> Unit = {}
    private lateinit var listener: OnDownloadListener

    fun build() = this
    fun setOnStartOrResumeListener(l: () -> Unit) = apply { onStartOrResume = l }
    fun setOnPauseListener(l: () -> Unit) = apply { onPause = l }
    fun setOnCancelListener(l: () -> Unit) = apply { onCancel = l }
    fun setOnProgressListener(l: (Progress) -> Unit) = apply { onProgress = l }

    fun start(listener: OnDownloadListener): Int {
        this.listener = listener
        PRDownloader.requests[id] = this
        run()
        return id
    }

    /** A transfer waits for the one before it to stop, so one at a time writes the file. */
    internal fun run() {
        val previous = worker
        worker = thread(start = false) { previous?.join(); transfer() }
        status = Status.RUNNING
        PRDownloader.main.post(onStartOrResume)
        worker!!.start()
    }

    /** Pausing keeps the bytes on disk; cancelling deletes them. */
    internal fun stop(to: Status) {
        status = to
        if (to == Status.CANCELLED) file.delete()
        PRDownloader.main.post(if (to == Status.PAUSED) onPause else onCancel)
    }

    private fun current() = worker == Thread.currentThread() && status == Status.RUNNING

    private fun transfer() {
        try {
            val held = file.length()
            val connection = URL(url).openConnection() as HttpURLConnection
            if (held > 0) connection.setRequestProperty("Range", "bytes=$held-")
            if (connection.responseCode >= 400) throw IOException("HTTP ${connection.responseCode}")
            // A server that ignores the range sends the whole file, which then starts over.
            val append = connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            var bytes = if (append) held else 0L
            val total = connection.contentLengthLong.let { if (it < 0) it else bytes + it }
            connection.inputStream.use { input ->
                FileOutputStream(file, append).use { output ->
                    val buffer = ByteArray(8192)
                    var n = 0
                    while (current() && input.read(buffer).also { n = it } >= 0) {
                        output.write(buffer, 0, n)
                        bytes += n
                        val progress = Progress(bytes, total)
                        PRDownloader.main.post { onProgress(progress) }
                    }
                }
            }
            if (status == Status.CANCELLED) file.delete()
            if (!current()) return
            if (bytes < total) throw IOException("connection closed early")
            PRDownloader.requests.remove(id)
            PRDownloader.main.post { listener.onDownloadComplete() }
        } catch (e: Exception) {
            if (!current()) return
            PRDownloader.requests.remove(id)
            PRDownloader.main.post { listener.onError(Error()) }
        }
    }
}
