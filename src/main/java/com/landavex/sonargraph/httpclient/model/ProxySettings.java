/*
 * Mutable value object for proxy configuration: host, port, user name, password and an auto-detect
 * flag. reset, copy, equals and hashCode all cover the same five fields, and the hasHost,
 * hasCredentials and isAutoDetect queries are what a client uses to decide between an explicit
 * proxy, auto-detection and authentication.
 */
package com.landavex.sonargraph.httpclient.model;

import com.landavex.sonargraph.utilities.ILogger;
import com.landavex.sonargraph.utilities.LoggerFactory;

public final class ProxySettings
{
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final int DEFAULT_HTTP_PROXY_PORT = 80;

    private static final ILogger LOGGER = LoggerFactory.getLogger(ProxySettings.class);

    /**
     * These initial values form the reset state: no host, port 80, no credentials, auto-detect on.
     */
    private String m_host = "";
    private int m_port = DEFAULT_HTTP_PROXY_PORT;
    private String m_userName = "";
    private String m_password = "";
    private boolean m_autoDetect = true;

    /**
     * Goes through the setters, so their assertions apply to the copied values.
     */
    public ProxySettings copy()
    {
        final ProxySettings copy = new ProxySettings();
        copy.setHost(m_host);
        copy.setPort(m_port);
        copy.setUserName(m_userName);
        copy.setPassword(m_password);
        copy.setAutoDetect(m_autoDetect);
        return copy;
    }

    public void reset()
    {
        m_host = "";
        m_port = DEFAULT_HTTP_PROXY_PORT;
        m_userName = "";
        m_password = "";
        m_autoDetect = true;
    }

    /**
     * True only when every field still equals the value that reset assigns.
     */
    public boolean inResetState()
    {
        return (m_host.isEmpty() && m_port == DEFAULT_HTTP_PROXY_PORT && m_userName.isEmpty()
                && m_password.isEmpty()) && m_autoDetect;
    }

    public void setPort(int port)
    {
        m_port = port;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setHost(String host)
    {
        // The assertion only runs with assertions enabled; otherwise null is stored.
        assert host != null : "Parameter 'host' of method 'setHost' must not be null";

        m_host = host;
    }

    public String getHost()
    {
        return m_host;
    }

    public void setUserName(String user)
    {
        assert user != null : "Parameter 'userName' of method 'setUserName' must not be null";

        m_userName = user;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public void setPassword(String password)
    {
        assert password != null : "Parameter 'password' of method 'setPassword' must not be null";

        m_password = password;
    }

    public String getPassword()
    {
        return m_password;
    }

    public boolean hasHost()
    {
        return !m_host.isEmpty();
    }

    public boolean isAutoDetect()
    {
        return m_autoDetect;
    }

    public void setAutoDetect(boolean autoDetect)
    {
        m_autoDetect = autoDetect;
    }

    /**
     * Only the user name counts; the password may stay empty.
     */
    public boolean hasCredentials()
    {
        return !m_userName.isEmpty();
    }

    /**
     * Same result as hasHost, with an added guard against a null host.
     */
    public boolean isValid()
    {
        return m_host != null && !m_host.isEmpty();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals so equal settings hash equally; a null string field
        // throws NullPointerException.
        result = prime * result + m_host.hashCode();
        result = prime * result + m_password.hashCode();
        result = prime * result + Integer.hashCode(m_port);
        result = prime * result + m_userName.hashCode();
        result = prime * result + Boolean.hashCode(m_autoDetect);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        final ProxySettings other = (ProxySettings) obj;
        return (m_host.equals(other.m_host) && (m_port == other.m_port) && m_userName.equals(other.m_userName)
                && m_password.equals(other.m_password)) && m_autoDetect == other.m_autoDetect;
    }

    @Override
    public String toString()
    {
        // Example: host "proxy", port 8080, user "bob", password "x" gives "'proxy' [8080]
        // ('bob','****')"; the password itself is never printed.
        if (!hasHost() && m_autoDetect)
        {
            return "Auto-detect";
        }
        return "'" + m_host + "' [" + m_port + "]" + (hasCredentials() ? " ('" + m_userName + (m_password.isEmpty() ? "'" : "','****'") + ")" : "");
    }

    /**
     * Auto-detect is always switched off, so all-blank input yields no host with auto-detect off
     * rather than the reset state; null or blank values leave defaults and others are trimmed.
     */
    public static ProxySettings create(String host, String port, String user, String password)
    {
        final ProxySettings proxySettings = new ProxySettings();
        proxySettings.setAutoDetect(false);
        if (host != null && !host.trim().isEmpty())
        {
            proxySettings.setHost(host.trim());
        }

        if (user != null && !user.trim().isEmpty())
        {
            proxySettings.setUserName(user.trim());
        }

        if (password != null && !password.trim().isEmpty())
        {
            proxySettings.setPassword(password.trim());
        }

        // A non-numeric port such as "80a" is logged and port 80 kept; numbers are not
        // range-checked, so "-1" is accepted.
        try
        {
            if (port != null && !port.trim().isEmpty())
            {
                final int portAsInt = Integer.parseInt(port.trim());
                proxySettings.setPort(portAsInt);
            }
        }
        catch (final NumberFormatException ex)
        {
            LOGGER.warn("Ignoring invalid port: " + port);
        }

        return proxySettings;
    }
}
