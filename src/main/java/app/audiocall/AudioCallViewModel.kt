/*
 * Fetches a banner image for a skin number, caches it as a file and publishes its Uri through a
 * StateFlow the UI can collect. prepareBanner first empties the app cache directory when more than
 * 30 days have passed since the last recorded clean. It then tries the jpg, png and jpeg names for
 * the skin in turn, using a cached file if present or downloading it otherwise. The work runs in
 * viewModelScope on Dispatchers.IO, so it is cancelled with the ViewModel.
 */
package app.audiocall

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.logger.Logger
import app.logger.SettingsStore
import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class AudioCallViewModel: ViewModel() {
    private val tag = "AudioCallViewModel"
    private val bannerBaseUrl = "https://banners.example/image/skin/"

    /**
     * It starts as null, and null is emitted again when a lookup ends without a file.
     */
    private val _banner = MutableStateFlow<Uri?>(null)
    val banner = _banner.asStateFlow()

    /**
     * This is 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2592000000.
     */
    private val oneMonthMs = 2592000000

    fun prepareBanner(context: Context, skin: Int) {
        // A skin of 0 returns at once and leaves banner unchanged.
        if (skin == 0) return

        viewModelScope.launch(Dispatchers.IO) {
            // Clear cache every 30 days
            val now = Date().time
            // A missing key or null prefs gives 0, so the cache is cleared on that run.
            val lastCacheClean = SettingsStore.prefs?.getLong("LAST_CACHE_CLEAN", 0) ?: 0L
            if (now - lastCacheClean > oneMonthMs) {
                // This deletes the top-level entries of cacheDir, including banners cached
                // earlier, so they are downloaded again below.
                context.cacheDir?.listFiles()?.forEach { file ->
                    file.delete()
                }

                SettingsStore.prefs?.edit()?.let { editor ->
                    editor.putLong("LAST_CACHE_CLEAN", now)
                    // apply stores the timestamp without blocking this coroutine.
                    editor.apply()
                }

                Logger.instance.log(tag, "Cache cleared", Logger.Importance.DEFAULT, true)
            }

            // Names are tried in this order. The first one found in the cache, or downloaded with
            // a non-null body, ends the loop.
            val fileNames = mutableListOf<String>("$skin.jpg", "$skin.png", "$skin.jpeg")
            for (name in fileNames) {
                val outputFile = File("${context.cacheDir.path}/$name")
                if (outputFile.exists()) {
                    _banner.emit(Uri.fromFile(outputFile))
                    break
                } else {
                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .url("$bannerBaseUrl$name")
                        .build()
                    // execute() blocks, which is why this runs on Dispatchers.IO.
                    // No network ends the search with null.
                    val response = try {
                        client.newCall(request).execute()
                    } catch (e: IOException) {
                        _banner.emit(null)
                        break
                    }
                    // A non-2xx response emits null but does not break, so the next extension is
                    // tried. For example, a 404 for 7.jpg leads to a request for 7.png.
                    if (response.code in 200..299) {
                        val stream = response.body?.byteStream()
                        if (stream != null) {
                            // The whole body is read into memory and written to cacheDir, where
                            // later calls find it without a request.
                            outputFile.writeBytes(stream.readBytes())
                            stream.close()
                            response.close()

                            _banner.emit(Uri.fromFile(outputFile))
                            break
                        } else {
                            _banner.emit(null)
                            break
                        }
                    } else {
                        response.close()
                        _banner.emit(null)
                    }
                }
            }
        }
    }
}
