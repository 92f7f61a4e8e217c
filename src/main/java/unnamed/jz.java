package unnamed;

import static androidx.compose.ui.node.ComposeUiNode.Companion;
import kotlin.Unit;
import kotlin.jvm.functions.*;

/** A layout node's constructor and setters, internal to the library. */
public interface jz {
  Function0<?> b = Companion.getConstructor();
  Function2<Object, Object, Unit> c = (Function2) Companion.getSetModifier();
  Function2<Object, Object, Unit> d = (Function2) Companion.getSetResolvedCompositionLocals();
  Function2<Object, Object, Unit> e = (Function2) Companion.getSetMeasurePolicy();
  Function2<Object, Object, Unit> f = (Function2) Companion.getSetCompositeKeyHash();
  Function1<Object, Unit> g = (Function1) Companion.getApplyOnDeactivatedNodeAssertion();
}
