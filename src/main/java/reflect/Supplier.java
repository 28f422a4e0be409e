/*
 * Declaration read with no receiver through get, usable as a no-argument function.
 */
package reflect;

import functions.NoArgFunction;

public interface Supplier extends Declaration, NoArgFunction {
    Object get();
}
