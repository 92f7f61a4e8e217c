/*
 * Copies the factory and setter functions from the library's ComposeUiNode.Companion into
 * interface constants, each read once when the interface is initialised.
 */
package unnamed;

import static androidx.compose.ui.node.ComposeUiNode.Companion;
import kotlin.Unit;
import kotlin.jvm.functions.*;

/** A layout node's constructor and setters, internal to the library. */
public interface ComposeUiNode {
  Function0<?> Constructor = Companion.getConstructor();
  /**
   * The raw casts widen the parameters to Object, so the compiler no longer checks what node or
   * value a caller passes.
   */
  Function2<Object, Object, Unit> SetModifier = (Function2) Companion.getSetModifier();
  Function2<Object, Object, Unit> SetResolvedCompositionLocals = (Function2) Companion.getSetResolvedCompositionLocals();
  Function2<Object, Object, Unit> SetMeasurePolicy = (Function2) Companion.getSetMeasurePolicy();
  Function2<Object, Object, Unit> SetCompositeKeyHash = (Function2) Companion.getSetCompositeKeyHash();
  Function1<Object, Unit> ApplyOnDeactivatedNodeAssertion = (Function1) Companion.getApplyOnDeactivatedNodeAssertion();
}
