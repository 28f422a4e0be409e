/*
 * Public abstract layer that adds nothing to TextBase.
 */
package text.match;

public abstract class TextRangeBase extends TextBase {
}
