/*
 * Declaration read through get(receiver), also usable as a one-argument function with its getter
 * member.
 */
package reflect;

import functions.OneArgFunction;

public interface Getter extends Declaration, OneArgFunction {

  GetterMember getGetter();

  Object get(Object receiver);

  interface GetterMember extends CallableMember, OneArgFunction {
  }
}
