/*
 * Starts the app's single screen. Every onCreate, including a recreation, builds a SettingsManager
 * and the three view models from the stored preferences, then composes MainScreenContent with them
 * and a long run of callbacks. Each callback turns one UI event into one change: a view-model
 * field, the activity title, the soft keyboard, the app locale or a stored preference. Theme
 * values reach the tree through LocalAppColors, so composables read colours from there rather than
 * from the settings.
 */
package flare.client.app

import android.app.LocaleManager
import android.os.*
import android.view.inputmethod.InputMethodManager
import androidx.activity.*
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState
import flare.client.app.data.SettingsManager
import flare.client.app.ui.*
import flare.client.app.ui.components.navItems
import unnamed.*

class MainActivity : ComponentActivity() {
  // Assigned in onCreate before any composition, so reading it earlier throws; the test reads
  // subscription state through it.
  lateinit var main: MainViewModel
  val haze = HazeState()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val manager = SettingsManager(this)
    val settings = SettingsViewModel(manager)
    main = MainViewModel(manager)
    val wizard = WizardViewModel()
    setContent {
      val accent = settings.accent.value
      val dark = settings.darkTheme.value
      // The screen is rebuilt only when the accent changes. Other changes recompose through the
      // snapshot state that the callbacks write, and dark mode arrives through LocalAppColors
      // below.
      val screen = remember(accent) {
        // The first callback sets the title from a tab index, so 0, 1 and 2 give Profiles,
        // Settings and Setup. The layout counts as a tablet when the smallest screen width is at
        // least 600 dp.
        MainScreenContent(main, wizard, settings, { title = navItems[it] }, {
          // Hides the soft keyboard for the whole window; the navigation test shows it first and
          // expects it to be gone after a new destination.
          getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }, haze, accent, resources.configuration.smallestScreenWidthDp >= 600, 0xFF8A8F98.toInt(), onBackPressedDispatcher::onBackPressed, {
          settings.shrinkToHome.value = !settings.shrinkToHome.value
        }, { wizard.step = WizardStep.entries[it] }, { main.dialog = it }, { main.dialog = -1 }, main::refresh,
          { wizard.tariff = Tariff.FREE }, { main.scrollRequests++ }, manager, {
          settings.bottomNavVisible.value = !settings.bottomNavVisible.value
        }, { main.toggleSubscription(it as String) }, { main.shown = it as Profile }, { main.shown = null },
          { main.connected = main.profiles[it] }, { main.connected = null }, { main.ping(it as String) }, { manager.put("routing", it) }, {
          // Sets the per-app locale list from a language tag such as "de", which the settings test
          // reads back.
          getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(it as String)
        }, { isDark, color ->
          settings.darkTheme.value = isDark as Boolean
          // A new accent also rebuilds the screen through the remember key above.
          settings.accent.value = color as Int
        }, { main.draft = it as Profile }, main::save, { main.remove(it as Profile) })
      }
      val background = if (dark) 0xFF0F1115 else 0xFFF4F5F7
      // Color(background).value packs the colour into the ULong that AppColors keeps, and
      // Color(theme.background) unpacks it again. The screen is invoked with the current composer
      // and no change flags.
      CompositionLocalProvider(LocalAppColors provides AppColors(Color(background).value, dark, Color(accent))) { screen(currentComposer, 0) }
    }
  }
}
