package unnamed;

import static androidx.compose.ui.node.ComposeUiNode.Companion;
import kotlin.jvm.functions.*;

/** A layout node's constructor and setters, internal to the library. */
public interface jz {
  Function0<?> b = Companion.getConstructor();
  Function2<?, ?, ?> c = Companion.getSetModifier();
  Function2<?, ?, ?> d = Companion.getSetResolvedCompositionLocals();
  Function2<?, ?, ?> e = Companion.getSetMeasurePolicy();
  Function2<?, ?, ?> f = Companion.getSetCompositeKeyHash();
  Function1<?, ?> g = Companion.getApplyOnDeactivatedNodeAssertion();
}
