package app.ui.main.dialogs

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lists the WAV files of the records folder, newest first, with their lengths, and hands the list
 * to onLoaded on the main thread.
 */
class LoadDialogsCoroutine(
    private val viewModel: DialogPathViewModel,
    private val onLoaded: (List<DialogDataModel>) -> Unit
) {
    suspend fun execute() {
        val records = File(viewModel.path).listFiles { file -> file.isFile && file.name.endsWith(".wav") }
            .orEmpty().sortedByDescending { it.lastModified() }
            .map { DialogDataModel(View.generateViewId(), it.name, duration(it)) }
        withContext(Dispatchers.Main) { onLoaded(records) }
    }

    // Length in ms of a PCM WAV file: the data size (header bytes 40-43) over the byte rate
    // (bytes 28-31), as FsHelper.convertToWav writes them.
    private fun duration(file: File): Int {
        val header = ByteArray(44)
        val read = FileInputStream(file).use { it.read(header) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        if (read < header.size || buffer.getInt(28) <= 0) return 0
        return (buffer.getInt(40).toLong() * 1000 / buffer.getInt(28)).toInt()
    }
}
