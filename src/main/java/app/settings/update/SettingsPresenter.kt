package app.settings.update

import android.app.DownloadManager
import android.content.Context
import app.logger.Logger
import ru.solnorix.vdv.ui.main.settings.SettingsFragment

class SettingsPresenter(val view: SettingsFragment) {

    val tag = "SettingsPresenter"
    var downloadId = -1L

    /** Reads the releases page at url and downloads a newer version of the same major, if any. */
    suspend fun checkForUpdate(url: String) {
        UpdateCheckTask(url, this).run()
    }

    fun cancelDownload() {
        try {
            val manager = view.requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.remove(downloadId)
        } catch (ex: Exception) {
            Logger.instance.debugOnly(tag, ex.message ?: "", Logger.Importance.DEFAULT, false)
        }
    }
}
