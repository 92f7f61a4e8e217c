/*
 * Holds the state that the screens read and write. SettingsViewModel mirrors preferences into
 * snapshot state, WizardViewModel keeps the setup wizard's inputs and runs the remote setup, and
 * MainViewModel keeps profiles and subscriptions. MainViewModel stores profiles as JSON triples
 * and subscriptions as newline-separated text through SettingsManager. Refresh, ping and setup run
 * on plain threads and put their results into state that the screens display.
 */
package flare.client.app.ui

import androidx.compose.runtime.*
import flare.client.app.data.SettingsManager
import kotlinx.coroutines.flow.*
import org.json.*
import stubs.SetupServer
import unnamed.Tariff
import java.net.*
import kotlin.concurrent.thread

class SettingsViewModel(private val manager: SettingsManager) {
  /**
   * Reads its preference once, when it is created. The setter writes the preference first and then
   * the state, so the value is recomposed at once and survives a restart.
   */
  inner class Stored<T>(private val key: String, default: T) {
    private val state = mutableStateOf(manager.get(key, default))
    var value: T
      get() = state.value
      set(value) = manager.put(key, value).also { state.value = value }
  }

  val bottomNavVisible = Stored("bottom_nav_visible", true)
  val gradient = Stored("gradient", true)
  val animation = Stored("animation", true)
  val gradientSpeed = Stored("gradient_speed", 1f)
  val shrinkToHome = Stored("shrink_to_home", false)
  /**
   * Kept only in memory, so the nav bar always starts expanded.
   */
  val shrunk = mutableStateOf(false)
  val darkTheme = Stored("dark_theme", true)
  val accent = Stored("accent", 0xFF3D7BFF.toInt())

  fun getComposeBottomNavIsVisible() = bottomNavVisible.value
  fun getComposeIsGradientEnabled() = gradient.value
  fun getComposeIsAnimationEnabled() = animation.value
  fun getComposeGradientSpeed() = gradientSpeed.value
  fun getComposeBottomNavIsShrunkToHome() = shrinkToHome.value
  fun getComposeBottomNavIsShrunk() = shrunk.value
}

/**
 * The order matters: the ordinal drives the "Step n" label, the Previous and Next bounds 0 to 8,
 * and MainActivity's entries[index] lookup.
 */
enum class WizardStep { WELCOME, SSH, PROTOCOL, XRAY, SETUP, VERIFY, TARIFF, ACTIVATE, FINISH }

class WizardViewModel {
  var step by mutableStateOf(WizardStep.WELCOME)
  var sshHost by mutableStateOf("")
  var sshUser by mutableStateOf("")
  var xrayConfig by mutableStateOf("")
  var tariff by mutableStateOf<Tariff?>(null)
  private var progress by mutableFloatStateOf(0f)

  fun getComposeWizardStep() = step
  fun isSshConfigValid() = sshHost.isNotBlank() && sshUser.isNotBlank()
  /**
   * Valid only if the whole text parses as a JSON object. "{}" passes, while "[1]" fails because
   * it is an array.
   */
  fun isXrayConfigValid() = runCatching { JSONObject(xrayConfig) }.isSuccess
  fun getComposeSetupProgress() = progress
  fun getComposeSelectedTariff() = tariff

  /**
   * Each call starts a new thread that runs the commands in order. Every exit code of 0 raises
   * progress by one third of 100: 33.3, then 66.7, then 100. A non-zero code leaves progress where
   * it is, and the next command still runs.
   */
  fun runSetup() = thread {
    val server = SetupServer(sshHost, sshUser)
    val commands = listOf("apt-get install -y xray", "echo '$xrayConfig' > /usr/local/etc/xray/config.json", "systemctl restart xray")
    var done = 0
    for (command in commands) if (server.exec(command) == 0) progress = ++done * 100f / commands.size
  }
}

/**
 * A data class, so equality covers name, config and subscription. connected, shown and remove all
 * compare by value. An empty subscription marks a profile added locally.
 */
data class Profile(val name: String, val config: String, val subscription: String)

class MainViewModel(private val manager: SettingsManager) {
  /**
   * Parsed from an array of [name, config, subscription] arrays, the shape that store writes. A
   * missing key gives an empty list, and malformed JSON throws here.
   */
  val profiles = JSONArray(manager.get("profiles", "[]")).let { stored ->
    List(stored.length()) { stored.getJSONArray(it).run { Profile(getString(0), getString(1), getString(2)) } }.toMutableStateList()
  }
  /**
   * Subscription URLs are stored one per line; blank lines are dropped when loading.
   */
  val subscriptions = manager.get("subscriptions", "").lines().filter { it.isNotBlank() }.toMutableStateList()
  val expanded = mutableStateListOf<String>()
  private val anyExpanded = MutableStateFlow(false)
  var shown by mutableStateOf<Profile?>(null)
  var connected by mutableStateOf<Profile?>(null)
  var draft by mutableStateOf<Profile?>(null)
  /**
   * -1 means no dialog; otherwise it is the index of the profile waiting to be removed.
   */
  var dialog by mutableIntStateOf(-1)
  /**
   * Only a counter. Each increment restarts ProfilesList's LaunchedEffect, which scrolls the list
   * to the top.
   */
  var scrollRequests by mutableIntStateOf(0)
  var pingResult by mutableStateOf("")
  var refreshErrors by mutableStateOf("")

  fun isAnySubscriptionExpanded(): StateFlow<Boolean> = anyExpanded

  fun toggleSubscription(url: String) {
    // remove returns false when the URL is absent, so the same call either collapses or expands
    // the group.
    if (!expanded.remove(url)) expanded += url
    anyExpanded.value = expanded.isNotEmpty()
  }

  /**
   * If the edited profile is connected, the connection moves to the draft before the list entry is
   * replaced, so it still matches by value afterwards. With no draft, the list and preferences
   * stay as they are.
   */
  fun save(id: Int) {
    if (connected == profiles[id]) connected = draft
    profiles[id] = draft ?: return
    store()
  }

  fun remove(profile: Profile) {
    profiles.remove(profile)
    store()
  }

  fun addSubscription(url: String) {
    subscriptions += url
    manager.put("subscriptions", subscriptions.joinToString("\n"))
  }

  /**
   * Works on a copy of the URLs. Each URL is fetched with URL.readText, which also reads file:
   * URIs, and its blank lines are dropped. That subscription's profiles are then replaced by one
   * profile per line, named by the text after '#' (the whole line if it has none), so "x#One"
   * gives name "One" and config "x#One". Removal happens only after a successful read, so a
   * failing URL keeps its old profiles and adds a "url: exception" line to refreshErrors.
   */
  fun refresh() = thread {
    refreshErrors = subscriptions.toList().mapNotNull { url ->
      try {
        val lines = URL(url).readText().lines().filter { it.isNotBlank() }
        profiles.removeAll { it.subscription == url }
        lines.mapTo(profiles) { Profile(it.substringAfter('#'), it, url) }
        null
      } catch (e: Exception) {
        "$url: $e"
      }
    }.joinToString("\n")
    store()
  }

  /**
   * Times a TCP connect with a 3000 ms timeout. The host is the text before the last ':' and the
   * port the text after it, so "localhost:8080" connects to port 8080. Text without ':' fails the
   * port parse and yields "Error: " plus the exception.
   */
  fun ping(hostPort: String) = thread {
    val start = System.nanoTime()
    pingResult = try {
      Socket().use { it.connect(InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt()), 3000) }
      "${(System.nanoTime() - start) / 1_000_000} ms"
    } catch (e: Exception) {
      "Error: $e"
    }
  }

  /**
   * Writes the same triple format that the profiles initialiser parses.
   */
  private fun store() = manager.put("profiles", JSONArray(profiles.map { JSONArray(listOf(it.name, it.config, it.subscription)) }).toString())
}
