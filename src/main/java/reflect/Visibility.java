/*
 * Four visibility levels; the private all list is built once from values().
 */
package reflect;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntryList all = EnumEntryLists.of(values());
}
