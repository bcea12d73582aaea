/*
 * Checks PropertiesParser on one input. Keys come back in line order, a value keeps every "="
 * after the first and its trailing space, the empty line is skipped, and the carriage return
 * before the line break is not part of the value.
 */
package com.landavex.sonargraph.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesParserTest
{
    @Test
    void keepsOrderSplitsAtFirstEqualsAndSkipsEmptyLines() throws Exception
    {
        final String content = "Version=1.0\nProduct=A\n\nSignature=ab=cd \r\n";
        final Map<String, String> parsed = PropertiesParser.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));

        assertEquals(List.of("Version", "Product", "Signature"), List.copyOf(parsed.keySet()));
        assertEquals("ab=cd ", parsed.get("Signature"));
    }
}
