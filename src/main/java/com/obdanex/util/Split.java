package com.obdanex.util;

import java.util.ArrayList;
import java.util.List;

public class Split {

    /**
     * Splits a string on every occurrence of a literal separator, skipping empty parts.
     * @param str
     * @param splitOn
     * @return the parts, or the whole string if the separator does not occur
     */
    public static String[] split(String str, String splitOn)
    {
        String[] result = null;
        int end = str.indexOf(splitOn);

        if(end > -1 )
        {
            List<String> values = new ArrayList<String>();
            int start = 0;
            int splitOnLen = splitOn.length();

            do {
                // Empty parts are skipped, so split(",a,,b", ",") gives ["a", "b"].
                if(end > start)
                    values.add(str.substring(start,end));
                start = end + splitOnLen;
                end = str.indexOf(splitOn, start);
            }while(end > -1);

            // The remainder after the last separator is added only if it is not empty, so "a,"
            // gives ["a"].
            if(start != str.length())
                values.add(str.substring(start, str.length()));

            result = values.toArray(new String[values.size()]);
        }
        else
        {
            // With no separator, the whole string is returned, even when it is empty.
            result = new String[] {
                    str
            };
        }
        return result;
    }
}
