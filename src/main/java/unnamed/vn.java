package unnamed;

import androidx.compose.foundation.layout.*;

public interface vn {
  BoxScope a = BoxScopeInstance.INSTANCE;
}
