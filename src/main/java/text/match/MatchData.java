/*
 * One regex match seen as a list, the text range it covers and its groups as a MatchList.
 */
package text.match;

import java.util.List;

import ranges.TextRange;

public interface MatchData {
   List getList();

   TextRange getRange();

   MatchList getGroups();
}
