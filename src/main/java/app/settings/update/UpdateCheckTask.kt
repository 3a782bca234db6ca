/*
 * Checks a releases page for a newer APK and downloads and installs it. The page is fetched over
 * HTTP and its links are scanned for versions. The newest link with the same major version as the
 * built-in current version is downloaded by the system DownloadManager. A broadcast receiver then
 * hands the finished file to the package installer. The download id is kept in
 * presenter.downloadId, which the receiver and the presenter's cancelDownload both read. All UI
 * changes are posted to the main thread through GlobalScope.
 */
package app.settings.update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.main.settings.SettingsFragment
import java.io.File
import java.io.IOException

class UpdateCheckTask(val url: String, private val presenter: SettingsPresenter) {

    /**
     * The HTTP call blocks with execute(). An IOException shows the failure dialog, and any other
     * exception reaches the caller.
     */
    suspend fun run() {
        try {
            var newUrl = ""
            val request = Request.Builder().url(url).build()
            val response = OkHttpClient().newCall(request).execute()
            val code = response.code
            // A non-2xx reply closes the response, shows the failure dialog on the main thread and
            // stops without a download.
            if (code !in 200..299) {
                response.close()
                GlobalScope.launch(Dispatchers.Main) {
                    presenter.view.showUpdateFailedDialog()
                }
                return
            }
            // Matches an href whose value contains "vdv_" and ends in three dot-separated numbers
            // plus ".apk", for example href="/a/vdv_2.1.13.apk".
            val regex = "href=\".*vdv_.*_*\\d+\\.\\d+\\.\\d+\\.apk\"".toRegex(RegexOption.IGNORE_CASE)
            val source = response.body?.string() ?: ""
            val versionRegex = "\\d+\\.\\d+\\.\\d+\\.apk".toRegex(RegexOption.IGNORE_CASE)
            // Becomes ["2","1","12"]. The prefixes are removed so only the numeric parts are
            // compared.
            val currentVersion = "2.1.12".removePrefix("alpha-").removePrefix("beta-").split(".")
            var winnerVersion = currentVersion
            // Pick the newest release link that shares the current major version
            regex.findAll(source).forEach { m ->
                val version = versionRegex.find(m.value)?.value?.split(".") ?: return@forEach
                // The winner starts as the current version, so only links with the same major are
                // ever taken.
                if (version[0].toIntOrNull() != winnerVersion[0].toIntOrNull()) return@forEach
                // Each link is compared against the best so far, so the order of links does not
                // matter. From 2.1.12: 2.1.13 wins on patch, then 2.2.0 wins on minor, and 2.1.20
                // is then skipped because 1 < 2. An unparsable minor or patch counts as 0.
                if ((version[1].toIntOrNull() ?: 0) < (winnerVersion[1].toIntOrNull() ?: 0)) return@forEach
                if (version[1].toIntOrNull() == winnerVersion[1].toIntOrNull() &&
                    (version[2].toIntOrNull() ?: 0) <= (winnerVersion[2].toIntOrNull() ?: 0)) return@forEach
                winnerVersion = version
                // The href value is treated as a path on the host added on the next line.
                newUrl = m.value.removePrefix("href=\"").removeSuffix("\"")
                newUrl = "https://www.github.com/${newUrl}"
            }

            // Compares the string lists, so a download starts only if some link beat the current
            // version.
            if (currentVersion != winnerVersion && newUrl.isNotBlank()) {
                Logger.instance.log(presenter.tag, "Downloading version ${winnerVersion.joinToString(".")}", Logger.Importance.DEFAULT, false)
                val fragment = presenter.view
                // The file name is the last segment of the URL, placed in the app's external
                // Downloads directory.
                val destination = "${fragment.requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/${newUrl.split("/").last()}"
                val uri = Uri.parse("file://$destination")
                val file = File(destination)
                // Removes a leftover file of the same name from an earlier download.
                if (file.exists())
                    file.delete()

                val request = DownloadManager.Request(Uri.parse(newUrl))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(uri)
                    .setMimeType("application/vnd.android.package-archive")
                    .setTitle(file.name)
                    .setDescription("Downloading")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)

                val manager = fragment.requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val onComplete = object: BroadcastReceiver() {
                    override fun onReceive(c: Context?, intent: Intent?) {
                        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                        // -1 means no download is pending, either before enqueue or after a cancel
                        // or an earlier completion. Broadcasts for other downloads are ignored.
                        if (presenter.downloadId == -1L) return
                        if (id != presenter.downloadId) return
                        // Clearing the id and unregistering make the rest run at most once per
                        // download.
                        presenter.downloadId = -1L
                        c?.unregisterReceiver(this)
                        fragment.updateContainer?.visibility = View.GONE
                        // A failed or cancelled download leaves no file to install
                        val cursor = manager.query(DownloadManager.Query().setFilterById(id))
                        val done = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                        cursor.close()
                        if (!done) return
                        if (uri.scheme == "file") {
                            val source = File(uri.path!!)
                            try {
                                val installIntent = Intent(Intent.ACTION_VIEW)
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                installIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                // The installer gets a content URI from this FileProvider
                                // authority instead of the raw file path.
                                val tempUri = FileProvider.getUriForFile(c!!, "ru.solnorix.vdv.provider", source)
                                val map = MimeTypeMap.getSingleton()
                                val mimetype = map.getMimeTypeFromExtension(source.extension)
                                installIntent.setDataAndType(tempUri, mimetype)
                                c.startActivity(installIntent)
                            } catch (e: ActivityNotFoundException) {
                                // With no installer activity, the file is added as a completed
                                // download with a notification, so the user can still reach it.
                                manager.addCompletedDownload(
                                    source.name,
                                    source.name,
                                    true,
                                    "application/vnd.android.package-archive",
                                    source.absolutePath,
                                    source.length(),
                                    true)
                            }
                            return
                        } else {
                            throw IllegalArgumentException("Uri lacks 'file' scheme: $uri")
                        }
                    }
                }
                // The receiver is registered before enqueue. The id it checks is set only when
                // enqueue returns.
                fragment.requireActivity().registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                presenter.downloadId = manager.enqueue(request)
                GlobalScope.launch(Dispatchers.Main) {
                    fragment.statusText?.text = fragment.getString(R.string.updateDownloading)
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    val fragment = presenter.view
                    fragment.updateContainer?.visibility = View.GONE
                    AlertDialog.Builder(fragment.requireActivity())
                        .setTitle(R.string.dialog_no_update_title)
                        .setMessage(R.string.dialog_no_update_message)
                        .setPositiveButton(R.string.ok, fragment::dismissDialog)
                        .show()
                }
            }
        } catch (ex: IOException) {
            // Network or body-read failures end here and show the same failure dialog.
            GlobalScope.launch(Dispatchers.Main) {
                presenter.view.showUpdateFailedDialog()
            }
        }
    }
}
