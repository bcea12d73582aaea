/*
 * Splits multi-line text into a list of its non-empty lines.
 */
package com.landavex.sonargraph.utilities;

import java.util.ArrayList;
import java.util.List;

public final class StringUtility
{
    private StringUtility()
    {
    }

    /**
     * Splits on any run of CR and LF characters, so "a\r\n\r\nb" gives [a, b]. The empty first
     * piece left by a leading line break is dropped, and null gives an empty list.
     */
    public static List<String> multiLineStringToList(final String multiLineString)
    {
        final var result = new ArrayList<String>();
        if (multiLineString != null)
        {
            String[] lines = multiLineString.split("[\n\r]+");
            for (String line : lines)
            {
                if (!line.isEmpty())
                {
                    result.add(line);
                }
            }
        }
        return result;
    }
}
