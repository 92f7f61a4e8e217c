/*
 * Robolectric UI tests that drive MainActivity through its on-screen texts using the steps
 * mini-language. restart() seeds storage by writing the "flare" preferences and recreating the
 * activity. Checks use text presence, node bounds, the activity title, stored preferences and
 * pixels drawn into a bitmap. A recreation builds new view models, so everything checked after
 * restart() or recreate() reflects what was persisted.
 */
package flare.client.app

import android.app.LocaleManager
import android.graphics.*
import android.provider.Settings.Secure
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.*

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
  @get:Rule val rule = createAndroidComposeRule<MainActivity>()
  private val activity get() = rule.activity
  private val clock get() = rule.mainClock

  // The true argument makes it a substring match, so "-(connected)" fails on any text containing
  // it.
  private fun has(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()
  // Bottom edge, in root pixels, of the last node with exactly this text.
  private fun bottom(text: String) = rule.onAllNodesWithText(text).onLast().getBoundsInRoot().bottom.value
  private fun recreate() = rule.activityRule.scenario.recreate()
  // The default seeds one profile, "A" with config "{}" and no subscription. commit() is
  // synchronous, so the recreated activity reads the new value.
  private fun restart(value: String = """[["A","{}",""]]""", key: String = "profiles") =
    activity.getSharedPreferences("flare", 0).edit().putString(key, value).commit().also { recreate() }

  /** Taps each text; "+text" is on screen, "-text" not ("Profiles": the nav), "~text" comes, "=text" is the title, "0>text" is typed. */
  private fun steps(vararg steps: String) = steps.forEach {
    // Prefixes are checked in this order, so a text to tap must not start with +, -, ~ or =, and
    // its second character must not be '>'.
    when {
      it[0] == '+' -> assertTrue(it, has(it.drop(1)))
      it[0] == '-' -> assertFalse(it, has(it.drop(1)))
      it[0] == '~' -> rule.waitUntil(5000) { has(it.drop(1)) }
      it[0] == '=' -> assertEquals(it.drop(1), activity.title)
      // The leading digit picks the editable field, so "1>root" replaces the text of the second
      // one.
      it[1] == '>' -> rule.onAllNodes(hasSetTextAction())[it[0] - '0'].performTextReplacement(it.drop(2))
      else -> rule.onAllNodesWithText(it).onFirst().performClick().also { rule.waitForIdle() }
    }
  }

  /** A pixel of the screen, also written to target/main-screen.png. */
  private fun pixel(x: Int, y: Int): Int {
    activity.haze.blurEnabled = false // haze blurs a software canvas with RenderScript, which Robolectric lacks
    val bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
    rule.runOnUiThread { activity.window.decorView.draw(Canvas(bitmap)) }
    // Every call overwrites the same image, so the last drawn screen is the one left on disk.
    File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap.getPixel(x, y)
  }

  // pixel(0, 0) is called only to render the screen and save it.
  @Test fun startsWithTheThreeNavItems() = steps("+Profiles", "+Settings", "+Setup").also { pixel(0, 0) }

  // Navigation bar (on the wizard's steps: see the wizard's test)


  @Test fun navItemsSelectMoveShrinkAndExpand() = restart().let {
    val keyboard = activity.getSystemService(InputMethodManager::class.java)!!
    keyboard.showSoftInput(activity.window.decorView, 0) // a new destination hides it
    steps("Setup", "=Setup", "Settings", "Language", "+Profiles", "=Settings")
    assertFalse(shadowOf(keyboard).isSoftInputVisible)
    steps("Profiles", "=Profiles", "Profiles", "-Settings", "JSON", "-Profiles", "=Profiles", "Back", "+Settings",
      "Settings", "Advanced", "Shrink to home: off", "Back", "-Setup", "Profiles", "+Setup")
  }

  // Turning navigation_mode to 2 moves the bar 16 px down. In landscape the side nav takes the
  // first 72 px of width, so the list starts at x = 72, and its tabs stack vertically.
  @Test fun navIsPlacedByOrientationAndGestureNavigation() {
    assertEquals(762f, bottom("Profiles"))
    Secure.putInt(activity.contentResolver, "navigation_mode", 2)
    assertEquals(778f, bottom("Profiles"))
    RuntimeEnvironment.setQualifiers("+land")
    recreate()
    assertEquals(72f, rule.onNodeWithText("Profile list").getBoundsInRoot().left.value)
    assertTrue(bottom("Profiles") < bottom("Settings"))
  }

  // The nav graph, its pages and callbacks

  @Test fun profilesConnectShowExpandScrollAndRemove() {
    // Profile 30 alone belongs to subscription "s". Lazy index 29 is the "▸ s" header after 29
    // local profiles, and index 30 becomes P30 once the group is expanded.
    restart("s", "subscriptions")
    restart((1..30).joinToString(",", "[", "]") { """["${if (it == 1) "First" else "P$it"}", "{$it}", "${if (it == 30) "s" else ""}"]""" })
    steps("Connect", "Details", "+First (connected)", "+{1}", "Disconnect", "Hide", "-(connected)", "-{1}")
    val list = rule.onAllNodes(hasScrollToIndexAction()).onLast()
    list.performScrollToIndex(29)
    steps("-First", "▸ s").also { list.performScrollToIndex(30) }
    assertTrue(has("P30") && activity.main.isAnySubscriptionExpanded().value)
    steps("▾ s", "-P30", "Profile list", "+First", "Remove", "Cancel", "+First", "Remove")
    assertFalse(activity.main.isAnySubscriptionExpanded().value)
    // The last "Remove" is the dialog's confirm button; the first one is the row button that
    // opened the dialog.
    rule.onAllNodesWithText("Remove").onLast().performClick()
    steps("-First")
  }

  @Test fun editorsSaveTheDraftIntoTheStoredProfile() {
    restart()
    // The name edit saves "Gamma", then the JSON editor starts from that saved profile and sets
    // config "{2}"; the recreation proves both were stored.
    steps("Edit", "0>Gamma", "Save", "JSON", "0>{2}", "Save").also { recreate() }
    steps("Details", "+Gamma", "+{2}")
  }

  /** Also: the route and pager page survive a recreation (rotation). */
  @Test fun settingsPagesApplyAndStoreLanguageRoutingPingAndSubscriptions() {
    // The open server's backlog accepts the ping's connect, so it reports milliseconds. The closed
    // port refuses the connect and yields an error, both for the ping and for the subscription
    // URL.
    val server = ServerSocket(0)
    val closed = ServerSocket(0).apply { close() }.localPort
    // The blank middle line is dropped, so the file yields exactly the profiles "One" and "Two"
    // under its own URI.
    val file = File.createTempFile("subscription", "").apply { writeText("x#One\n\nx#Two") }.toURI()
    steps("Settings", "Language", "Deutsch", "Back", "Routing", "Direct").also { recreate() }
    steps("+Routing: Direct", "Back", "+All settings", "Ping", "0>localhost:${server.localPort}", "Ping", "~ ms", "0>localhost:$closed", "Ping", "~Error")
    assertEquals("de", activity.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    steps("Back", "Subscriptions", "0>http://localhost:$closed", "Add", "0>$file", "Add", "Refresh",
      "~localhost:$closed: java.net.ConnectException", "Profiles", "▸ $file", "+One", "+Two")
  }

  // Setup wizard

  @Test fun wizardReachesEveryStepAndRunsTheSetup() = steps("Setup", "+Profiles", "Next", "-Profiles", "0>host", "-Profiles", "1>root",
    "+Profiles", "Next", "+Profiles", "Next", "0>[1]", "-Profiles", "0>{}", "+Profiles", "Next", "-Profiles", "Start", "~Progress: 100%",
    "+Profiles", "Next", "-Profiles", "Next", "-Profiles", "Free tariff: off", "+Profiles", "Next", "-Profiles", "Next", "-Profiles", "+FINISH",
    "Previous", "+ACTIVATE")

  // Looks, transitions and the data dialog

  @Test fun backgroundMovesOnSettingsAndRoutesFadeWhileAnimationIsOn() {
    // With auto-advance off, animations move only when advanceTimeBy is called. moves compares one
    // pixel before and after 1500 ms, and fade checks that both the settings list and the basic
    // page are on screen 100 ms into a navigation.
    clock.autoAdvance = false
    val moves = { pixel(5, 300).let { clock.advanceTimeBy(1500); it != pixel(5, 300) } }
    val fade = { page: String -> steps(page).also { clock.advanceTimeBy(100) }.let { has("All settings") && has("Gradient:") } }
    assertFalse(moves())
    steps("Settings").also { clock.advanceTimeBy(1000) }
    assertTrue(moves() && fade("Basic") && fade("Back"))
    val top = pixel(5, 40).also { clock.autoAdvance = true }
    // Turning gradient and animation off must change the top pixel and stop the cross-fade.
    steps("Basic", "Gradient: on", "Animation: on").also { clock.autoAdvance = false }
    assertTrue(top != pixel(5, 40) && !fade("Back"))
  }

  @Test fun stripsAndThemeColoursAreDrawn() {
    val (bottom, top) = pixel(2, 797) to pixel(300, 2)
    // Status-bar insets of 24 px give the top strip a height, so the top pixel changes. Tapping
    // the selected Profiles tab then shrinks the bar and changes the bottom-left pixel.
    val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build()
    rule.runOnUiThread { activity.window.decorView.dispatchApplyWindowInsets(insets) }
    assertNotEquals(top, pixel(300, 2))
    steps("Profiles")
    assertNotEquals(bottom, pixel(2, 797))
    steps("Profiles", "Settings", "Theme", "Light", "Green").also { recreate() }
    // After a recreation the light background fills the middle, and the green accent makes the
    // pixel near the top more green than blue.
    assertTrue(pixel(5, 400) == 0xFFF4F5F7.toInt() && Color.blue(pixel(5, 60)) < Color.green(pixel(5, 60)))
  }

  @Test fun dataDialogCancelsOrClearsTheStoredDataAndGoesBack() {
    // Both Cancel and pressing Back close the dialog without clearing. Turning shrink to home on
    // first ensures there is stored data to clear.
    steps("Settings", "Advanced", "Shrink to home: off", "Manage data", "Cancel", "-Clear all", "Manage data").also { Espresso.pressBack() }
    steps("-Clear all", "Manage data", "Clear all data", "-Clear all", "+All settings")
    assertTrue(activity.getSharedPreferences("flare", 0).all.isEmpty())
  }
}
