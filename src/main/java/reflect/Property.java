/*
 * Combines Getter and Declaration and adds no members of its own.
 */
package reflect;

public interface Property extends Getter, Declaration {

}
