/*
 * Character helpers built on CharBase: the value of a decimal digit, a char comparison that can
 * ignore case, and a test for the surrogate range.
 */
package text.match;

abstract class CharUtils extends CharBase {
   /**
    * Returns the digit that CharBase.digitOf gives in radix 10, and throws
    * IllegalArgumentException naming the char when that result is negative.
    */
   public static int digitValue(char ch) {
      int digit = CharBase.digitOf(ch, 10);
      if(digit < 0) {
         StringBuilder message = new StringBuilder();
         message.append("Char ");
         message.append(ch);
         message.append(" is not a decimal digit");
         throw new IllegalArgumentException(message.toString());
      } else {
         return digit;
      }
   }

   public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
      boolean equal;
      if(first == second) {
         equal = true;
      } else {
         // Compares the upper cases first, then the lower cases of those upper cases, which
         // catches letters whose upper forms differ but whose lower forms match.
         if(ignoreCase) {
            char upperFirst = Character.toUpperCase(first);
            char upperSecond = Character.toUpperCase(second);
            if(upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)) {
               return true;
            }
         }

         equal = false;
      }

      return equal;
   }

   // true for chars in the surrogate range U+D800..U+DFFF
   public static boolean isSurrogate(char ch) {
      return '\ud800' <= ch && ch < '\ue000';
   }
}
