package com.landavex.sonargraph.license.model;

public final class ProductDescriptor
{
    private final String m_product;
    private final String m_version;
    private final String m_buildDate;
    private final String m_licensor;
    private final String m_copyright;
    private final int m_timeoutMultiplier;

    public ProductDescriptor(final String product, final String version, final String buildDate, final String licensor, final String copyright)
    {
        m_product = product;
        m_version = version;
        m_buildDate = buildDate;
        m_licensor = licensor;
        m_copyright = copyright;
        // The only constructor fixes the timeout multiplier at 1, so getTimeoutMultiplier always
        // returns 1.
        m_timeoutMultiplier = 1;
    }

    public String getLicensor()
    {
        return m_licensor;
    }

    public String getProduct()
    {
        return m_product;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getBuildDate()
    {
        return m_buildDate;
    }

    public String getCopyright()
    {
        return m_copyright;
    }

    public int getTimeoutMultiplier()
    {
        return m_timeoutMultiplier;
    }
}
