package com.landavex.sonargraph.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads "key=value" lines into a map that keeps the order of the lines, which signature checks
 * rely on. Each line splits at its first "=", values are kept as they are, and empty lines and
 * lines without "=" are skipped.
 */
public final class PropertiesParser
{
    private static final char SEPARATOR = '=';

    private PropertiesParser()
    {
    }

    /**
     * Reads the whole stream as UTF-8. The stream is not closed.
     */
    public static Map<String, String> parse(final InputStream inputStream) throws IOException
    {
        assert inputStream != null : "Parameter 'inputStream' of method 'parse' must not be null";
        return parse(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
    }

    public static Map<String, String> parse(final String content)
    {
        final Map<String, String> result = new LinkedHashMap<>();
        for (final String line : StringUtility.multiLineStringToList(content))
        {
            final int index = line.indexOf(SEPARATOR);
            if (index >= 0)
            {
                result.put(line.substring(0, index), line.substring(index + 1));
            }
        }
        return result;
    }
}
