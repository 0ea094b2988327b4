/*
 * Drives MainActivity under Robolectric against a local HTTP server. Tests type URLs through the
 * text field's SetText and IME actions, switch tabs and press buttons by clicking semantics nodes
 * whose text matches, then poll the merged tree until the expected captions or status texts
 * appear. Each poll idles the main looper so the downloader's posted callbacks run, and sleeps
 * between tries because transfers happen on real threads. Two tests use DownloadViewModel
 * directly, one for repeated URLs and one for reloading the saved list from downloads.json.
 */
package com.valnetra.vrstation

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Serves on 127.0.0.1 the test resource at the path, else [content], from a Range's start too;
 * 404 for a path with "missing". A first response under /slow/ stops after 8 KB, 2 s later.
 */
object TestServer {
    /**
     * Each byte is its index mod 251, so byte 251 is 0 again; transfers are compared with this
     * array byte for byte.
     */
    val content = ByteArray(40_000) { (it % 251).toByte() }

    /**
     * Port 0 takes a free port, read back in url(); the cached pool gives every exchange its own
     * thread, so a sleeping slow response does not block later requests.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                if ("missing" in path) return@use it.sendResponseHeaders(404, -1)
                val body = TestServer::class.java.getResource(path)?.readBytes() ?: content
                // "bytes=8192-" loses its six-character prefix and trailing dash, giving 8192; a
                // missing header gives 0.
                val from = it.requestHeaders.getFirst("Range")?.drop(6)?.trim('-')?.toInt() ?: 0
                // The declared length is what remains: from 8192 of 40000 sends 206 with 31808
                // bytes, from 0 sends 200 with all of it.
                it.sendResponseHeaders(if (from > 0) 206 else 200, body.size - from.toLong())
                // Only the first request of a slow path is slow; a resume carries a Range and gets
                // the rest at once.
                val slow = path.startsWith("/slow/") && from == 0
                it.responseBody.write(body, from, if (slow) 8192 else body.size - from)
                it.responseBody.flush()
                // The response declared 40000 bytes but sent 8192, so after 2 s the client sees
                // the connection end early, unless the download was paused or cancelled first.
                if (slow) Thread.sleep(2000)
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"
}

/** Runs the jobs through MainActivity's screen, read and driven by its merged semantics nodes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(application.packageManager)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Lazy, so the init block and any per-test permission change run before setup calls onCreate
     * and onResume.
     */
    private val activity by lazy { controller.setup().get() }

    init {
        // Granted by default, so the grant button is not among the listed buttons.
        packageManager.setCanRequestPackageInstalls(true)
        // AndroidViewModelFactory keeps the first test's application in a static field.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private val downloads get() = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /**
     * Up to 1000 tries 10 ms apart, roughly ten seconds before the test fails.
     */
    private fun await(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        // The content view's first child is the ComposeView, whose first child is the root
        // exposing the semantics owner.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // true asks for the merged tree, so a Button's Text child merges into the node that has
        // Role.Button.
        return (content.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * Nodes with no text give an empty string rather than null.
     */
    private val SemanticsNode.text get() = config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""

    private fun texts() = nodes().map { it.text }

    /**
     * Captions come in tree order: rows top to bottom, each row's buttons left to right.
     */
    private fun buttons() = nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }.map { it.text }

    /**
     * Every node with the label is clicked, so "حذف" presses every delete button at once.
     */
    private fun click(label: String) = nodes().filter { it.text == label }.forEach { it.config[SemanticsActions.OnClick].action!!() }

    /**
     * nodes() idles the looper before each step, so the typed text is composed before Go runs.
     */
    private fun start(vararg urls: String) = urls.forEach { url ->
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(url))
        nodes().first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
    }

    @Test
    fun startsTypedUrlsAndListsTheirRows() {
        // Three rows: a.bin completes, missing.bin gets 404, and the text that is not a URL gets a
        // row named downloadfile.rar; the last two fail, hence one install and three deletes.
        start(TestServer.url("a.bin"), TestServer.url("missing.bin"), "not a url")
        click("دانلودها")
        await { buttons() == listOf("نصب", "حذف", "حذف", "حذف") }
        assertTrue(texts().containsAll(listOf("a.bin", "COMPLETED 40000 / 40000", "FAILED 0 / 0", "downloadfile.rar")))
        assertArrayEquals(TestServer.content, File(downloads, "a.bin").readBytes())
    }

    @Test
    fun rowButtonsPauseResumeAndCancel() {
        start(TestServer.url("slow/a.bin"))
        click("دانلودها")
        // The server has sent its first 8192 bytes and is sleeping, which leaves time to pause.
        await { "RUNNING 8192 / 40000" in texts() }
        assertEquals(listOf("توقف", "لغو"), buttons())
        click("توقف")
        await { buttons() == listOf("ادامه", "حذف") }
        // Resume asks for bytes=8192-, the server answers 206 with the rest, and the file ends
        // equal to content.
        click("ادامه")
        await { buttons() == listOf("نصب", "حذف") }
        assertArrayEquals(TestServer.content, File(downloads, "a.bin").readBytes())
        click("دانلود")
        start(TestServer.url("slow/b.bin"))
        click("دانلودها")
        // a.bin's install and delete plus b.bin's pause and cancel make four buttons.
        await { buttons().size == 4 }
        // Only b.bin has a cancel button here; once cancelled, its row shows no buttons.
        click("لغو")
        await { buttons() == listOf("نصب", "حذف") }
    }

    @Test
    fun installsTheApkOfARarOrAnApkAndDeleteRemovesFilesAndFolders() {
        // empty.rar holds no .apk, game.rar holds app.apk, and app.apk is used directly, so
        // clicking all three installs starts two activities.
        start(TestServer.url("empty.rar"), TestServer.url("game.rar"), TestServer.url("app.apk"))
        click("دانلودها")
        await { buttons().count { it == "نصب" } == 3 }
        click("نصب")
        val started = mutableListOf<Intent>()
        await { shadowOf(application).nextStartedActivity?.let { started += it }; started.size == 2 }
        assertNull(shadowOf(application).nextStartedActivity)
        val uri = { path: String -> FileProvider.getUriForFile(application, "com.valnetra.vrstation.fileprovider", File(downloads, path)) }
        // app.apk comes first because it skips the IO extraction and reaches startActivity at
        // once.
        assertEquals(listOf(uri("app.apk"), uri("game/app.apk")), started.map { it.data })
        started.forEach {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
            // flags must be exactly the read grant, with nothing else set.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.flags)
        }
        click("حذف")
        await { buttons().isEmpty() }
        // Empty, so deleting removed the downloaded files and the folders install extracted,
        // including empty/ which holds no .apk.
        assertEquals(0, downloads.list()!!.size)
        // A file that belongs to no download; the later delete must leave it.
        File(downloads, "kept.bin").writeText("kept")
        click("دانلود")
        start(TestServer.url("folder/"))
        click("دانلودها")
        // A lone delete button means the folder URL ended FAILED.
        await { buttons() == listOf("حذف") }
        click("حذف")
        await { buttons().isEmpty() }
        assertEquals(listOf("kept.bin"), downloads.list()!!.toList())
    }

    @Test
    fun grantAccessOpensTheInstallSettingUntilItIsGiven() {
        // Set before the lazy activity is first built, so its first onResume reads false.
        packageManager.setCanRequestPackageInstalls(false)
        click("اعطای دسترسی")
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.valnetra.vrstation", intent.dataString)
        packageManager.setCanRequestPackageInstalls(true)
        // Pausing and resuming runs onResume again, which reads the now-granted permission.
        controller.pause().resume()
        assertFalse("اعطای دسترسی" in texts())
    }

    @Test
    fun aQueuedOrCompletedUrlStartsNothingAndAFailedOneStartsAgain() {
        val viewModel = DownloadViewModel(application)
        val last = { viewModel.downloads.value.last() }
        for (url in listOf(TestServer.url("a.bin"), TestServer.url("missing.bin"))) {
            viewModel.startDownload(url)
            val queued = last()
            // A second start while the first is still queued leaves the last entry unchanged.
            viewModel.startDownload(url)
            assertEquals(queued, last())
            await { last().status != Status.QUEUED && last().status != Status.RUNNING }
            val ended = last()
            viewModel.startDownload(url)
            // Once ended, starting again adds a new queued entry only after a failure; a completed
            // URL leaves the completed entry last.
            assertEquals(ended.status == Status.FAILED, last().status == Status.QUEUED)
        }
    }

    @Test
    fun aNewViewModelLoadsTheSavedListAndResumesItsPausedEntry() {
        val viewModel = DownloadViewModel(application)
        viewModel.startDownload(TestServer.url("slow/b.bin"))
        val item = { viewModel.downloads.value.single() }
        // Waits for the first bytes of the slow response, before the server stalls.
        await { item().downloadedBytes > 0 }
        viewModel.pauseDownload(item().id)
        // Also waits for downloads.json to hold PAUSED, so the next model loads the paused state.
        await { item().status == Status.PAUSED && File(application.filesDir, "downloads.json").readText().contains("PAUSED") }
        val loaded = DownloadViewModel(application)
        val resumed = { loaded.downloads.value.single() }
        await { loaded.downloads.value.isNotEmpty() }
        // The reloaded entry matches in every field but id, which is 0 in the new model.
        assertEquals(item().copy(id = 0), resumed())
        // Resuming continues from the bytes already on disk with a Range request, so the server
        // answers at once.
        loaded.resumeDownload(0)
        await { resumed().status == Status.COMPLETED }
        assertEquals(TestServer.content.size.toLong(), resumed().downloadedBytes)
        assertArrayEquals(TestServer.content, File(resumed().dirPath, resumed().fileName).readBytes())
    }
}
