/*
 * Declaration written through set(receiver, value), also usable as a two-argument function with
 * its setter member.
 */
package reflect;

import functions.TwoArgFunction;

public interface Setter extends Declaration, TwoArgFunction {

  SetterMember getSetter();

  Object set(Object receiver, Object value);

  interface SetterMember extends CallableMember, TwoArgFunction {
  }
}
