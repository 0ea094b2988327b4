/*
 * Shows a two-tab Compose screen backed by DownloadViewModel. The first tab takes a URL and starts
 * a download when the keyboard's Go action fires. The second lists the model's downloads, one row
 * each, with buttons chosen by status that call back into the view model. Install is the
 * exception: it runs on lifecycleScope, extracts a .rar on the IO dispatcher when needed, and
 * opens the package installer through a FileProvider URI. canInstall is read again in every
 * onResume, so the grant-access button disappears once the permission is given in settings and the
 * user comes back.
 */
package com.valnetra.vrstation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.github.junrar.Junrar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private val viewModel: DownloadViewModel by viewModels()
    /**
     * Compose state read by MainScreen; it starts true, so the grant button appears only after the
     * first onResume reads false.
     */
    private var canInstall by mutableStateOf(true)
    /**
     * List index is the tab value in MainScreen: 0 shows the URL field, any other index shows the
     * list.
     */
    private val tabs = listOf(TabItem("دانلود", Icons.Filled.Add), TabItem("دانلودها", Icons.AutoMirrored.Filled.List))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only bodyLarge, labelLarge and titleSmall get the font, which covers default Text,
        // Button labels and Tab titles in Material 3; other styles keep the defaults.
        val font = FontFamily(Font(R.font.shab))
        val typography = Typography().run {
            copy(
                bodyLarge = bodyLarge.copy(fontFamily = font),
                labelLarge = labelLarge.copy(fontFamily = font),
                titleSmall = titleSmall.copy(fontFamily = font)
            )
        }
        setContent { MaterialTheme(typography = typography) { MainScreen() } }
    }

    override fun onResume() {
        super.onResume()
        canInstall = packageManager.canRequestPackageInstalls()
    }

    @Composable
    private fun MainScreen() {
        // remember keeps tab and url across recompositions, but not across activity recreation.
        var tab by remember { mutableIntStateOf(0) }
        var url by remember { mutableStateOf("") }
        // collectAsState recomposes the list whenever the view model publishes a new downloads
        // value.
        val downloads by viewModel.downloads.collectAsState()
        Column {
            if (!canInstall) {
                // The package URI makes the settings screen open on this app's own entry.
                val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                Button({ startActivity(settings) }, content = ButtonLabels.grantAccess)
            }
            TabRow(tab) {
                tabs.forEachIndexed { index, item ->
                    Tab(tab == index, { tab = index }, text = { Text(item.title) }, icon = { Icon(item.icon, null) })
                }
            }
            if (tab == 0) {
                TextField(
                    url,
                    { url = it },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { viewModel.startDownload(url) })
                )
            } else {
                // Rows are keyed by position, since items gets no key.
                LazyColumn { items(downloads) { DownloadRow(it) } }
            }
        }
    }

    @Composable
    private fun DownloadRow(item: DownloadItem) = Column {
        Text(item.fileName)
        // A finished row reads, for example, "COMPLETED 40000 / 40000", which the tests look for
        // verbatim.
        Text("${item.status} ${item.downloadedBytes} / ${item.totalBytes}")
        Row {
            when (item.status) {
                Status.QUEUED -> Button({ viewModel.cancelDownload(item.id) }, content = ButtonLabels.cancelQueued)
                Status.RUNNING -> {
                    Button({ viewModel.pauseDownload(item.id) }, content = ButtonLabels.pause)
                    Button({ viewModel.cancelDownload(item.id) }, content = ButtonLabels.cancelRunning)
                }
                Status.PAUSED -> {
                    Button({ viewModel.resumeDownload(item.id) }, content = ButtonLabels.resume)
                    Button({ viewModel.deleteDownload(item) }, content = ButtonLabels.deletePaused)
                }
                Status.COMPLETED -> {
                    Button({ install(item) }, content = ButtonLabels.install)
                    Button({ viewModel.deleteDownload(item) }, content = ButtonLabels.deleteCompleted)
                }
                Status.FAILED -> Button({ viewModel.deleteDownload(item) }, content = ButtonLabels.deleteFailed)
                // A cancelled row stays in the list with its status line but offers no buttons.
                Status.CANCELED -> {}
            }
        }
    }

    /** A .rar is extracted into the folder that deleteDownload removes; its .apk, or an .apk, is installed. */
    private fun install(item: DownloadItem) = lifecycleScope.launch {
        // The downloaded file sits at dirPath/fileName, the same place the view model downloads
        // to.
        val file = File(item.dirPath, item.fileName)
        // Only the extension decides: "apk" is installed directly, anything else is treated as a
        // RAR archive.
        val apk = if (file.extension == "apk") file else withContext(Dispatchers.IO) {
            runCatching {
                // game.rar is extracted into a sibling folder game/, created even when extraction
                // finds no .apk; an extraction error or an archive without an .apk gives null, and
                // the launch returns without starting anything.
                val folder = File(file.parent, file.nameWithoutExtension).apply { mkdirs() }
                Junrar.extract(file, folder).firstOrNull { it.extension == "apk" }
            }.getOrNull()
        } ?: return@launch
        // The authority is packageName plus ".fileprovider", the same string MainActivityTest
        // builds its expected URIs from.
        val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", apk)
        // The read-grant flag lets the installer open the content URI.
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
