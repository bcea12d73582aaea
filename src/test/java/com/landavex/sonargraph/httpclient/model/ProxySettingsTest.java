/*
 * Checks three things about ProxySettings.create: it trims every value, toString masks the
 * password while getPassword still returns it, and a port text that does not parse, such as "80a",
 * keeps the default port.
 */
package com.landavex.sonargraph.httpclient.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProxySettingsTest
{
    @Test
    void createTrimsValuesAndMasksPassword()
    {
        final ProxySettings settings = ProxySettings.create(" proxy ", " 8080 ", " user ", " secret ");
        assertEquals("secret", settings.getPassword());
        assertEquals("'proxy' [8080] ('user','****')", settings.toString());
    }

    @Test
    void createKeepsDefaultPortForUnparsablePort()
    {
        assertEquals(ProxySettings.DEFAULT_HTTP_PROXY_PORT, ProxySettings.create("proxy", "80a", null, null).getPort());
    }
}
