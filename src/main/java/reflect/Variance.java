/*
 * Three type-argument variance kinds; the private all list is built once from values().
 */
package reflect;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum Variance {
    INVARIANT,
    IN,
    OUT;

    private static final EnumEntryList all = EnumEntryLists.of(values());
}
