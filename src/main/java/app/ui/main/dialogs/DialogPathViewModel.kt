package app.ui.main.dialogs

import androidx.lifecycle.ViewModel
import ru.solnorix.vdv.helper.FsHelper
import java.io.File

/**
 * Knows the records folder of the dialogs screen and the full path of each record in it.
 */
class DialogPathViewModel : ViewModel() {
    val path: String = FsHelper.recordsDir

    fun resolvePath(fileName: String): String = File(path, fileName).path
}
