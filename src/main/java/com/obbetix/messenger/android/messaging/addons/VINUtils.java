/*
 * Finds VIN-shaped tokens in free text. extractVins splits the text into word runs and keeps each
 * run that isValidVin accepts. Results come back in order of appearance, with duplicates and the
 * original letter case kept. The check is on shape only: exactly 17 characters, letters and digits
 * only, with at least one of each.
 */
package com.obbetix.messenger.android.messaging.addons;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class VINUtils {

    private Dictionary<String, Integer> alphaTable;
    private Dictionary<Integer, Integer> positionWeightTable;

    public VINUtils() {

        alphaTable = new Hashtable<String, Integer>();
        alphaTable.put("A", 1);
        alphaTable.put("B", 2);
        alphaTable.put("C", 3);
        alphaTable.put("D", 4);
        alphaTable.put("E", 5);
        alphaTable.put("F", 6);
        alphaTable.put("G", 7);
        alphaTable.put("H", 8);
        alphaTable.put("J", 1);
        alphaTable.put("K", 2);
        alphaTable.put("L", 3);
        alphaTable.put("M", 4);
        alphaTable.put("N", 5);
        alphaTable.put("P", 7);
        alphaTable.put("R", 9);
        alphaTable.put("S", 2);
        alphaTable.put("T", 3);
        alphaTable.put("U", 4);
        alphaTable.put("V", 5);
        alphaTable.put("W", 6);
        alphaTable.put("X", 7);
        alphaTable.put("Y", 8);
        alphaTable.put("Z", 9);

        positionWeightTable = new Hashtable<Integer, Integer>();
        positionWeightTable.put(1, 8);
        positionWeightTable.put(2, 7);
        positionWeightTable.put(3, 6);
        positionWeightTable.put(4, 5);
        positionWeightTable.put(5, 4);
        positionWeightTable.put(6, 3);
        positionWeightTable.put(7, 2);
        positionWeightTable.put(8, 10);
        positionWeightTable.put(9, 0);
        positionWeightTable.put(10, 9);
        positionWeightTable.put(11, 8);
        positionWeightTable.put(12, 7);
        positionWeightTable.put(13, 6);
        positionWeightTable.put(14, 5);
        positionWeightTable.put(15, 4);
        positionWeightTable.put(16, 3);
        positionWeightTable.put(17, 2);

    }

    public String[] extractVins(String originalString) {
        List<String> vins = new ArrayList<String>();

        // \\W+ splits on runs of anything other than letters, digits and underscore, so "VIN:
        // ABCDEFGH123456789, thanks" gives "VIN", "ABCDEFGH123456789" and "thanks"; a leading
        // separator yields an empty first token, which fails the length check.
        String[] components = originalString.split("\\W+");

        for (String component : components) {
            if (isValidVin(component)) {
                vins.add(component);
            }
        }
        return vins.toArray(new String[vins.size()]);
    }

    public boolean isValidVin(String candidate) {

        if (candidate == null || candidate.length() != 17)
            return false;
        // Only the local copy is uppercased, so lowercase input passes the pattern while
        // extractVins still returns the text as typed.
        candidate = candidate.toUpperCase();

        // The two lookaheads demand at least one letter and one digit, so "12345678901234567" is
        // rejected; the character class allows no punctuation or underscore.
        String vinRegEx = "^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$";
        if (candidate.matches(vinRegEx)) {
            return true;
        }

        return false;
    }
}
