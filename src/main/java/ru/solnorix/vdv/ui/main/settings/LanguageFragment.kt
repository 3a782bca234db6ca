/*
 * Lets the user choose between Russian and English. The view checks one of two radio buttons from
 * the stored "LANG" value, or from the device language if there is none. A click on either button
 * saves the choice to SettingsStore prefs and then calls changeLanguage. changeLanguage sets the
 * default and resource locale, recreates the activity and navigates to nav_settings. When prefs is
 * null, the language is still applied but not saved.
 */
package ru.solnorix.vdv.ui.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.logger.SettingsStore
import java.util.Locale
import ru.solnorix.vdv.R

class LanguageFragment : Fragment(), View.OnClickListener {
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val content = inflater.inflate(R.layout.fragment_set_language, container, false)
		val rbRus = content.findViewById<RadioButton>(R.id.rbRussian)
		val rbEn = content.findViewById<RadioButton>(R.id.rbEnglish)
		rbEn.setOnClickListener(this)
		rbRus.setOnClickListener(this)
		// The getString default and the elvis fallback are both the device language, so a missing
		// key and null prefs give the same result; on a German device neither button ends up
		// checked.
		val lang = SettingsStore.prefs?.getString("LANG", Locale.getDefault().language)
			?: Locale.getDefault().language
		rbRus.isChecked = lang == "ru"
		rbEn.isChecked = lang == "en"
		return content
	}

	fun changeLanguage(lang: String) {
		// With no activity there is nothing to recreate, so only a toast is shown and the locale
		// stays unchanged.
		if (activity == null) {
			Toast.makeText(context, getString(R.string.failedToChangeLanguage), Toast.LENGTH_LONG)
				.show()
			return
		}
		// onClick compares against this default locale, so after this runs, another click on the
		// same button does nothing.
		Locale.setDefault(Locale(lang))
		val resources = resources
		val dm = resources.displayMetrics
		val conf = resources.configuration
		conf.setLocale(Locale(lang.lowercase(Locale.ROOT)))
		resources.updateConfiguration(conf, dm)
		requireActivity().recreate()
		Navigation.findNavController(requireActivity(), R.id.navHostFragment).navigate(R.id.nav_settings)
	}

	override fun onClick(v: View) {
		when (v.id) {
			// The check uses the current default locale, not the stored "LANG" value.
			R.id.rbRussian -> if (Locale.getDefault().language != "ru") {
				val sp = SettingsStore.prefs
				val language = "ru"
				if (sp == null) changeLanguage(language)
				else {
					val spEditor = sp.edit()
					spEditor.putString("LANG", language)
					spEditor.apply()
					changeLanguage(language)
				}
			}
			R.id.rbEnglish -> if (Locale.getDefault().language != "en") {
				val sp = SettingsStore.prefs
				val language = "en"
				if (sp == null) changeLanguage(language)
				else {
					val spEditor = sp.edit()
					spEditor.putString("LANG", language)
					spEditor.apply()
					changeLanguage(language)
				}
			}
		}
	}
}
