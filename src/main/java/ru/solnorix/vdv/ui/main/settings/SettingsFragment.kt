/*
 * Runs the main settings screen. onCreateView attaches this fragment as click listener to each
 * item and button, loads the autostart flag and ringtone title from SettingsStore prefs, and shows
 * the current language. onClick either navigates to a sub-screen, opens a system picker (ringtone
 * or create-document), or starts an update check through SettingsPresenter on GlobalScope. Picker
 * results come back in onActivityResult, which tells them apart by the two request codes. View
 * references are cleared in onDestroyView, and the presenter's download is cancelled in onDestroy.
 */
package ru.solnorix.vdv.ui.main.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import app.settings.update.SettingsPresenter
import app.logger.Logger
import app.logger.SettingsStore
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.solnorix.vdv.R
import ru.solnorix.vdv.helper.FsHelper
import ru.solnorix.vdv.ui.custom_views.SettingItemView

class SettingsFragment : Fragment(), View.OnClickListener {
	private var ringtoneItem: SettingItemView? = null
	/**
	 * The two request codes must differ, because onActivityResult uses them to tell a ringtone
	 * result from a log export result.
	 */
	private val ringtoneRequestCode = 1
	private val logExportRequestCode = 2
	/**
	 * Built once with the fragment itself, so it lives as long as the fragment rather than its
	 * view.
	 */
	private val updater = SettingsPresenter(this)
	/**
	 * Nullable because onDestroyView clears it; every use goes through ?. and does nothing when no
	 * view exists.
	 */
	var updateContainer: ConstraintLayout? = null
	var statusText: TextView? = null
	/**
	 * Set just before the export picker opens. While it is empty, onActivityResult falls back to
	 * FsHelper.logPath.
	 */
	private var logExportPath: String = ""
	private val tag: String = SettingsFragment::class.java.simpleName
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val root = inflater.inflate(R.layout.fragment_settings, container, false)
		// When not attached, the inflated layout is returned with no listeners and no values
		// filled in.
		if (activity == null) return root
		val itemLang = root.findViewById<SettingItemView>(R.id.itemLanguage)
		ringtoneItem = root.findViewById(R.id.itemRingtone)
		updateContainer = root.findViewById(R.id.updateLayout)
		// The update overlay swallows all touches so the settings below stay inactive
		updateContainer?.setOnTouchListener { _, _ -> true }
		statusText = root.findViewById(R.id.tvTitle)
		val itemConnection = root.findViewById<SettingItemView>(R.id.itemConnection)
		val itemDatabase = root.findViewById<SettingItemView>(R.id.itemDatabase)
		val itemThemes = root.findViewById<SettingItemView>(R.id.itemThemes)
		val itemDeveloper = root.findViewById<SettingItemView>(R.id.itemDeveloper)
		ringtoneItem?.setOnClickListener(this)
		itemLang.setOnClickListener(this)
		itemConnection.setOnClickListener(this)
		itemDatabase.setOnClickListener(this)
		itemThemes.setOnClickListener(this)
		itemDeveloper.setOnClickListener(this)
		root.findViewById<Button>(R.id.btUpdate).setOnClickListener(this)
		root.findViewById<Button>(R.id.btExtractLog).setOnClickListener(this)
		root.findViewById<Button>(R.id.btClearLog).setOnClickListener(this)
		root.findViewById<Button>(R.id.btCancel).setOnClickListener {
			updater.cancelDownload()
			updateContainer?.visibility = View.GONE
		}
		val cbAutoStart = root.findViewById<CheckBox>(R.id.cbAutoStart)
		// Shows unchecked when prefs is null or the key has never been written.
		cbAutoStart.isChecked = SettingsStore.prefs?.getBoolean("AUTOSTART", false) ?: false
		cbAutoStart.setOnCheckedChangeListener { _, b ->
			val spEditor = SettingsStore.prefs?.edit()
			spEditor?.putBoolean("AUTOSTART", b)?.apply()
		}
		val ringtoneTitle: String
		var ringtoneUri: String = SettingsStore.prefs?.getString("RINGTONE_URI", "") ?: ""
		// An empty stored URI means no ringtone is saved yet. The system default ringtone's URI is
		// then stored, so the picker later receives it as the existing selection.
		if (ringtoneUri == "") {
			ringtoneTitle = RingtoneManager.getRingtone(
				requireContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
			).getTitle(requireContext())
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()
			val spEditor = SettingsStore.prefs?.edit()
			spEditor?.putString("RINGTONE_URI", ringtoneUri)?.apply()
			ringtoneItem?.setContentText(ringtoneTitle)
		} else {
			ringtoneTitle =
				RingtoneManager.getRingtone(requireContext(), Uri.parse(ringtoneUri)).getTitle(
					requireContext()
				)
			ringtoneItem?.setContentText(ringtoneTitle)
		}
		val lang = SettingsStore.prefs?.getString("LANG", Locale.getDefault().language)
			?: Locale.getDefault().language
		// Any stored value other than "ru" is shown as English; for example, "de" shows
		// languageEnglish.
		itemLang.setContentText(resources.getString(if (lang == "ru") R.string.languageRussian else R.string.languageEnglish))
		return root
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only RESULT_OK is handled, so a cancelled picker leaves prefs and the label unchanged.
		if (requestCode == ringtoneRequestCode && resultCode == AppCompatActivity.RESULT_OK) {
			if (data != null) {
				val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
				try {
					val ringtone = RingtoneManager.getRingtone(context, uri)
					val ringtoneTitle = ringtone.getTitle(context)
					val spEditor = SettingsStore.prefs?.edit()
					spEditor?.putString("RINGTONE_NAME", ringtoneTitle)?.apply()
					// A null picked URI is saved as an empty string, which the next onCreateView
					// treats as unset and replaces with the default.
					val ringtoneUri = uri?.toString() ?: ""
					val spEditorRingtone = SettingsStore.prefs?.edit()
					spEditorRingtone?.putString("RINGTONE_URI", ringtoneUri)?.apply()
					ringtoneItem?.setContentText(ringtoneTitle)
				} catch (e: IllegalStateException) {
					Logger.instance.log(
						tag,
						"Illegal state exception: " + e.message + '\n' + Log.getStackTraceString(
							e
						), Logger.Importance.HIGH, true
					)
					// A Snackbar needs an attached view; without one, the error is only logged.
					if (view == null) return
					Snackbar.make(
						requireView(),
						R.string.ringtoneSetError,
						Snackbar.LENGTH_LONG
					).show()
				}
			} else
				Toast.makeText(context, resources.getString(R.string.ringtoneSetError), Toast.LENGTH_LONG)
					.show()
		}

		if (requestCode == logExportRequestCode && resultCode == AppCompatActivity.RESULT_OK) {
			if (data == null) return
			if (data.data == null) return
			// A screen made again while the picker was open has lost the path: the log file then.
			val fromUri = Uri.fromFile(File(logExportPath.ifEmpty { FsHelper.logPath }))
			val toUri = data.data
			// If context, the source URI or the destination is null, the method returns without
			// exporting and without any message.
			FsHelper.startExtraction(context ?: return, fromUri ?: return, toUri ?: return)
		}
	}

	override fun onClick(v: View) {
		// Each of the five navigation items returns early when the fragment no longer has a view.
		when (v.id) {
			R.id.itemLanguage -> {
				val currentCs: NavController =
					Navigation.findNavController(view ?: return)
				currentCs.navigate(R.id.set_language)
			}
			R.id.itemConnection -> {
				val currentCs: NavController =
					Navigation.findNavController(view ?: return)
				currentCs.navigate(R.id.connection_settings)
			}
			R.id.itemDatabase -> {
				val currentCs: NavController =
					Navigation.findNavController(view ?: return)
				currentCs.navigate(R.id.database_settings)
			}
			R.id.itemThemes -> {
				val currentCs: NavController =
					Navigation.findNavController(view ?: return)
				currentCs.navigate(R.id.themes)
			}
			R.id.itemDeveloper -> {
				val currentCs: NavController =
					Navigation.findNavController(view ?: return)
				currentCs.navigate(R.id.developer)
			}
			R.id.itemRingtone -> {
				val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
					putExtra(
						RingtoneManager.EXTRA_RINGTONE_TITLE,
						resources.getString(R.string.titlePickRingtone)
					)
					putExtra(
						RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
						false
					)
					putExtra(
						RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
						true
					)
					putExtra(
						RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_RINGTONE
					)
					val ringtoneUri = SettingsStore.prefs?.getString("RINGTONE_URI", "") ?: ""
					putExtra(
						RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Uri.parse(ringtoneUri)
					)
				}
				// If no app can handle the picker intent, the user sees a toast and the error is
				// logged at HIGH importance.
				try {
					startActivityForResult(intent, ringtoneRequestCode)
				} catch (e: ActivityNotFoundException) {
					Toast.makeText(context, resources.getString(R.string.ringtoneSetError), Toast.LENGTH_LONG).show()
					Logger.instance.log(
						tag,
						"Activity not found exception: " + e.message + '\n' + Log.getStackTraceString(
							e
						), Logger.Importance.HIGH, true
					)
				}
			}
			R.id.btUpdate -> {
				val updaterUrl = getString(R.string.updateLink)
				// The overlay is shown before the check starts and blocks touches until btCancel
				// or showUpdateFailedDialog hides it.
				updateContainer?.visibility = View.VISIBLE
				statusText?.text = getString(R.string.updateChecking)
				// checkForUpdate runs on the IO dispatcher, away from the main thread. The job
				// belongs to GlobalScope, so it is not cancelled when the fragment is destroyed.
				GlobalScope.launch(Dispatchers.IO) {
					updater.checkForUpdate(updaterUrl)
				}
			}
			R.id.btExtractLog -> {
				val sendIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
				sendIntent.type = "text/plain"
				sendIntent.addCategory(Intent.CATEGORY_OPENABLE)
				// The path is stored here so the result handler copies from this same file.
				logExportPath = FsHelper.logPath
				startActivityForResult(sendIntent, logExportRequestCode)
			}
			R.id.btClearLog -> {
				// The result of delete is ignored, so the user gets no feedback either way.
				File(FsHelper.logPath).delete()
			}
		}
	}

	override fun onDestroyView() {
		// The fragment can outlive its view, so view references are dropped here, while the
		// updater is kept until onDestroy.
		ringtoneItem = null
		updateContainer = null
		statusText = null
		super.onDestroyView()
	}

	override fun onDestroy() {
		super.onDestroy()
		updater.cancelDownload()
	}

	/**
	 * Its signature matches DialogInterface.OnClickListener; it only closes the given dialog.
	 */
	fun dismissDialog(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}

	/**
	 * Must be called while attached, because requireContext throws otherwise. The overlay is
	 * hidden before the dialog appears.
	 */
	fun showUpdateFailedDialog() {
		updateContainer?.visibility = View.GONE
		val builder = AlertDialog.Builder(requireContext())
		builder.setTitle(R.string.dialog_update_failed_title)
			.setMessage(R.string.dialog_update_failed_message)
			.setPositiveButton(
				R.string.ok,
				DialogInterface.OnClickListener(fun(dialog: DialogInterface, _: Int) {
					// The OK button cancels the dialog, which also closes it.
					dialog.cancel()
				})
			)
		builder.show()
	}
}
