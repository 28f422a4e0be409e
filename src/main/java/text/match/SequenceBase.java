/*
 * Empty abstract layer in the text.match hierarchy that adds nothing to SequenceRoot.
 */
package text.match;

abstract class SequenceBase extends SequenceRoot {
}
