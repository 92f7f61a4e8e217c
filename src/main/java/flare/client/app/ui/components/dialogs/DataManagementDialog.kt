/*
 * Asks before clearing all data. Confirming empties the "flare" preferences through a new
 * SettingsManager and calls onBackPressed, and Confirm then calls onDismiss as well. View models
 * already built keep their values in memory until the activity is recreated.
 */
package flare.client.app.ui.components.dialogs

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import dev.chrisbanes.haze.HazeState
import flare.client.app.data.SettingsManager
import unnamed.*

object DataManagementDialogKt {
  fun DataManagementDialog(onDismiss: () -> Unit, accent: Int, haze: HazeState, onBackPressed: () -> Unit, sv: Composer, vararg flags: Int) =
    sv.call {
      val context = LocalContext.current
      Confirm("Clear all data", { SettingsManager(context).clear(); onBackPressed() }, onDismiss, Color(accent))
    }
}
