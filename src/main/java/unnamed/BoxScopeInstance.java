/*
 * Re-exposes foundation's BoxScopeInstance singleton as a constant of package unnamed.
 */
package unnamed;

import androidx.compose.foundation.layout.*;

public interface BoxScopeInstance {
  BoxScope INSTANCE = androidx.compose.foundation.layout.BoxScopeInstance.INSTANCE;
}
