/*
 * Annotated description of a type: its classifier, its type arguments and whether it admits null.
 */
package reflect;

import java.util.List;

public interface TypeInfo extends Annotated {
    boolean isNullable();

    Classifier getClassifier();

    List getArguments();
}
