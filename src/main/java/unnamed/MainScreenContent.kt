/*
 * Composes the app's main screen as a function of a Composer and a change mask. The body keeps
 * several values across passes: a saveable nav controller and pager state, a coroutine scope, a
 * compact-padding flag, a pending selection and a data-dialog flag. From these it works out the
 * current route, the selected tab and whether navigation is visible, and it starts effects keyed
 * on those values. It then emits a root box that holds the background, the NavHost, a bottom
 * dimming gradient, the side or bottom nav, a status-bar strip and an optional dialog. The
 * composer reads remembered slots by position, so the remember, changed and group calls must run
 * in the same order on every pass.
 */
@file:OptIn(InternalComposeApi::class)

package unnamed

import android.content.res.Configuration
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.materialize
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import androidx.navigation.compose.NavHost
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import flare.client.app.data.SettingsManager
import flare.client.app.ui.MainViewModel
import flare.client.app.ui.SettingsViewModel
import flare.client.app.ui.WizardViewModel
import flare.client.app.ui.components.FlareBottomNavKt
import flare.client.app.ui.components.FlareHomeComponentsKt
import flare.client.app.ui.components.FlareSideNavKt
import flare.client.app.ui.components.dialogs.DataManagementDialogKt
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input of the screen as a property, and invoke reads them directly. Most callbacks
 * are only forwarded into the nav graph builder and into its change keys, so replacing any of
 * these lambdas rebuilds that builder.
 */
class MainScreenContent(
    val mainViewModel: MainViewModel,
    val wizardViewModel: WizardViewModel,
    val settingsViewModel: SettingsViewModel,
    val onTabSelected: (Int) -> Unit,
    val onNavigate: () -> Unit,
    val hazeState: HazeState,
    val accent: Int,
    val isTablet: Boolean,
    val secondary: Int,
    val onBackPressed: () -> Unit,
    val onSettingsChanged: (Int) -> Unit,
    val onWizardChanged: (Int) -> Unit,
    val onOpenDialog: (Int) -> Unit,
    val onCloseDialog: () -> Unit,
    val onRefresh: () -> Unit,
    val onSelectTariff: () -> Unit,
    val onScrollToTop: () -> Unit,
    val settingsManager: SettingsManager,
    val onToggleNav: () -> Unit,
    val onShowSubscriptions: (Any?) -> Unit,
    val onShowProfile: (Any?) -> Unit,
    val onHideProfile: (Any?) -> Unit,
    val onConnect: (Int) -> Unit,
    val onDisconnect: (Any?) -> Unit,
    val onPing: (Any?) -> Unit,
    val onRouting: (Any?) -> Unit,
    val onLanguage: (Any?) -> Unit,
    val onTheme: (Any?, Any?) -> Unit,
    val onEditor: (Any?) -> Unit,
    val onSave: (Int) -> Unit,
    val onRemove: (Any?) -> Unit
) : Function2<Composer, Int, Unit> {
  /**
   * Remembered slots come back as Any?, and each one is cast back to the lambda or state type that
   * was stored in it.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, changed: Int) {
    // This alignment is used twice: by the dimming gradient and by the bottom nav, so both sit at
    // the bottom-centre of the root box.
    val navAlignment = Alignment.BottomCenter
    val sv = composer
    // The body runs only when shouldExecute accepts the low bits of `changed`; when
    // `(changed and 3) == 2` and it declines, only skipToGroupEnd runs and nothing below is emitted.
    if (sv.shouldExecute((changed and 3) != 2, changed and 1)) {
      // The copy of this zero-length array is the only inputs list given to rememberSaveable, so
      // the nav controller is restored through navSaver alone and no input forces it to be
      // recreated.
      val navigators = arrayOfNulls<Navigator<*>>(0)
      val localContext = LocalContext
      val context = sv.consume(localContext)
      val inputs = Arrays.copyOf(navigators, 0)
      // The saver is built from a save action and a restore action, and the restore action is
      // given the current context.
      val saveAction = saveNavState()
      val restoreAction = restoreNavController(context)
      val navSaver = navControllerSaver(saveAction, restoreAction)
      // The factory is rebuilt when the context instance changes, or on the first pass, when the
      // slot still holds Composer.Empty.
      val contextChanged = sv.changedInstance(context)
      var navControllerFactory = sv.rememberedValue()
      val empty = Composer.Empty
      if (contextChanged || navControllerFactory == empty) {
        navControllerFactory = navControllerFactoryFor(context)
        sv.updateRememberedValue(navControllerFactory)
      }
      // The factory is used only when nothing was saved; otherwise the saver restores the
      // controller.
      val navController = sv.call { rememberSaveable(*inputs, saver = navSaver, init = navControllerFactory as () -> NavHostController) }
      // This holder has no key and is created once. pageCount is a function, not a number.
      var pageCountHolder = sv.rememberedValue()
      if (pageCountHolder == empty) {
        pageCountHolder = homePageCount()
        sv.updateRememberedValue(pageCountHolder)
      }
      val pageCount = pageCountHolder as Function0<Any?>
      val pagerInputs = arrayOfNulls<Any>(0)
      val pagerSaver = HomePagerState.Saver
      // The key is the constant 0.0f, so after the first pass this check reports no change and the
      // factory is kept.
      val offsetChanged = sv.changed(0.0f)
      var pagerStateFactory = sv.rememberedValue()
      if (offsetChanged || pagerStateFactory == empty) {
        pagerStateFactory = homePagerFactory(pageCount)
        sv.updateRememberedValue(pagerStateFactory)
      }
      val pagerState = sv.call { rememberSaveable(*pagerInputs, saver = pagerSaver, init = pagerStateFactory as () -> HomePagerState) }
      // The page-count function is written into the pager state on every pass, including after a
      // restore through HomePagerState.Saver, so the pager always holds the current function.
      pagerState.pageCountState.value = pageCount
      var scopeHolder = sv.rememberedValue()
      if (scopeHolder == empty) {
        // The scope is built from the composer's apply coroutine context and is kept for the life
        // of this composition. It is later passed to navGraph and to navigateToTab.
        scopeHolder = RememberedScope(sv.applyCoroutineContext)
        sv.updateRememberedValue(scopeHolder)
      }
      val scope = scopeHolder as RememberedScope
      val view = sv.consume(LocalView)
      val backStackFlow = navController.currentBackStackEntryFlow
      // The flow is collected with a null initial value, so route is null until the first
      // back-stack entry arrives.
      val backStackEntry = sv.call { backStackFlow.collectAsState(null) }.value
      val destination = backStackEntry?.destination
      // A null route matches none of the literal checks below. As a result selectedTab comes from
      // Tabs.isProfilesRoute(null), and navVisible falls back to the settings flag.
      val route: String? = if (destination != null) {
        destination.route
      } else {
        null
      }
      // `landscape` is 1 only in landscape orientation. It picks the side nav over the
      // bottom nav and adds the side padding.
      val landscape = if (sv.consume(LocalConfiguration).orientation == Configuration.ORIENTATION_LANDSCAPE) 1 else 0
      // The context is read a second time here to act as the key of the padding effect and of the
      // DisposableEffect.
      val paddingContext = sv.consume(localContext)
      var compactPaddingHolder = sv.rememberedValue()
      if (compactPaddingHolder == empty) {
        // Starts as false, and the DisposableEffect keyed on the context is given this state to
        // update.
        compactPaddingHolder = mutableStateOf(false)
        sv.updateRememberedValue(compactPaddingHolder)
      }
      val compactPadding = compactPaddingHolder as MutableState<Any?>
      val paddingContextChanged = sv.changedInstance(paddingContext)
      var paddingEffect = sv.rememberedValue()
      if (paddingContextChanged || paddingEffect == empty) {
        paddingEffect = compactPaddingEffect(paddingContext, compactPadding)
        sv.updateRememberedValue(paddingEffect)
      }
      // The effect is disposed and run again whenever paddingContext changes.
      sv.call { DisposableEffect(paddingContext, paddingEffect as DisposableEffectScope.() -> DisposableEffectResult) }
      // Worked example: when compactPadding is false the inset is 38 dp, and when it is true it is
      // 22 dp. The inset feeds both the bottom-nav padding and the dim height.
      val bottomInset = if (compactPadding.value as Boolean) 22.0f else 38.0f
      val mainModel = mainViewModel
      // The State object itself, not its value, is passed on to profilesList and navGraph, and it
      // is also used as a graph key.
      val subscriptionExpanded = sv.call { mainModel.isAnySubscriptionExpanded().collectAsState() }
      // These two holders have no key, so the same state objects are kept for every pass. navGraph
      // receives them, and the code below reads showDataDialog to decide whether to show the
      // dialog.
      var pendingSelectionHolder = sv.rememberedValue()
      if (pendingSelectionHolder == empty) {
        pendingSelectionHolder = mutableStateOf(null)
        sv.updateRememberedValue(pendingSelectionHolder)
      }
      val pendingSelection = pendingSelectionHolder as MutableState<Any?>
      var showDataDialogHolder = sv.rememberedValue()
      if (showDataDialogHolder == empty) {
        showDataDialogHolder = mutableStateOf(false)
        sv.updateRememberedValue(showDataDialogHolder)
      }
      val showDataDialog = showDataDialogHolder as MutableState<Any?>
      val scrollState = sv.call { rememberScrollState() }
      val listState = sv.call { rememberLazyListState() }
      val settingsModel = settingsViewModel
      val haze = hazeState
      // Each composable lambda uses its own fixed key. The keys must stay distinct and unchanged
      // so the composer finds the same lambda slot on every pass.
      val settingsContent = sv.call { rememberComposableLambda(1910961655, true, basicSettingsPage(settingsModel, haze)) }
      val scrollContent = sv.call { rememberComposableLambda(390633427, true, settingsList(settingsModel, scrollState, accent, haze)) }
      val listContent = sv.call { rememberComposableLambda(-1468674336, true, profilesList(mainModel, listState, isTablet, accent, settingsModel, haze, subscriptionExpanded)) }
      val currentPage = pagerState.currentPage
      val wizardModel = wizardViewModel
      // The wizard step is read here only as one of the keys for the launched block below.
      val composeWizardStep = wizardModel.getComposeWizardStep()
      // The Boolean `or` used here does not short-circuit, so every changed call runs and records
      // its slot even after an earlier key has already reported a change.
      val routeKeysChanged = sv.changed(route) or sv.changed(pagerState) or sv.changedInstance(settingsModel) or sv.changedInstance(wizardModel)
      var routeBlock = sv.rememberedValue()
      if (routeKeysChanged || routeBlock == empty) {
        // This is the navEffect variant built with the final argument 1, from the route, the
        // pager, the settings model and the wizard model.
        routeBlock = navEffect(route, pagerState, settingsModel, wizardModel, 1)
        sv.updateRememberedValue(routeBlock)
      }
      val routeEffect = routeBlock as Function2<Any?, Any?, Any?>
      val coroutineContext = sv.applyCoroutineContext
      val launchKeysChanged = sv.changed(route) or sv.changed(currentPage) or sv.changed(composeWizardStep)
      var launchedEffect = sv.rememberedValue()
      // Rebuilt whenever the route, the current page or the wizard step changes. The block that
      // runs is routeEffect.
      if (launchKeysChanged || launchedEffect == empty) {
        launchedEffect = LaunchedBlock(coroutineContext, routeEffect)
        sv.updateRememberedValue(launchedEffect)
      }
      // On "home" the selected tab follows the pager page. Elsewhere it is 0 when Tabs.isProfilesRoute
      // accepts the route, otherwise 1.
      val selectedTab = if (route == "home") pagerState.currentPage else if (Tabs.isProfilesRoute(route)) 0 else 1
      // Whether the navigation bar is shown for the current route and wizard step
      val navVisible: Boolean
      // On "home", the nav is shown for every pager page except page 2; on page 2 the wizard step
      // decides.
      if (route == "home") {
        if (pagerState.currentPage != 2) {
          navVisible = true
        } else {
          // Worked example: at ordinal 1 the nav shows only if the SSH config is valid, at ordinal
          // 4 only once setup progress reaches 100, and at ordinal 6 only if the selected tariff
          // is FREE.
          navVisible = when (wizardModel.getComposeWizardStep().ordinal) {
            0, 2 -> true
            1 -> wizardModel.isSshConfigValid()
            3 -> wizardModel.isXrayConfigValid()
            4 -> wizardModel.getComposeSetupProgress() >= 100.0f
            5, 7, 8 -> false
            6 -> wizardModel.getComposeSelectedTariff() == Tariff.FREE
            else -> {
              // Any ordinal outside 0–8 lands here and throws.
              throw NoWhenBranchMatchedException()
            }
          }
        }
      } else if (route == "settings/advanced"
               || route == "settings/ping"
               || route == "settings/routing"
               || route == "settings/basic"
               || route == "settings/subscriptions"
               || route == "settings/theme"
               || route == "settings/language") {
        navVisible = true
      } else if (route != "editor/json/{id}/{type}" && route != "editor/simple/{id}") {
        // On routes other than home, the listed settings pages and the two editor routes,
        // visibility comes from the settings model's bottom-nav flag.
        navVisible = settingsModel.getComposeBottomNavIsVisible()
      } else {
        navVisible = false
      }
      // The visibility block is rebuilt when the settings model instance or navVisible changes.
      val visibilityKeysChanged = sv.changedInstance(settingsModel) or sv.changed(navVisible)
      var visibilityBlock = sv.rememberedValue()
      if (visibilityKeysChanged || visibilityBlock == empty) {
        visibilityBlock = expandWhenHidden(settingsModel, navVisible)
        sv.updateRememberedValue(visibilityBlock)
      }
      // The effect is keyed on navVisible, so each flip cancels the running block and starts it
      // again.
      sv.call { LaunchedEffect(navVisible, visibilityBlock as suspend CoroutineScope.() -> Unit) }
      val tabKeysChanged = sv.changed(onTabSelected) or sv.changed(selectedTab)
      var tabBlock = sv.rememberedValue()
      if (tabKeysChanged || tabBlock == empty) {
        // The tab block captures both onTabSelected and selectedTab, so either one changing
        // produces a new block.
        tabBlock = tabSelectedEffect(onTabSelected, selectedTab)
        sv.updateRememberedValue(tabBlock)
      }
      // The effect is keyed only on selectedTab, so a new onTabSelected lambda does not restart it
      // on its own.
      sv.call { LaunchedEffect(selectedTab, tabBlock as suspend CoroutineScope.() -> Unit) }
      // The constant key means this effect starts once, when it enters the composition. Blocks
      // rebuilt later are remembered but do not restart the coroutine that is already running.
      val initialKey = 0L
      val navKeysChanged = sv.changed(null) or sv.changed(route) or sv.changedInstance(navController) or sv.changed(pagerState) or
                sv.changed(onNavigate)
      var navBlock = sv.rememberedValue()
      if (navKeysChanged || navBlock == empty) {
        // This is the navEffect variant built with the final argument 2, and it also receives
        // navController and onNavigate.
        navBlock = navEffect(route, navController, pagerState, onNavigate, 2)
        sv.updateRememberedValue(navBlock)
      }
      sv.call { LaunchedEffect(initialKey, navBlock as suspend CoroutineScope.() -> Unit) }
      // Root box holding the background and the navigation host
      val fillMaxSize = Modifier.fillMaxSize()
      val topStart = Alignment.TopStart
      val rootPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
      val rootKeyHash = sv.compositeKeyHashCode.hashCode()
      val rootLocals = sv.currentCompositionLocalMap
      val rootModifier = sv.materialize(fillMaxSize)
      val nodeFactory = ComposeUiNode.Constructor
      // The node must be created or reused before the Updater calls below write to it. The
      // matching endNode is the last call of the body, so everything in between becomes a child of
      // this root box.
      sv.startReusableNode()
      if (sv.inserting) {
        sv.createNode(nodeFactory)
      }
      else {
        sv.useNode()
      }
      val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
      // The measure policy, the composition locals, the key hash and the modifier are written in
      // this order, with the deactivation check reconciled before the modifier is set.
      Updater<Any?>(sv).set(rootPolicy, setMeasurePolicy)
      val setLocals = ComposeUiNode.SetResolvedCompositionLocals
      Updater<Any?>(sv).set(rootLocals, setLocals)
      val setKeyHash = ComposeUiNode.SetCompositeKeyHash
      Updater<Any?>(sv).set(rootKeyHash, setKeyHash)
      val applyOnDeactivated = ComposeUiNode.ApplyOnDeactivatedNodeAssertion
      Updater<Any?>(sv).reconcile(applyOnDeactivated)
      val setModifier = ComposeUiNode.SetModifier
      Updater<Any?>(sv).set(rootModifier, setModifier)
      val composeIsGradientEnabled = settingsModel.getComposeIsGradientEnabled()
      // Worked example: with animation enabled, the background animates only on "home" at pager
      // page 1 or 2. At page 0, or on any other route, it is passed false.
      val animateBackground = settingsModel.getComposeIsAnimationEnabled() && route == "home" &&
                (pagerState.currentPage == 1 || pagerState.currentPage == 2)
      // The background is marked as the haze source for the shared haze state. That same state is
      // also passed to the pages, the navs, the status strip and the dialog.
      FlareHomeComponentsKt.FlareHomeBackground(composeIsGradientEnabled, animateBackground, settingsModel.getComposeGradientSpeed(), fillMaxSize.graphicsLayer().hazeSource(haze), sv, 0, 0)
      // Worked example: in landscape with the nav visible the NavHost is padded by 72 dp on the
      // start side; in every other case it gets no padding.
      val sidePadding = if (landscape != 0 && navVisible) 72.0f else 0.0f
      val hostPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
      val hostKeyHash = sv.compositeKeyHashCode.hashCode()
      val hostLocals = sv.currentCompositionLocalMap
      val hostModifier = sv.materialize(fillMaxSize)
      // The second box wraps only the NavHost and is closed by the first endNode below.
      sv.startReusableNode()
      if (sv.inserting) {
        sv.createNode(nodeFactory)
      }
      else {
        sv.useNode()
      }
      Updater<Any?>(sv).set(hostPolicy, setMeasurePolicy)
      Updater<Any?>(sv).set(hostLocals, setLocals)
      Updater<Any?>(sv).set(hostKeyHash, setKeyHash)
      Updater<Any?>(sv).reconcile(applyOnDeactivated)
      Updater<Any?>(sv).set(hostModifier, setModifier)
      val navHostModifier = fillMaxSize.padding(start = sidePadding.dp)
      // The enter and exit fades have no key and are created once, using the fixed arguments 14
      // and 15.
      var enterHolder = sv.rememberedValue()
      if (enterHolder == empty) {
        enterHolder = fade(14)
        sv.updateRememberedValue(enterHolder)
      }
      val enterTransition = enterHolder as NavTransition<EnterTransition>
      var exitHolder = sv.rememberedValue()
      if (exitHolder == empty) {
        exitHolder = fade(15)
        sv.updateRememberedValue(exitHolder)
      }
      val exitTransition = exitHolder as NavTransition<ExitTransition>
      // Both pop transitions are rebuilt when the settings model instance changes, and they differ
      // only by their final argument, 0 or 1.
      val popEnterChanged = sv.changedInstance(settingsModel)
      var popEnterHolder = sv.rememberedValue()
      if (popEnterChanged || popEnterHolder == empty) {
        popEnterHolder = popFade(settingsModel, 0)
        sv.updateRememberedValue(popEnterHolder)
      }
      val popEnterTransition = popEnterHolder as NavTransition<EnterTransition>
      val popExitChanged = sv.changedInstance(settingsModel)
      var popExitHolder = sv.rememberedValue()
      if (popExitChanged || popExitHolder == empty) {
        popExitHolder = popFade(settingsModel, 1)
        sv.updateRememberedValue(popExitHolder)
      }
      val popExitTransition = popExitHolder as NavTransition<ExitTransition>
      // A change to any of these keys rebuilds the graph builder handed to NavHost.
      val graphKeysChanged = sv.changed(route) or sv.changed(pagerState) or sv.changedInstance(view) or sv.changedInstance(navController) or
                sv.changedInstance(settingsModel) or sv.changed(haze) or sv.changedInstance(mainModel) or sv.changed(isTablet) or
                sv.changed(subscriptionExpanded) or sv.changed(accent) or sv.changed(listState) or
                sv.changed(onSettingsChanged) or sv.changed(onWizardChanged) or sv.changed(onOpenDialog) or
                sv.changed(onCloseDialog) or sv.changed(onRefresh) or sv.changed(onSelectTariff) or
                sv.changed(onScrollToTop) or sv.changedInstance(wizardModel) or sv.changedInstance(scope) or
                sv.changedInstance(settingsManager) or sv.changed(onBackPressed) or sv.changed(onToggleNav) or
                sv.changed(onShowSubscriptions) or sv.changed(onShowProfile) or sv.changed(onHideProfile) or
                sv.changed(scrollState) or sv.changed(onConnect) or sv.changed(onDisconnect) or sv.changed(onPing) or
                sv.changed(onRouting) or sv.changed(onLanguage) or sv.changed(onTheme) or sv.changed(onEditor) or
                sv.changed(onSave) or sv.changed(onRemove)
      var graphBuilder = sv.rememberedValue()
      if (graphKeysChanged || graphBuilder == empty) {
        graphBuilder = navGraph(route, pagerState, view, navController, settingsModel, haze, mainModel, isTablet,
                accent, listState, onSettingsChanged, onWizardChanged, onOpenDialog, onCloseDialog, onRefresh,
                onSelectTariff, onScrollToTop, wizardModel, scope, pendingSelection, subscriptionExpanded,
                settingsContent, listContent, settingsManager, onBackPressed, onToggleNav, onShowSubscriptions,
                onShowProfile, onHideProfile, scrollState, showDataDialog, onConnect, onDisconnect, onPing,
                onRouting, onLanguage, onTheme, onEditor, onSave, onRemove, scrollContent)
        sv.updateRememberedValue(graphBuilder)
      }
      sv.call {
        // The graph starts at "home", and the route read earlier from the back stack uses these
        // same route strings.
        NavHost(navController, "home", navHostModifier, enterTransition = enterTransition, exitTransition = exitTransition,
          popEnterTransition = popEnterTransition, popExitTransition = popExitTransition, builder = graphBuilder as NavGraphBuilder.() -> Unit)
      }
      // Closes the host box.
      sv.endNode()
      // Gradient that dims the content behind the bottom nav
      val dimTarget = if (landscape == 0 && navVisible && !settingsModel.getComposeBottomNavIsShrunk()) 1.0f else 0.0f
      val dimSpec = tween<Float>(350)
      // The alpha moves between 0 and 1 over 350 ms, so it can still be above zero for a while
      // after the target drops to 0.
      val dimmingAlpha = sv.call { animateFloatAsState(dimTarget, dimSpec, label = "bottomNavDimmingAlpha") }
      val alpha = dimmingAlpha.value
      val modifierCompanion = Modifier
      val boxScope = BoxScopeInstance.INSTANCE
      // The gradient box is emitted only while the alpha is above 0.01, and each branch uses its
      // own replace-group key.
      if (alpha > 0.01f) {
        sv.startReplaceGroup(-16835364)
        val themeLocal = LocalAppColors
        val darkTheme = sv.consume(themeLocal).dark
        val backgroundColor = sv.consume(themeLocal).background
        // Worked example: with the 38 dp inset the dimmed band is 112 dp tall, and with the 22 dp
        // inset it is 96 dp tall.
        val dimHeight = bottomInset + 74.0f
        val brushes: Pair<*, *>
        // In dark theme the gradient goes from transparent at 0 to the background color with
        // factor 0.45 at position 0.45, and factor 0.88 at 1.0. A second brush with white at factor
        // 0.05 is layered on top.
        if (darkTheme) {
          val brushFactory = Brush
          val overlayStops = arrayOfNulls<Pair<*, *>>(2)
          val gradientStops = arrayOfNulls<Pair<*, *>>(3)
          val transparent = Color.Transparent.value
          val transparentColor = Color(transparent)
          gradientStops[0] = Pair(0.0f, transparentColor)
          val middleColor = Color(backgroundColor).copy(0.45f)
          gradientStops[1] = Pair(0.45f, middleColor)
          val endColor = Color(backgroundColor).copy(0.88f)
          gradientStops[2] = Pair(1.0f, endColor)
          val gradient = brushFactory.verticalGradient(*gradientStops as Array<Pair<Float, Color>>)
          val overlayStart = Color(transparent)
          overlayStops[0] = Pair(0.0f, overlayStart)
          val overlayEnd = Color.White.copy(0.05f)
          overlayStops[1] = Pair(1.0f, overlayEnd)
          val overlay = brushFactory.verticalGradient(*overlayStops as Array<Pair<Float, Color>>)
          brushes = Pair(gradient, overlay)
        }
        else {
          // In the light theme the gradient goes from transparent to the background at factor 0.4
          // at position 0.4, then factor 0.95 at 1.0. No overlay is made.
          val gradientStops = arrayOfNulls<Pair<*, *>>(3)
          val brushFactory = Brush
          val transparent = Color.Transparent.value
          val transparentColor = Color(transparent)
          gradientStops[0] = Pair(0.0f, transparentColor)
          val middleColor = Color(backgroundColor).copy(0.4f)
          gradientStops[1] = Pair(0.4f, middleColor)
          val endColor = Color(backgroundColor).copy(0.95f)
          gradientStops[2] = Pair(1.0f, endColor)
          val gradient = brushFactory.verticalGradient(*gradientStops as Array<Pair<Float, Color>>)
          brushes = Pair(gradient, null)
        }
        val gradientBrush = brushes.first as Brush
        val overlayBrush = brushes.second as Brush?
        val dimModifier = with(boxScope) { modifierCompanion.align(navAlignment) }.fillMaxWidth(1.0f).height(dimHeight.dp)
        val alphaChanged = sv.changed(dimmingAlpha)
        var alphaBlock = sv.rememberedValue()
        // The alpha block is rebuilt when the dimmingAlpha state object changes.
        if (alphaChanged || alphaBlock == empty) {
          alphaBlock = dimAlpha(dimmingAlpha)
          sv.updateRememberedValue(alphaBlock)
        }
        // The graphics layer is applied before the gradient background, so the layer block also
        // applies to the gradient drawn inside it.
        val gradientModifier = dimModifier.graphicsLayer(alphaBlock as GraphicsLayerScope.() -> Unit).background(gradientBrush)
        // When an overlay brush is present it is painted after the gradient, so it sits on top of
        // it.
        sv.call { Box(if (overlayBrush != null) gradientModifier.background(overlayBrush) else gradientModifier) }
        sv.endReplaceGroup()
      }
      else {
        // The empty branch still makes its own start/end group pair with a distinct key, so both
        // branches issue the same call sequence.
        sv.startReplaceGroup(-15309296)
        sv.endReplaceGroup()
      }
      // This outer group wraps the choice between the two navs and is closed after the branches.
      sv.startReplaceGroup(-15170974)
      val secondaryColorValue = secondary
      // Landscape gets the side nav and portrait gets the bottom nav. Each builds its own navigate
      // and select blocks.
      if (landscape != 0) {
        sv.startReplaceGroup(-15188365)
        // The side nav is aligned to the centre of the start edge.
        val sideNavModifier = with(boxScope) { modifierCompanion.align(Alignment.CenterStart) }
        val accentColor = Color(accent)
        val secondaryColor = Color(secondaryColorValue)
        val navigateKeysChanged = sv.changed(route) or sv.changedInstance(navController) or sv.changedInstance(scope) or sv.changed(pagerState)
        var navigateBlock = sv.rememberedValue()
        if (navigateKeysChanged || navigateBlock == empty) {
          // Both branches build navigateToTab the same way and with the same keys.
          navigateBlock = navigateToTab(route, navController, scope, pagerState)
          sv.updateRememberedValue(navigateBlock)
        }
        val onNavItem = navigateBlock as Function1<Any?, Unit>
        val selectKeysChanged = sv.changed(selectedTab) or sv.changedInstance(settingsModel)
        var selectBlock = sv.rememberedValue()
        if (selectKeysChanged || selectBlock == empty) {
          // shrinkNavBar is given the selected tab and the settings model, and is rebuilt when
          // either of them changes.
          selectBlock = shrinkNavBar(selectedTab, settingsModel)
          sv.updateRememberedValue(selectBlock)
        }
        // The side nav receives no shrunk flags and no expand block; only the bottom nav uses
        // those.
        FlareSideNavKt.FlareSideNav(selectedTab, onNavItem, sideNavModifier, navVisible, selectBlock as Function0<Unit>, accentColor, secondaryColor, haze, sv, 0, 0)
        sv.endReplaceGroup()
      }
      else {
        sv.startReplaceGroup(-13737906)
        // The bottom nav sits bottom-centre, fills the width, and is lifted by the bottom inset,
        // 22 or 38 dp.
        val bottomNavModifier = with(boxScope) { modifierCompanion.align(navAlignment) }.fillMaxWidth(1.0f).padding(bottom = bottomInset.dp)
        val composeBottomNavIsShrunk = settingsModel.getComposeBottomNavIsShrunk()
        val composeBottomNavIsShrunkToHome = settingsModel.getComposeBottomNavIsShrunkToHome()
        val accentColor = Color(accent)
        val secondaryColor = Color(secondaryColorValue)
        val navigateKeysChanged = sv.changed(route) or sv.changedInstance(navController) or sv.changedInstance(scope) or sv.changed(pagerState)
        var navigateBlock = sv.rememberedValue()
        if (navigateKeysChanged || navigateBlock == empty) {
          navigateBlock = navigateToTab(route, navController, scope, pagerState)
          sv.updateRememberedValue(navigateBlock)
        }
        val onNavItem = navigateBlock as Function1<Any?, Unit>
        val expandKeysChanged = sv.changedInstance(wizardModel) or sv.changedInstance(settingsModel)
        var expandBlock = sv.rememberedValue()
        if (expandKeysChanged || expandBlock == empty) {
          // expandNavBar is given both view models and is rebuilt when either instance changes.
          expandBlock = expandNavBar(wizardModel, settingsModel)
          sv.updateRememberedValue(expandBlock)
        }
        val onExpand = expandBlock as Function0<Unit>
        val selectKeysChanged = sv.changed(selectedTab) or sv.changedInstance(settingsModel)
        var selectBlock = sv.rememberedValue()
        if (selectKeysChanged || selectBlock == empty) {
          selectBlock = shrinkNavBar(selectedTab, settingsModel)
          sv.updateRememberedValue(selectBlock)
        }
        FlareBottomNavKt.FlareBottomNav(selectedTab, onNavItem, bottomNavModifier, navVisible, composeBottomNavIsShrunk, composeBottomNavIsShrunkToHome, onExpand, selectBlock as Function0<Unit>, accentColor, secondaryColor, haze, sv, 0, 0, 0)
        sv.endReplaceGroup()
      }
      sv.endReplaceGroup()
      // The strip is emitted after the navs inside the root box, so it is drawn above them.
      sv.call { StatusBarStrip(Color(accent), haze) }
      // The dialog is shown only while the shared showDataDialog state is true, and that same
      // state is also handed to navGraph.
      if (showDataDialog.value as Boolean) {
        sv.startReplaceGroup(-11600735)
        var dismissBlock = sv.rememberedValue()
        if (dismissBlock == empty) {
          // The dismiss block is created once, because it only captures the holder, and that
          // holder never changes.
          dismissBlock = dismissDataDialog(showDataDialog)
          sv.updateRememberedValue(dismissBlock)
        }
        DataManagementDialogKt.DataManagementDialog(dismissBlock as Function0<Unit>, accent, haze, onBackPressed, sv, 6, 0)
        sv.endReplaceGroup()
      }
      else {
        sv.startReplaceGroup(-11340304)
        sv.endReplaceGroup()
      }
      // Closes the root box opened at the start of the body.
      sv.endNode()
    }
    else {
      // Taken when the composer declines to execute: the remembered slots and the emitted nodes
      // are kept as they are.
      sv.skipToGroupEnd()
    }
  }
}
