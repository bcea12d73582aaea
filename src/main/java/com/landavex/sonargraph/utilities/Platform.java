/*
 * Detects the operating system, processor width and Java version once, from system properties read
 * during class initialization, and answers platform questions from those cached values. The static
 * block derives OS from os.name and os.arch, and JAVA_VERSION from java.specification.version, so
 * each later getter and check is a plain lookup. getUserName and getProductDir build on
 * getOperatingSystem to pick platform-specific sources and folders. LOGGER and the PROPERTY_
 * fields are declared above the static block that reads them, which matters because static
 * initializers run in textual order.
 */
package com.landavex.sonargraph.utilities;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public final class Platform
{
    private Platform()
    {
    }

    /**
     * Each constant carries a display name. The static block below picks the constant from
     * os.arch, and UNKNOWN_OS covers any operating system name it does not recognize.
     */
    public enum OperatingSystem
    {
        WINDOWS_32("Windows X86"),
        WINDOWS_64("Windows X86-64"),
        WINDOWS_ARM_64("Windows ARM64"),
        LINUX_32("Linux X86"),
        LINUX_64("Linux X86-64"),
        LINUX_ARM_64("Linux ARM64"),
        MAC_32("Mac X86"),
        MAC_64("Mac X86-64"),
        MAC_ARM_64("Mac ARM64"),
        UNKNOWN_OS("unknown");

        private final String m_presentationName;

        private OperatingSystem(final String presentationName)
        {
            assert presentationName != null && presentationName.length() > 0 : "Parameter 'presentationName' of method 'OperatingSystem' must not be empty";
            m_presentationName = presentationName;
        }

        public String getPresentationName()
        {
            return m_presentationName;
        }
    }

    public static String getJavaVendor()
    {
        return PROPERTY_JAVA_VENDOR;
    }

    public static String getOperatingSystemName()
    {
        return PROPERTY_OS_NAME;
    }

    public static OperatingSystem getOperatingSystem()
    {
        return OS;
    }

    public static int getJavaVersion()
    {
        return JAVA_VERSION;
    }

    /**
     * -1 marks a version that could not be parsed and is shown as "unknown"; any other value is
     * shown as its number, e.g. "17".
     */
    public static String getJavaVersionAsString()
    {
        return JAVA_VERSION != -1 ? Integer.toString(JAVA_VERSION) : UNKNOWN;
    }

    public static String getPath()
    {
        return PATH;
    }

    /**
     * Asks a JDK login module for the user name, choosing it by Java vendor and operating system
     * and loading it by reflection, so a missing module shows up as a caught exception. After any
     * failure the system property user.name is used, and "Unknown" if that is also unset.
     */
    public static String getUserName()
    {
        String result = null;

        try
        {
            final String vendorLowerCase = PROPERTY_JAVA_VENDOR.toLowerCase();
            // Vendors matching neither prefix skip reflection entirely and fall through to
            // user.name.
            if (vendorLowerCase.startsWith(VENDOR_ORACLE))
            {
                switch (getOperatingSystem())
                {
                    case WINDOWS_32:
                    case WINDOWS_64:
                    case WINDOWS_ARM_64:
                    {
                        final Class<?> windowsSystemClass = Class.forName("com.sun.security.auth.module.NTSystem");
                        result = (String) windowsSystemClass.getMethod("getName").invoke(windowsSystemClass.getDeclaredConstructor().newInstance());
                    }
                        break;

                    case LINUX_32:
                    case LINUX_64:
                    case LINUX_ARM_64:
                    case MAC_32:
                    case MAC_64:
                    case MAC_ARM_64:
                    {
                        final Class<?> unixSystemClass = Class.forName("com.sun.security.auth.module.UnixSystem");
                        result = (String) unixSystemClass.getMethod("getUsername").invoke(unixSystemClass.getDeclaredConstructor().newInstance());
                    }
                        break;
                    case UNKNOWN_OS:
                        break;
                    default:
                        break;
                }
            }
            else if (vendorLowerCase.startsWith(VENDOR_IBM))
            {
                switch (getOperatingSystem())
                {
                    case WINDOWS_32:
                    case WINDOWS_64:
                    case WINDOWS_ARM_64:
                    {
                        final Class<?> windowsSystemClass = Class.forName("com.ibm.security.auth.module.NTSystem");
                        result = (String) windowsSystemClass.getMethod("getName").invoke(windowsSystemClass.getDeclaredConstructor().newInstance());
                    }
                        break;

                    case LINUX_32:
                    case LINUX_64:
                    case LINUX_ARM_64:
                    {
                        final Class<?> linuxSystemClass = Class.forName("com.ibm.security.auth.module.LinuxSystem");
                        result = (String) linuxSystemClass.getMethod("getUsername").invoke(linuxSystemClass.getDeclaredConstructor().newInstance());
                    }
                        break;
                    // The VENDOR_IBM branch has no Mac lookup, so on a Mac result stays null and
                    // the property fallback applies.
                    case MAC_32:
                    case MAC_64:
                    case MAC_ARM_64:
                        break;
                    case UNKNOWN_OS:
                        break;
                    default:
                        break;
                }
            }
        }
        catch (InvocationTargetException ite)
        {
            LOGGER.warn(ite.getCause().getMessage());
        }
        catch (Throwable t)
        {
            LOGGER.warn("Cannot get user name from operating system: ", t);
        }

        // Also reached after any caught failure, since result is still null at that point.
        if (result == null)
        {
            result = System.getProperty("user.name");
        }

        return result != null ? result : "Unknown";
    }

    /**
     * UNKNOWN_OS counts as not 64-bit. The default branch cannot be reached while every constant
     * has a case; when assertions are enabled, the assert flags a newly added constant.
     */
    public static boolean isOperatingSystem64Bit()
    {
        switch (getOperatingSystem())
        {
            case WINDOWS_ARM_64:
            case WINDOWS_64:
            case LINUX_ARM_64:
            case LINUX_64:
            case MAC_64:
            case MAC_ARM_64:
                return true;
            case WINDOWS_32:
            case LINUX_32:
            case MAC_32:
                return false;
            case UNKNOWN_OS:
                return false;
            default:
                assert false : "Unhandled OS: " + getOperatingSystem();
                return false;
        }
    }

    /**
     * Only Linux is reported as case-sensitive; Mac, Windows and UNKNOWN_OS all give false.
     */
    public static boolean isOperatingSystemCaseSensitive()
    {
        switch (getOperatingSystem())
        {
            case LINUX_32:
            case LINUX_64:
            case LINUX_ARM_64:
                return true;
            default:
                return false;
        }
    }

    /**
     * UNKNOWN_OS gives false here, as it does in the isMac, isLinux and isWindows checks.
     */
    public static boolean isOperatingSystemUnixBased()
    {
        switch (getOperatingSystem())
        {
            case LINUX_32:
            case LINUX_64:
            case LINUX_ARM_64:
            case MAC_32:
            case MAC_64:
            case MAC_ARM_64:
                return true;

            default:
                return false;
        }
    }

    public static boolean isMac()
    {
        switch (getOperatingSystem())
        {
            case MAC_32:
            case MAC_64:
            case MAC_ARM_64:
                return true;

            default:
                return false;
        }
    }

    public static boolean isLinux()
    {
        switch (getOperatingSystem())
        {
            case LINUX_32:
            case LINUX_64:
            case LINUX_ARM_64:
                return true;

            default:
                return false;
        }
    }

    public static boolean isWindows()
    {
        switch (getOperatingSystem())
        {
            case WINDOWS_32:
            case WINDOWS_64:
            case WINDOWS_ARM_64:
                return true;

            default:
                return false;
        }
    }

    /**
     * Builds a per-user folder for productName under a vendor directory. On Windows it goes under
     * %APPDATA%, or under the Roaming folder in user.home when APPDATA is unset. On Mac it goes
     * under Library/Application Support, and elsewhere, including UNKNOWN_OS, under a dot-prefixed
     * folder in the home directory. For product "P" and home "/home/u" on Linux, the result is the
     * folder P inside a dot-prefixed vendor folder in /home/u.
     */
    public static File getProductDir(final String productName)
    {
        String appDataDir;

        final String userHome = System.getProperty("user.home");
        if (isWindows())
        {
            final String appDataEnvVar = System.getenv("APPDATA");
            if (appDataEnvVar != null)
            {
                appDataDir = String.format("%s\\examplevendor\\%s", appDataEnvVar, productName);
            }
            else
            {
                LOGGER.error("Environment variable APPDATA is not set");
                appDataDir = String.format("%s\\AppData\\Roaming\\examplevendor\\%s", userHome, productName);
            }
        }
        else if (isMac())
        {
            appDataDir = String.format("%s/Library/Application Support/examplevendor/%s", userHome, productName);
        }
        else
        {
            appDataDir = String.format("%s/.examplevendor/%s", userHome, productName);
        }

        final File userHomeDirectory = new File(appDataDir);
        // The folder is created together with any missing parents. If that fails, the error is
        // only logged and the File is still returned, so the caller may get a path that does not
        // exist.
        if (!userHomeDirectory.exists())
        {
            if (!userHomeDirectory.mkdirs())
            {
                LOGGER.error("Failed to create directory '" + userHomeDirectory.getAbsolutePath() + "'.");
            }
        }

        return userHomeDirectory;
    }

    /**
     * Declared above the static block, so it is already initialized when the block logs.
     */
    private static final ILogger LOGGER = LoggerFactory.getLogger(Platform.class);

    private static final String UNKNOWN = "unknown";
    /**
     * Matched by prefix against the lower-cased java.vendor value.
     */
    private static final String VENDOR_ORACLE = "oracle";
    private static final String VENDOR_IBM = "ibm corporation";

    //If this should throw an exception, we're pretty much dead anyway...
    private static final String PROPERTY_OS_NAME = System.getProperty("os.name", UNKNOWN).trim();
    /**
     * Each property defaults to "unknown" when unset and is trimmed, so the classification below
     * never sees null.
     */
    private static final String PROPERTY_OS_ARCH = System.getProperty("os.arch", UNKNOWN).trim();
    private static final String PROPERTY_OS_VERSION = System.getProperty("os.version", UNKNOWN).trim();
    private static final String PROPERTY_JAVA_VENDOR = System.getProperty("java.vendor", UNKNOWN).trim();
    private static final String PROPERTY_JAVA_VERSION = System.getProperty("java.specification.version", UNKNOWN).trim();
    private static final String PROPERTY_JRE_VERSION = System.getProperty("java.version", UNKNOWN).trim();
    private static final OperatingSystem OS;

    /**
     * Not final because the static block may assign it twice, first -1 and then the parsed number.
     */
    private static int JAVA_VERSION;

    private static final String PATH;

    static
    {
        // Windows is tested first, then Linux, then a name containing both "mac" and "x", e.g.
        // "Mac OS X". Anything else leaves os null, which becomes UNKNOWN_OS.
        OperatingSystem os = null;
        final String osName = PROPERTY_OS_NAME.toLowerCase();
        final String osArch = PROPERTY_OS_ARCH.toLowerCase();

        if (osName.contains("windows"))
        {
            // An arch containing "aarch64" or "arm" is always classed as ARM64. Otherwise "64" in
            // the arch, as in "amd64", means 64-bit, and anything else, as in "x86", means 32-bit.
            if (osArch.contains("aarch64") || osArch.contains("arm"))
            {
                os = OperatingSystem.WINDOWS_ARM_64;
            }
            else
            {
                os = osArch.contains("64") ? OperatingSystem.WINDOWS_64 : OperatingSystem.WINDOWS_32;
            }
        }
        else if (osName.contains("linux"))
        {
            if (osArch.contains("aarch64") || osArch.contains("arm"))
            {
                os = OperatingSystem.LINUX_ARM_64;
            }
            else
            {
                os = osArch.contains("64") ? OperatingSystem.LINUX_64 : OperatingSystem.LINUX_32;
            }
        }
        else if (osName.contains("mac") && osName.contains("x"))
        {

            if (osArch.contains("aarch64") || osArch.contains("arm"))
            {
                os = OperatingSystem.MAC_ARM_64;
            }
            else
            {
                os = osArch.contains("64") ? OperatingSystem.MAC_64 : OperatingSystem.MAC_32;
            }
        }

        if (os == null)
        {
            os = OperatingSystem.UNKNOWN_OS;
            // sun.arch.data.model is read only for this message.
            LOGGER.warn("Unknown operating system: " + PROPERTY_OS_NAME + " [" + System.getProperty("sun.arch.data.model", UNKNOWN) + "]");
        }

        OS = os;

        // Versions in the "1.x" form map to x, e.g. "1.8" to 8. Other values such as "17" are
        // parsed directly, and an unparsable value leaves -1 and logs an error.
        switch (PROPERTY_JAVA_VERSION)
        {
            case "1.5":
                JAVA_VERSION = 5;
                break;
            case "1.6":
                JAVA_VERSION = 6;
                break;
            case "1.7":
                JAVA_VERSION = 7;
                break;
            case "1.8":
                JAVA_VERSION = 8;
                break;
            default:
                JAVA_VERSION = -1;

                try
                {
                    JAVA_VERSION = Integer.parseInt(PROPERTY_JAVA_VERSION);
                }
                catch (final NumberFormatException ex)
                {
                    LOGGER.error("Unable to parse Java version: " + PROPERTY_JAVA_VERSION);
                }
        }

        // Set the path, regardless of case sensitive environments like Linux
        String path = System.getenv("PATH");
        // When PATH is unset, the mixed-case name "Path" is tried; PATH becomes the empty string
        // if both are unset.
        if (path == null)
        {
            path = System.getenv("Path");
        }
        PATH = path != null ? path : "";
    }
}
