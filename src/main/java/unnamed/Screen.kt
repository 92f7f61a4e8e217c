/*
 * Provides the pieces the main screen is assembled from. The "home" route hosts a three-page pager
 * (profiles, settings list, wizard), "settings/<name>" routes hold the settings pages, and two
 * editor routes edit a profile's draft. UI events go to callbacks that change the view models,
 * whose snapshot state recomposes the pages. Many helpers take or return Any?-typed lambdas that
 * are cast back where they are used, hence the unchecked casts allowed for the whole file.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import android.content.Context
import android.database.ContentObserver
import android.os.*
import android.provider.Settings
import android.view.View
import androidx.compose.animation.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.pager.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.*
import androidx.compose.runtime.*
import androidx.compose.runtime.internal.*
import androidx.compose.runtime.saveable.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog
import androidx.navigation.*
import androidx.navigation.compose.*
import dev.chrisbanes.haze.*
import flare.client.app.data.SettingsManager
import flare.client.app.ui.*
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.*

// What MainScreenContent calls beside the libraries (ComposeUiNode, BoxKt, BoxScopeInstance reach
// their internals from Java): the composer helper, the screen's own pieces, the nav graph and its pages.
typealias NavTransition<T> = AnimatedContentTransitionScope<NavBackStackEntry>.() -> T

/**
 * Invokes a composable lambda directly with this Composer and a change-flags argument of 0,
 * returning the lambda's result. This lets plain functions that receive a Composer compose
 * content.
 */
fun <T> Composer.call(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(this, 0)

@Composable
fun StatusBarStrip(color: Color, haze: HazeState) =
  Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).hazeEffect(haze).background(color.copy(0.3f)))

fun saveNavState(): SaverScope.(NavHostController) -> Bundle? = { it.saveState() }

/**
 * The new controller gets both navigators before its saved state is applied.
 */
fun restoreNavController(context: Context): (Bundle) -> NavHostController = { navControllerFactoryFor(context)().apply { restoreState(it) } }

fun navControllerSaver(save: SaverScope.(NavHostController) -> Bundle?, restore: (Bundle) -> NavHostController) = Saver(save, restore)

/**
 * ComposeNavigator serves composable destinations and DialogNavigator serves dialog destinations;
 * a controller needs the matching navigator to host either kind.
 */
fun navControllerFactoryFor(context: Context) = {
  NavHostController(context).apply {
    navigatorProvider.addNavigator(ComposeNavigator())
    navigatorProvider.addNavigator(DialogNavigator())
  }
}

/**
 * Always 3 pages, matching navGraph's home pager: 0 is profiles, 1 is settings and 2 is the
 * wizard.
 */
fun homePageCount() = { 3 }

fun homePagerFactory(pageCount: () -> Any?) = { HomePagerState(0, pageCount) }

/**
 * The page count is read through a state holding a lambda whose result is cast to Int, so anything
 * other than an Int throws when the pager asks.
 */
class HomePagerState(page: Int, pageCount: () -> Any?) : PagerState(page) {
  val pageCountState = mutableStateOf(pageCount)
  override val pageCount get() = pageCountState.value() as Int

  companion object {
    /**
     * Only the current page is saved, and restoring rebuilds the pager with the fixed count of 3;
     * this is how the page survives a recreation.
     */
    val Saver = Saver<HomePagerState, Int>({ it.currentPage }, { HomePagerState(it, homePageCount()) })
  }
}

open class RememberedScope(context: CoroutineContext) : CoroutineScope, RememberObserver {
  /**
   * The scope's Job is a child of the context's Job when there is one, so cancelling the parent
   * also cancels this scope.
   */
  override val coroutineContext = context + Job(context[Job])
  override fun onRemembered() {}
  /**
   * Forgetting or abandoning cancels every coroutine started in the scope.
   */
  override fun onForgotten() = cancel()
  override fun onAbandoned() = cancel()
}

class LaunchedBlock(context: CoroutineContext, private val block: Function2<Any?, Any?, Any?>) : RememberedScope(context) {
  override fun onRemembered() {
    // The block starts only once the object is remembered, and it stops with the scope.
    launch(block = block as suspend CoroutineScope.() -> Unit)
  }
}

/**
 * Sets compactPadding once immediately and again on every change of the secure setting
 * "navigation_mode": true when it reads 2, false otherwise, and 0 is assumed when the setting is
 * missing. The observer runs on the main looper and is unregistered on dispose. The placement test
 * expects the nav bar 16 px lower (762 to 778) after setting it to 2.
 */
fun compactPaddingEffect(context: Context, compactPadding: MutableState<Any?>): DisposableEffectScope.() -> DisposableEffectResult = {
  val resolver = context.contentResolver
  val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) {
      compactPadding.value = Settings.Secure.getInt(resolver, "navigation_mode", 0) == 2
    }
  }
  observer.onChange(false)
  resolver.registerContentObserver(Settings.Secure.getUriFor("navigation_mode"), false, observer)
  onDispose { resolver.unregisterContentObserver(observer) }
}

/** 1: "shrink to home" shrinks the nav bar off home page 0; 2: onNavigate() on each new entry. */
fun navEffect(route: String?, a: Any?, b: Any?, c: Any?, id: Int): suspend CoroutineScope.() -> Unit = {
  if (id == 1) {
    val settings = b as SettingsViewModel
    if (settings.getComposeBottomNavIsShrunkToHome()) {
      // When shrink to home is on, the bar shrinks anywhere except home page 0. For example,
      // "settings/basic" shrinks it, and home on page 0 expands it. With the option off, shrunk is
      // left untouched.
      settings.shrunk.value = route != "home" || (a as HomePagerState).currentPage != 0
    }
  } else {
    (a as NavHostController).currentBackStackEntryFlow.collect { (c as () -> Unit)() }
  }
}

/**
 * A hidden bar is reset to unshrunk, so it comes back expanded.
 */
fun expandWhenHidden(settings: SettingsViewModel, navVisible: Boolean): suspend CoroutineScope.() -> Unit = {
  if (!navVisible) settings.shrunk.value = false
}

fun tabSelectedEffect(onTabSelected: (Int) -> Unit, selectedTab: Int): suspend CoroutineScope.() -> Unit = { onTabSelected(selectedTab) }

fun fade(id: Int): Function1<Any?, Any?> = { if (id == 14) fadeIn() else fadeOut() }

/**
 * Id 0 gives the enter transition and any other id the exit transition. With animation off both
 * are None, which is why the looks test sees no cross-fade after turning animation off.
 */
fun popFade(settings: SettingsViewModel, id: Int): Function1<Any?, Any?> = {
  val animate = settings.getComposeIsAnimationEnabled()
  if (id == 0) (if (animate) fadeIn() else EnterTransition.None) else if (animate) fadeOut() else ExitTransition.None
}

/**
 * Away from home, pops back to "home" and keeps it on the stack; a null route counts as away. The
 * pager then animates to the page in the remembered scope.
 */
fun navigateToTab(route: String?, navController: NavHostController, scope: RememberedScope, pager: HomePagerState): (Int) -> Unit = { page ->
  if (route != "home") navController.popBackStack("home", false)
  scope.launch { pager.animateScrollToPage(page) }
}

fun shrinkNavBar(selectedTab: Int, settings: SettingsViewModel) = { settings.shrunk.value = true }

fun expandNavBar(wizard: Any?, settings: SettingsViewModel) = { settings.shrunk.value = false }

/**
 * Sets the layer's alpha from the state, which must hold a Float.
 */
fun dimAlpha(alpha: State<Any?>): Function1<Any?, Any?> = { (it as GraphicsLayerScope).alpha = alpha.value as Float }

fun dismissDataDialog(showDataDialog: MutableState<Any?>) = { showDataDialog.value = false }

/**
 * A null route, before any destination exists, and every editor route count as the profiles tab.
 * "editor/json/3/json" is true; "settings/basic" is false.
 */
object Tabs { fun isProfilesRoute(route: String?) = route == null || route.startsWith("editor/") }

enum class Tariff { FREE }

class AppColors(val background: ULong, val dark: Boolean, val accent: Color)

/**
 * Any read outside MainActivity's provider throws "no theme"; being static, a new value recomposes
 * the whole subtree below the provider.
 */
val LocalAppColors = staticCompositionLocalOf<AppColors> { error("no theme") }

/**
 * Default text colour: white on dark, black on light.
 */
private val ink @Composable get() = if (LocalAppColors.current.dark) Color.White else Color.Black

@Composable
fun Txt(text: String, color: Color = ink, modifier: Modifier = Modifier) = BasicText(text, modifier.padding(12.dp), style = TextStyle(color, 16.sp))

@Composable
fun Btn(text: String, color: Color = ink, onClick: () -> Unit) = Txt(text, color, Modifier.clickable(onClick = onClick))

@Composable
private fun Switch(text: String, on: Boolean, onChange: (Boolean) -> Unit) =
  Txt("$text: ${if (on) "on" else "off"}", modifier = Modifier.toggleable(on, onValueChange = onChange))

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
  Txt(label)
  // onChange receives the whole new text, not a single edit.
  BasicTextField(value, onChange, Modifier.fillMaxWidth().padding(12.dp).background(Color.Gray), textStyle = TextStyle(ink, 16.sp))
}

@Composable
private fun Page(onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxSize().statusBarsPadding()) {
  if (onBack != null) Btn("Back", onClick = onBack)
  content()
}

fun basicSettingsPage(settings: SettingsViewModel, haze: HazeState): @Composable () -> Unit = {
  Switch("Gradient", settings.gradient.value) { settings.gradient.value = it }
  Switch("Animation", settings.animation.value) { settings.animation.value = it }
  Btn("Gradient speed: ${settings.gradientSpeed.value}") { settings.gradientSpeed.value = settings.gradientSpeed.value % 3 + 1 }
}

@Composable
fun Confirm(action: String, onConfirm: () -> Unit, onDismiss: () -> Unit, color: Color = ink) = Dialog(onDismiss) {
  Column(Modifier.background(Color(LocalAppColors.current.background))) {
    Btn(action, color) { onConfirm(); onDismiss() }
    Btn("Cancel", onClick = onDismiss)
  }
}

/** The lists (home pages 1 and 0) take a function: navigate, or a control's label and index. */
fun settingsList(settings: SettingsViewModel, scroll: ScrollState, accent: Int, haze: HazeState): (Any?, Composer, Int) -> Unit =
  { navigate, composer, _ ->
    composer.call {
      Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(scroll)) {
        Txt("All settings", Color(accent))
        for (page in listOf("Basic", "Advanced", "Ping", "Routing", "Subscriptions", "Theme", "Language")) {
          // Lower-casing gives routes such as "settings/subscriptions", the same names navGraph's
          // page() registers.
          Btn(page) { (navigate as (String) -> Unit)("settings/" + page.lowercase()) }
        }
      }
    }
  }

fun profilesList(main: MainViewModel, list: LazyListState, isTablet: Boolean, accent: Int, settings: SettingsViewModel, haze: HazeState,
    expanded: State<Any?>): (Any?, Composer, Int) -> Unit = { onEvent, composer, _ ->
  composer.call { ProfilesList(main, list, accent, onEvent as (String, Int) -> Unit) }
}

@Composable
private fun ProfilesList(main: MainViewModel, list: LazyListState, accent: Int, onEvent: (String, Int) -> Unit) {
  // Runs again on each scrollRequests increment; on the first composition it also scrolls, while
  // the list is still at the top.
  LaunchedEffect(main.scrollRequests) { list.animateScrollToItem(0) }
  Page(null) {
    // The header sits outside the LazyColumn, so lazy item indices start at the first profile.
    Btn("Profile list", Color(accent)) { onEvent("Profile list", 0) }
    LazyColumn(Modifier.fillMaxSize(), list) {
      // Group 0 has URL "" and holds local profiles, so it is always open and has no header. A
      // subscription group s has a header whose event carries s - 1, its index in
      // main.subscriptions. With subscriptions ["s"], tapping "▸ s" sends ("Subscription", 0).
      for ((s, url) in (listOf("") + main.subscriptions).withIndex()) {
        val open = s == 0 || url in main.expanded
        if (s > 0) item { Btn((if (open) "▾ " else "▸ ") + url) { onEvent("Subscription", s - 1) } }
        // i indexes the whole profile list, not the group, so every event names a position in
        // main.profiles.
        main.profiles.forEachIndexed { i, profile ->
          if (open && profile.subscription == url) item {
            Txt(profile.name + if (main.connected == profile) " (connected)" else "")
            if (main.shown == profile) Txt(profile.config)
            Row {
              // The labels also serve as event names, which navGraph's onProfileEvent dispatches.
              for (label in listOf(if (main.connected == profile) "Disconnect" else "Connect", if (main.shown == profile) "Hide" else "Details",
                  "Edit", "JSON", "Remove")) Btn(label) { onEvent(label, i) }
            }
          }
        }
      }
    }
  }
}

@Composable
private fun Wizard(wizard: WizardViewModel, onWizardChanged: (Int) -> Unit, onSelectTariff: () -> Unit) = Page(null) {
  val step = wizard.step
  // The step number is ordinal + 1, so WELCOME is "Step 1".
  Txt("Step ${step.ordinal + 1}: $step")
  when (step) {
    WizardStep.SSH -> {
      Field("Host", wizard.sshHost) { wizard.sshHost = it }
      Field("User", wizard.sshUser) { wizard.sshUser = it }
    }
    WizardStep.XRAY -> Field("Xray config", wizard.xrayConfig) { wizard.xrayConfig = it }
    WizardStep.SETUP -> {
      Btn("Start") { wizard.runSetup() }
      // Reads the progress that the setup thread writes.
      Txt("Progress: ${wizard.getComposeSetupProgress().toInt()}%")
    }
    // Shows "on" only for the FREE tariff; any tap calls onSelectTariff whatever the current
    // value.
    WizardStep.TARIFF -> Switch("Free tariff", wizard.tariff == Tariff.FREE) { onSelectTariff() }
    else -> {}
  }
  Row {
    if (step.ordinal > 0) Btn("Previous") { onWizardChanged(step.ordinal - 1) }
    // 8 is FINISH's ordinal, the last of the nine steps.
    if (step.ordinal < 8) Btn("Next") { onWizardChanged(step.ordinal + 1) }
  }
}

/**
 * Registers every route on the controller. onProfileEvent turns a profile-list label and index
 * into a callback. It looks up the profile with getOrNull, so an index outside the list passes
 * null. "Remove" stores the profile in pendingSelection before opening the dialog, because the
 * dialog only knows the index. "Edit" and "JSON" set the draft through onEditor before navigating,
 * so the editor finds it.
 */
fun navGraph(route: String?, pager: HomePagerState, view: View, navController: NavHostController, settings: SettingsViewModel, haze: HazeState,
    main: MainViewModel, isTablet: Boolean, accent: Int, listState: LazyListState, onSettingsChanged: (Int) -> Unit,
    onWizardChanged: (Int) -> Unit, onOpenDialog: (Int) -> Unit, onCloseDialog: () -> Unit, onRefresh: () -> Unit,
    onSelectTariff: () -> Unit, onScrollToTop: () -> Unit, wizard: WizardViewModel, scope: RememberedScope, pendingSelection: MutableState<Any?>,
    subscriptionExpanded: State<Any?>, settingsContent: ComposableLambda, listContent: ComposableLambda,
    settingsManager: SettingsManager, onBackPressed: () -> Unit, onToggleNav: () -> Unit, onShowSubscriptions: (Any?) -> Unit,
    onShowProfile: (Any?) -> Unit, onHideProfile: (Any?) -> Unit, scrollState: ScrollState, showDataDialog: MutableState<Any?>,
    onConnect: (Int) -> Unit, onDisconnect: (Any?) -> Unit, onPing: (Any?) -> Unit, onRouting: (Any?) -> Unit,
    onLanguage: (Any?) -> Unit, onTheme: (Any?, Any?) -> Unit, onEditor: (Any?) -> Unit, onSave: (Int) -> Unit,
    onRemove: (Any?) -> Unit, scrollContent: ComposableLambda): NavGraphBuilder.() -> Unit = {
  val onProfileEvent = { event: String, i: Int ->
    val profile = main.profiles.getOrNull(i)
    when (event) {
      "Profile list" -> onScrollToTop()
      "Subscription" -> onShowSubscriptions(main.subscriptions[i])
      "Connect" -> onConnect(i)
      "Disconnect" -> onDisconnect(profile)
      "Details" -> onShowProfile(profile)
      "Hide" -> onHideProfile(profile)
      "Remove" -> { pendingSelection.value = profile; onOpenDialog(i) }
      else -> { onEditor(profile); navController.navigate(if (event == "Edit") "editor/simple/$i" else "editor/json/$i/json") }
    }
  }
  composable("home") {
    // Page 0 gets the profile event dispatcher, page 1 a navigate-to-route function, and every
    // other page the wizard.
    HorizontalPager(pager) { page ->
      when (page) {
        0 -> listContent(onProfileEvent, currentComposer, 0)
        1 -> scrollContent({ to: String -> navController.navigate(to) }, currentComposer, 0)
        else -> Wizard(wizard, onWizardChanged, onSelectTariff)
      }
    }
    // Shown while main.dialog holds an index. Confirm then calls onCloseDialog after the removal.
    if (main.dialog >= 0) Confirm("Remove", { onRemove(pendingSelection.value) }, onCloseDialog)
  }
  fun page(name: String, content: @Composable ColumnScope.() -> Unit) = composable("settings/$name") { Page(onBackPressed, content) }
  page("basic") { settingsContent(currentComposer, 0) }
  page("advanced") {
    Switch("Navigation bar", settings.getComposeBottomNavIsVisible()) { onToggleNav() }
    Switch("Shrink to home", settings.getComposeBottomNavIsShrunkToHome()) { onSettingsChanged(0) }
    // Raising this flag shows the data-management dialog, which the data test expects to read
    // "Clear all data".
    Btn("Manage data") { showDataDialog.value = true }
  }
  page("ping") {
    // The typed host lives only while the route is on screen. The result text comes from
    // main.pingResult, which the ping thread fills in.
    var host by remember { mutableStateOf("") }
    Field("Host:port", host) { host = it }
    Btn("Ping") { onPing(host) }
    Txt(main.pingResult)
  }
  page("routing") {
    // The stored routing is read once per visit, with "Global" when nothing is stored. Each choice
    // updates the local label as well as calling onRouting, so the label changes without reading
    // the preference again.
    var mode by remember { mutableStateOf(settingsManager.get("routing", "Global")) }
    Txt("Routing: $mode")
    for (option in listOf("Global", "Bypass LAN", "Direct")) Btn(option) { onRouting(option); mode = option }
  }
  page("subscriptions") {
    var url by remember { mutableStateOf("") }
    Field("Subscription URL", url) { url = it }
    // The field is cleared after adding; blank URLs are dropped the next time subscriptions are
    // loaded.
    Btn("Add") { main.addSubscription(url); url = "" }
    main.subscriptions.forEach { Txt(it) }
    Btn("Refresh", onClick = onRefresh)
    // Shows each failing URL with its exception, one per line, after a refresh; empty otherwise.
    Txt(main.refreshErrors, Color.Red)
  }
  page("theme") {
    // Dark and Light keep the current accent, and the colour buttons keep the current dark flag,
    // so each choice changes only one of the two.
    Btn("Dark") { onTheme(true, settings.accent.value) }
    Btn("Light") { onTheme(false, settings.accent.value) }
    for ((name, color) in listOf("Blue" to 0xFF3D7BFF, "Green" to 0xFF2EBD6B)) {
      Btn(name, Color(color)) { onTheme(settings.darkTheme.value, color.toInt()) }
    }
  }
  page("language") { for ((name, tag) in listOf("English" to "en", "Deutsch" to "de")) Btn(name) { onLanguage(tag) } }
  // The editors change the draft's name or config; Save writes it into the route's profile.
  for ((route, field) in listOf("editor/simple/{id}" to "Name", "editor/json/{id}/{type}" to "Config")) composable(route) { entry ->
    Page(onBackPressed) {
      // Without a draft the page shows only Back.
      val draft = main.draft ?: return@Page
      Field(field, if (field == "Name") draft.name else draft.config) {
        main.draft = if (field == "Name") draft.copy(name = it) else draft.copy(config = it)
      }
      Btn("Save") {
        // The id comes from the route as a string, because no argument type is declared, and is
        // parsed to the index that main.save replaces. The JSON route's {type} part is never read.
        onSave(entry.arguments!!.getString("id")!!.toInt())
        navController.popBackStack()
      }
    }
  }
}
