/*
 * Callable that is also a FunctionBase, adding five boolean modifier flags.
 */
package reflect;

import core.FunctionBase;

public interface CallableMember extends Callable, FunctionBase {

    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    boolean isSuspend();
}
