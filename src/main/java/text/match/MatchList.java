/*
 * Collection of matched groups, with access to a group by its index.
 */
package text.match;

import java.util.Collection;

import markers.CollectionMarker;

public interface MatchList extends Collection, CollectionMarker {
   MatchedGroup get(int index);
}
