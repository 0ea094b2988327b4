/*
 * Keeps a list of file downloads as observable state, starts, pauses, resumes, cancels and deletes
 * them through PRDownloader, and persists the list to a JSON file in app storage. The public
 * methods and the downloader callbacks change the list only through the state flow, and each
 * change is followed by saveDownloads. That method writes a snapshot on the IO dispatcher. Every
 * entry is keyed by its URL rather than by its downloader id, because the id is replaced when a
 * download is restarted. The file and the list are shared by loading, saving and all callbacks.
 */
package com.valnetra.vrstation

import android.app.Application
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DownloadViewModel(private val application: Application) : AndroidViewModel(application) {

    /**
     * Besides naming the storage file, this object is the lock that saving and loading synchronize
     * on, so a read never sees a half-written file.
     */
    private val downloadsFile: File by lazy {
        File(application.filesDir, "downloads.json")
    }

    /**
     * Unknown keys are skipped and lenient parsing is allowed, so a stored entry with extra fields
     * still decodes instead of failing the whole load.
     */
    private val json: Json by lazy {
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    /**
     * Only this class writes the list; observers get the read-only view below.
     */
    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    val downloads: StateFlow<List<DownloadItem>> = _downloads

    private val saveThrottleMs: Int = 500
    /**
     * Only one timestamp exists, so progress from all running downloads shares one throttle
     * window.
     */
    private var lastSaveTime: Long = 0L

    /**
     * Loading runs in the background, so the list stays empty until the file has been read;
     * entries started meanwhile are kept.
     */
    init {
        loadDownloads()
    }

    /**
     * Each save rewrites the whole list as JSON on the IO dispatcher, one save at a time.
     */
    private fun saveDownloads() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                synchronized(downloadsFile) {
                    // The snapshot is taken inside the lock, so each write stores the list as it
                    // is at that moment, not as it was when the save was requested.
                    val list = _downloads.value.map { it.toSerializable() }
                    downloadsFile.writeText(json.encodeToString(list))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun loadDownloads() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (downloadsFile.exists()) {
                    val text = synchronized(downloadsFile) { downloadsFile.readText() }
                    if (text.isNotBlank()) {
                        val list = json.decodeFromString<List<SerializableDownloadItem>>(text)
                        withContext(Dispatchers.Main) {
                            // Stored entries go first and current ones after, and a stored entry
                            // is dropped when a current one has the same URL; e.g. file [A, B]
                            // with current [B'] gives [A, B'].
                            _downloads.update { current ->
                                list.map { it.toDomain() }.filterNot { loaded -> current.any { it.url == loaded.url } } + current
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { _downloads.value = emptyList() }
            }
        }
    }

    /**
     * The URL acts as the key; when no entry matches, the list is returned unchanged.
     */
    private fun updateDownloadByUrl(url: String, update: (DownloadItem) -> DownloadItem) {
        _downloads.update { list ->
            list.map { if (it.url == url) update(it) else it }
        }
    }

    fun startDownload(url: String) {
        val existing = _downloads.value.firstOrNull { it.url == url }
        // Only a new URL or a failed or canceled one starts a download; queued, running, paused or
        // completed entries make this call do nothing.
        val shouldStart = existing == null || existing.status == Status.FAILED || existing.status == Status.CANCELED
        if (!shouldStart) return

        // Uses the app's external downloads folder and falls back to internal storage when that
        // folder is unavailable.
        val dirPath = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath ?: application.filesDir.absolutePath
        val fileName = try {
            URL(url).path.substringAfterLast('/')
        } catch (_: Exception) {
            "downloadfile.rar"
        }

        // The callbacks find their entry by URL, so they still apply after the entry gets a new id
        // or is replaced.
        val id = PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {
                updateDownloadByUrl(url) { it.copy(status = Status.RUNNING) }
                saveDownloads()
            }
            .setOnPauseListener {
                updateDownloadByUrl(url) { it.copy(status = Status.PAUSED) }
                saveDownloads()
            }
            .setOnCancelListener {
                // Canceling removes the entry rather than marking it, so startDownload treats the
                // URL as new afterwards.
                _downloads.update { list -> list.filterNot { it.url == url } }
                saveDownloads()
            }
            .setOnProgressListener { progress ->
                updateDownloadByUrl(url) {
                    it.copy(
                        totalBytes = progress.totalBytes,
                        downloadedBytes = progress.currentBytes
                    )
                }
                // Throttle disk writes while progress updates arrive
                val now = System.currentTimeMillis()
                // With a 500 ms window, progress at 0, 300 and 600 ms saves at 0 and 600 only.
                if (now - lastSaveTime > saveThrottleMs) {
                    lastSaveTime = now
                    saveDownloads()
                }
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    updateDownloadByUrl(url) { it.copy(status = Status.COMPLETED) }
                    saveDownloads()
                }

                override fun onError(error: com.downloader.Error) {
                    updateDownloadByUrl(url) { it.copy(status = Status.FAILED) }
                    saveDownloads()
                }
            })

        // The entry is written after start returns, so it carries the downloader's id; a retried
        // URL replaces its old entry in place and keeps its position in the list.
        _downloads.update { list ->
            val idx = list.indexOfFirst { it.url == url }
            val item =
                DownloadItem(
                    id = id,
                    url = url,
                    status = Status.QUEUED,
                    fileName = fileName,
                    dirPath = dirPath,
                    totalBytes = 0L,
                    downloadedBytes = 0L
                )
            if (idx != -1) list.toMutableList().apply { set(idx, item) } else list + item
        }
        saveDownloads()
    }

    fun pauseDownload(id: Int) {
        // An id of 0 is treated as having no downloader request, so nothing is sent.
        if (id != 0) PRDownloader.pause(id)
    }

    fun resumeDownload(id: Int) {
        // An unknown id makes the call do nothing.
        val existing = _downloads.value.firstOrNull { it.id == id } ?: return
        val downloadStatus = PRDownloader.getStatus(existing.id)

        // Only a request the downloader still reports as paused is resumed in place; any other
        // status builds a fresh request for the same URL, folder and file name.
        if (existing.id != 0 && downloadStatus == com.downloader.Status.PAUSED) {
            PRDownloader.resume(existing.id)
            return
        }

        // The listeners mirror those in startDownload and are keyed on the stored entry's URL.
        val newId = PRDownloader.download(existing.url, existing.dirPath, existing.fileName)
            .build()
            .setOnStartOrResumeListener {
                updateDownloadByUrl(existing.url) { it.copy(status = Status.RUNNING) }
                saveDownloads()
            }
            .setOnPauseListener {
                updateDownloadByUrl(existing.url) { it.copy(status = Status.PAUSED) }
                saveDownloads()
            }
            .setOnCancelListener {
                _downloads.update { list -> list.filterNot { it.url == existing.url } }
                saveDownloads()
            }
            .setOnProgressListener { progress ->
                updateDownloadByUrl(existing.url) {
                    it.copy(
                        downloadedBytes = progress.currentBytes,
                        totalBytes = progress.totalBytes
                    )
                }
                val now = System.currentTimeMillis()
                if (now - lastSaveTime > saveThrottleMs) {
                    lastSaveTime = now
                    saveDownloads()
                }
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    updateDownloadByUrl(existing.url) { it.copy(status = Status.COMPLETED) }
                    saveDownloads()
                }

                override fun onError(error: com.downloader.Error) {
                    updateDownloadByUrl(existing.url) { it.copy(status = Status.FAILED) }
                    saveDownloads()
                }
            })

        // Replacing the id makes later pause and cancel calls address the new request, while the
        // stored byte counts stay until progress arrives.
        updateDownloadByUrl(existing.url) {
            it.copy(
                id = newId,
                status = Status.QUEUED
            )
        }
        saveDownloads()
    }

    fun cancelDownload(id: Int) {
        // The entry is looked up before canceling, so its URL is known for removal even if the
        // cancel callback also removes it.
        val item = _downloads.value.firstOrNull { it.id == id }
        if (id != 0) PRDownloader.cancel(id)
        if (item != null) {
            _downloads.update { list -> list.filterNot { it.url == item.url } }
            saveDownloads()
        }
    }

    fun deleteDownload(item: DownloadItem) {
        if (item.id != 0) PRDownloader.cancel(item.id)
        // File removal runs on the IO dispatcher, and the list is changed only after the files are
        // gone.
        viewModelScope.launch(Dispatchers.IO) {
            val file = File(item.dirPath, item.fileName)
            if (file.exists()) file.delete()
            // The extracted folder sits beside the archive and is named after it without the
            // extension, so "game.rar" maps to "game"; only a folder inside the download folder is deleted.
            val unrarDir = File(file.parent, file.nameWithoutExtension)
            if (unrarDir.exists() && unrarDir.canonicalFile.parentFile == File(item.dirPath).canonicalFile) unrarDir.deleteRecursively()
            // The list update and save go back to the main thread, like the other changes made
            // from background work in this class.
            withContext(Dispatchers.Main) {
                _downloads.update { list -> list.filterNot { it.url == item.url } }
                saveDownloads()
            }
        }
    }
}
