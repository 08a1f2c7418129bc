/*
 * Orders strings by splitting both into alternating runs of digits and non-digits and comparing
 * them run by run, so "a2" sorts before "a10". The first unequal pair of runs decides; if one
 * string runs out first, length decides.
 */
package de.fenvilin.smartmap.utils;

import java.math.BigInteger;
import java.util.Comparator;

public class NaturalSortOrderComperator implements Comparator<String> {

    /**
     * Compares two strings in natural order: digit sections are compared by
     * their numeric value, so leading zeros or whitespaces don't matter.
     */
    @Override
    public int compare(String firstString, String secondString) {
        // A null on either side makes the pair compare equal.
        if (( secondString == null ) || ( firstString == null )) {
            return 0;
        }

        // Input strings
        int lengthFirstStr = firstString.length();
        int lengthSecondStr = secondString.length();

        int index1 = 0;
        int index2 = 0;

        while ( (index1 < lengthFirstStr) && (index2 < lengthSecondStr) ) {
            char ch1 = firstString.charAt(index1);
            char ch2 = secondString.charAt(index2);

            // Buffers are sized to the whole string so a single run can never overflow them; fresh
            // ones are made for each pair of runs.
            char[] space1 = new char[lengthFirstStr];
            char[] space2 = new char[lengthSecondStr];

            int loc1 = 0;
            int loc2 = 0;

            // Collects one run: characters are taken while their digit-ness matches the run's
            // first character; the character that breaks the run stays unconsumed and starts the
            // next outer pass.
            do {
                space1[loc1++] = ch1;
                index1++;

                if ( index1 < lengthFirstStr ) {
                    ch1 = firstString.charAt(index1);
                } else {
                    break;
                }
            } while ( Character.isDigit(ch1) == Character.isDigit(space1[0]) );

            do {
                space2[loc2++] = ch2;
                index2++;

                if ( index2 < lengthSecondStr ) {
                    ch2 = secondString.charAt(index2);
                } else {
                    break;
                }
            } while ( Character.isDigit( ch2) == Character.isDigit( space2[0]) );

            // Only the characters that the run holds take part.
            String str1 = new String(space1, 0, loc1);
            String str2 = new String(space2, 0, loc2);

            int result;

            if ( Character.isDigit(space1[0]) && Character.isDigit(space2[0]) ) {
                // BigInteger keeps long digit runs from overflowing; for "a2" against "a10" the
                // second runs give 2 against 10, a negative result.
                BigInteger firstNumberToCompare = new BigInteger(str1.trim());
                BigInteger secondNumberToCompare = new BigInteger(str2.trim());
                result = firstNumberToCompare.compareTo( secondNumberToCompare );
            } else {
                // A letter run, or a digit run against a letter run, is compared in plain String
                // order.
                result = str1.compareTo( str2 );
            }

            if ( result != 0 ) {
                return result;
            }
        }
        // Reached when one string ran out with all runs equal; "a01" against "a1" has equal runs,
        // so 3 - 2 puts "a01" after.
        return lengthFirstStr - lengthSecondStr;
    }

    private String removePadding(String string) {
        String result = "";
        //remove leading and trailing whitespaces
        try {
            result+= Integer.parseInt(string.trim());
        }
        catch (Exception e) {
            result = string;
        }
        return result;
    }
}
