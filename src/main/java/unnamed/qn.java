package unnamed;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.ui.*;
import androidx.compose.ui.layout.MeasurePolicy;

public interface qn {
  static MeasurePolicy d(Alignment alignment, boolean propagateMinConstraints) {
    return BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
  }
}
