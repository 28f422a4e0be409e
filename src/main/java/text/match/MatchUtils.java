/*
 * Static regex helpers that find the next match from an offset and turn a match's start and end,
 * or a group's, into a TextRange via Ranges.until.
 */
package text.match;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import ranges.Ranges;
import ranges.TextRange;

public abstract class MatchUtils {
   public static final MatchData findMatch(Matcher matcher, int from, CharSequence input) {
      return findFrom(matcher, from, input);
   }

   public static final TextRange rangeOf(MatchResult result) {
      return fullRange(result);
   }

   public static final TextRange groupRange(MatchResult result, int group) {
      return rangeOfGroup(result, group);
   }

   /**
    * Returns null when nothing matches. find(from) resets the matcher first and throws
    * IndexOutOfBoundsException when from lies outside the input.
    */
   private static final MatchData findFrom(Matcher matcher, int from, CharSequence input) {
      return !matcher.find(from)?null:new MatcherResult(matcher, input);
   }

   private static final TextRange fullRange(MatchResult result) {
      return Ranges.until(result.start(), result.end());
   }

   /**
    * The group index must exist; for a group that took no part in the match, start and end are -1
    * and go to Ranges.until as they are.
    */
   private static final TextRange rangeOfGroup(MatchResult result, int group) {
      return Ranges.until(result.start(group), result.end(group));
   }
}
