/*
 * Empty abstract layer in the text.match hierarchy that adds nothing to StringsBase.
 */
package text.match;

abstract class CharSequenceBase extends StringsBase {
}
