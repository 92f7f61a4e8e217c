/*
 * Forwards maybeCachedBoxMeasurePolicy unchanged to Compose foundation's BoxKt, so code in package
 * unnamed can call it by this name.
 */
package unnamed;

import androidx.compose.ui.*;
import androidx.compose.ui.layout.MeasurePolicy;

public interface BoxKt {
  static MeasurePolicy maybeCachedBoxMeasurePolicy(Alignment alignment, boolean propagateMinConstraints) {
    return androidx.compose.foundation.layout.BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
  }
}
