/*
 * Draws the home background and the bottom and side navigation bars. Each entry point takes an
 * explicit Composer and runs its body through Composer.call. Both bars show the three navItems
 * tabs: the selected tab in the accent colour, the others in secondary. Tapping the selected tab
 * calls onSelect; tapping another calls onNavItem with its index.
 */
package flare.client.app.ui.components

import androidx.compose.animation.core.*
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.*
import unnamed.*

val navItems = listOf("Profiles", "Settings", "Setup")

object FlareHomeComponentsKt {
  fun FlareHomeBackground(gradient: Boolean, animate: Boolean, speed: Float, modifier: Modifier, sv: Composer, vararg flags: Int) =
    sv.call {
      val theme = LocalAppColors.current
      // With animation on, shift swings from 0 to 1 and back over 6000/speed ms each way, so speed
      // 2 takes 3000 ms. With animation off it stays 0.
      val shift = if (!animate) 0f else rememberInfiniteTransition().animateFloat(0f, 1f,
        infiniteRepeatable(tween((6000 / speed).toInt()), RepeatMode.Reverse)).value
      // The accent at 45% alpha fades to transparent at a stop of 0.3 + 0.5 × shift, which moves
      // between 30% and 80% of the height. With the gradient off, only the plain background is
      // drawn.
      val accent = if (gradient) Modifier.background(Brush.verticalGradient(0f to theme.accent.copy(alpha = 0.45f),
        0.3f + 0.5f * shift to Color.Transparent)) else Modifier
      Box(modifier.fillMaxSize().background(Color(theme.background)).then(accent))
    }
}

object FlareBottomNavKt {
  fun FlareBottomNav(selectedTab: Int, onNavItem: (Any?) -> Unit, modifier: Modifier, visible: Boolean, shrunk: Boolean,
      shrunkToHome: Boolean, onExpand: () -> Unit, onSelect: () -> Unit, accent: Color, secondary: Color, haze: HazeState,
      sv: Composer, vararg flags: Int) {
    sv.call {
      // When not visible, nothing is drawn at all, not even an empty row.
      if (visible) Row(modifier.hazeEffect(haze), Arrangement.SpaceEvenly) {
        // A shrunk bar is one button that calls onExpand. It shows the home tab's label when
        // shrunkToHome is set, otherwise the selected tab's label.
        if (shrunk) Btn(navItems[if (shrunkToHome) 0 else selectedTab], accent, onExpand)
        else NavItems(selectedTab, onNavItem, onSelect, accent, secondary)
      }
    }
  }
}

object FlareSideNavKt {
  fun FlareSideNav(selectedTab: Int, onNavItem: (Any?) -> Unit, modifier: Modifier, visible: Boolean, onSelect: () -> Unit,
      accent: Color, secondary: Color, haze: HazeState, sv: Composer, vararg flags: Int) {
    // The side bar is a 72 dp column that never shrinks.
    sv.call { if (visible) Column(modifier.width(72.dp).hazeEffect(haze)) { NavItems(selectedTab, onNavItem, onSelect, accent, secondary) } }
  }
}

@Composable
private fun NavItems(selected: Int, onNavItem: (Any?) -> Unit, onSelect: () -> Unit, accent: Color, secondary: Color) {
  navItems.forEachIndexed { i, item ->
    Btn(item, if (i == selected) accent else secondary) { if (i == selected) onSelect() else onNavItem(i) }
  }
}
