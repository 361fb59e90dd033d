// Stand-in for the host: small string helpers.
package org.dorvitor.layer0.util;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Utils {
    public static String arrayToString(Object[] aArray, int aMaxLength) {
        String result = Arrays.toString(aArray);
        return result.length() > aMaxLength ? result.substring(0, aMaxLength) + "..." : result;
    }

    public static String shortClassName(Class aClass) {
        return shortClassName(aClass.getName());
    }

    public static String shortClassName(String aClassName) {
        return aClassName.substring(aClassName.lastIndexOf('.') + 1);
    }

    public static String[] splitString(String aString, String aDelimiter) {
        return aString.split(Pattern.quote(aDelimiter));
    }
}
