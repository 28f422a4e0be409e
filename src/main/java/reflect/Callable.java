/*
 * Reflected callable that can be invoked positionally through call or by a map through callBy, and
 * that exposes its signature and modifiers.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    TypeInfo getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
