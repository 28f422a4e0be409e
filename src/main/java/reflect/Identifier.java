/*
 * Named, annotated classifier with a simple and a fully qualified name, plus an identity check
 * through isSameAs.
 */
package reflect;

public interface Identifier extends Named, Annotated, Classifier {

  boolean isSameAs(Object other);

  String getName();

  String getFqName();

  @Override
  int hashCode();
}
