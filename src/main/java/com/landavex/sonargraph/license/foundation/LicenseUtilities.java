/*
 * Supplies license-checking helpers. It turns X.509-encoded bytes into DSA public keys through a
 * shared KeyFactory, decodes hex text into bytes, and gathers the machine's network hardware
 * addresses. getMacAddresses uses Platform.getOperatingSystem() to pick one platform reader, and
 * that reader fills a map the caller owns. The map is keyed by dash-separated address, with the
 * interface name as the value. The Windows and Mac readers run a system command and parse its
 * output, while the Linux reader reads files under /sys/class/net. Class initialization builds
 * KEY_FACTORY in the static block before getPublic can run.
 */
package com.landavex.sonargraph.license.foundation;

import com.landavex.sonargraph.utilities.ILogger;
import com.landavex.sonargraph.utilities.LoggerFactory;
import com.landavex.sonargraph.utilities.Platform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LicenseUtilities
{
    private LicenseUtilities()
    {
    }

    /**
     * Wraps the bytes in an X509EncodedKeySpec and hands them to the shared DSA KeyFactory; bytes
     * that are not an encoded DSA public key make generatePublic throw InvalidKeySpecException.
     */
    public static PublicKey getPublic(byte[] encodedKey) throws InvalidKeySpecException
    {
        return KEY_FACTORY.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    /**
     * Decodes hex text two characters at a time, high digit first, and accepts either letter case.
     * An empty string gives an empty array; an odd length or any non-hex character throws
     * IllegalArgumentException with no message.
     */
    public static byte[] convert(String hex)
    {
        assert hex != null : "Parameter 'hex' of method 'convert' must not be null";
        var baos = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2)
        {
            char c1 = hex.charAt(i);
            // An odd length is caught when the last pair is short, e.g. "abc" fails at i = 2
            // because index 3 does not exist.
            if (i + 1 >= hex.length())
            {
                throw new IllegalArgumentException();
            }
            char c2 = hex.charAt(i + 1);
            // b accumulates in byte arithmetic and may wrap negative: for "a3", (byte) 160 is -96,
            // plus 3 is -93, and write() stores its low eight bits, 0xA3.
            byte b = 0;
            if (c1 >= '0' && c1 <= '9')
            {
                b += ((byte) ((c1 - '0') * 16));
            }
            else if (c1 >= 'a' && c1 <= 'f')
            {
                b += ((byte) (((c1 - 'a') + 10) * 16));
            }
            else if (c1 >= 'A' && c1 <= 'F')
            {
                b += ((byte) (((c1 - 'A') + 10) * 16));
            }
            else
            {
                throw new IllegalArgumentException();
            }
            if (c2 >= '0' && c2 <= '9')
            {
                b += ((byte) (c2 - '0'));
            }
            else if (c2 >= 'a' && c2 <= 'f')
            {
                b += ((byte) ((c2 - 'a') + 10));
            }
            else if (c2 >= 'A' && c2 <= 'F')
            {
                b += ((byte) ((c2 - 'A') + 10));
            }
            else
            {
                throw new IllegalArgumentException();
            }
            baos.write(b);
        }
        return baos.toByteArray();
    }

    /**
     * @return map of MAC address to network card name. Will never return an empty map, because if
     *         real addresses could not be determined a default address is entered into the map
     *         ("01-23-45-67-89-AB -> default").
     */
    public static Map<String, String> getMacAddresses()
    {
        final Map<String, String> macAddresses = new HashMap<>();

        // Only one platform reader runs; UNKNOWN_OS and any other value add nothing, which leaves
        // the map to the fallback below.
        var operatingSystem = Platform.getOperatingSystem();
        switch (operatingSystem)
        {
            case LINUX_32:
            case LINUX_64:
            case LINUX_ARM_64:
                getMacAddressesLinux(macAddresses);
                break;

            case MAC_32:
            case MAC_64:
            case MAC_ARM_64:
                getMacAddressesMac(macAddresses);
                break;

            case WINDOWS_32:
            case WINDOWS_64:
            case WINDOWS_ARM_64:
                getMacAddressesWindows(macAddresses);
                break;
            case UNKNOWN_OS:
                break;
            default:
                break;
        }

        // Fall back to a default address if no mac address could be determined.
        if (macAddresses.isEmpty())
        {
            // The fallback entry's name is "default", which is how it differs from an entry for a
            // real interface.
            macAddresses.put("01-23-45-67-89-AB", "default");
        }

        return macAddresses;
    }

    @SuppressWarnings("restriction")
    static void getMacAddressesWindows(Map<String, String> macAddresses)
    {
        {
            // The parsing below expects each output line to hold comma-separated fields wrapped in
            // quotes, with the address first and the adapter name second.
            var pb = new ProcessBuilder("getmac", "/fo", "csv", "/nh");
            try
            {
                Process p = pb.start();
                try (InputStream input = p.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(input)))
                {

                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        if (!line.isEmpty())
                        {
                            String[] items = line.split(",");
                            // substring(1, length - 1) strips the surrounding quote characters
                            // from each field.
                            String addr = items[0].substring(1, items[0].length() - 1).trim();
                            String name = items[1].substring(1, items[1].length() - 1);
                            // 17 characters is six two-digit groups plus five separators, so lines
                            // whose first field is not a full address are skipped.
                            if (addr.length() == 17)
                            {
                                // When an address appears twice, the first name seen is kept.
                                if (!macAddresses.containsKey(addr))
                                {
                                    macAddresses.put(addr, name);
                                }
                            }
                        }
                    }
                    // The output is read to its end before waiting, and the wait is capped at
                    // TIMEOUT_FOR_MAC_ADDRESS_PROCESS milliseconds; the method returns whether or
                    // not the process has exited by then.
                    p.waitFor(TIMEOUT_FOR_MAC_ADDRESS_PROCESS, TimeUnit.MILLISECONDS);
                }
            }
            catch (InterruptedException e)
            {
                LOGGER.error("Cannot determine extra mac addresses. Please check if the current user '" + System.getProperty("user.name")
                        + "' has sufficient rights to execute command without specifying a password: getmac.exe /fo csv /nh", e);
                // Re-asserting the interrupt flag lets callers further up the stack still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            catch (Exception e)
            {
                // Any other failure, such as the command not starting, is logged and ends the
                // scan, keeping whatever entries were already added.
                LOGGER.error("Cannot determine extra mac addresses", e);
            }
        }
    }

    static void getMacAddressesMac(Map<String, String> macAddresses)
    {
        assert macAddresses != null : "Parameter 'macAddresses' of method 'getMacAddressesMac' must not be null";
        // The output is scanned for a "Device:" line followed directly by an "Ethernet Address:"
        // line.
        var pb = new ProcessBuilder("networksetup", "-listallhardwareports");
        try
        {
            Process p = pb.start();
            try (InputStream input = p.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(input)))
            {

                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("Device:"))
                    {
                        // substring(8) skips "Device: " including its space, e.g. "Device: en0"
                        // gives "en0".
                        String name = line.substring(8);
                        line = reader.readLine();
                        if (line != null && line.startsWith("Ethernet Address:"))
                        {
                            // substring(18) skips "Ethernet Address: ". Colons become dashes so
                            // keys match the Windows format, and a later duplicate address
                            // replaces the earlier name.
                            String addr = line.substring(18).trim();
                            if (addr.length() == 17)
                            {
                                macAddresses.put(addr.replace(':', '-'), name);
                            }
                        }
                    }
                }
                p.waitFor(TIMEOUT_FOR_MAC_ADDRESS_PROCESS, TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException e)
        {
            LOGGER.error("Cannot determine extra mac addresses. Check if the current user '" + System.getProperty("user.name")
                    + "' has sufficient rights to execute the following command without specifying a password: networksetup -listallhardwareports", e);
        }
        catch (Throwable e)
        {
            // Catching Throwable means any failure, including one from starting the process, is
            // only logged; entries added so far stay in the map.
            LOGGER.error("Cannot determine extra mac addresses", e);
        }
    }

    static void getMacAddressesLinux(Map<String, String> macAddresses)
    {
        assert macAddresses != null : "Parameter 'macAddresses' of method 'getMacAddressesLinux' must not be null";

        // Each entry in /sys/class/net is treated as an interface; listFiles returns null when the
        // directory is missing or unreadable, and then nothing is added.
        File dir = new File("/sys/class/net");
        File[] files = dir.listFiles();

        if (files != null)
        {
            Arrays.stream(files).forEach(f -> addAddressLinux(macAddresses, f));
        }
    }

    /**
     * Reads the first line of the interface's address file, trims it and turns colons into dashes,
     * e.g. "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff". Unlike the other readers, this one has
     * no length check and keeps letter case as read.
     */
    private static void addAddressLinux(Map<String, String> macAddresses, File file)
    {
        assert macAddresses != null : "Parameter 'macAddresses' of method 'addAddressLinux' must not be null";
        assert file != null : "Parameter 'file' of method 'addAddressLinux' must not be null";

        String name = file.getName();
        var addressFile = new File(file, "address");
        try (BufferedReader reader = new BufferedReader(new FileReader(addressFile)))
        {
            String nextLine = reader.readLine();
            if (nextLine != null)
            {
                String address = nextLine.trim().replace(':', '-');
                // An address made only of zero groups is not added to the map.
                if (!address.equals("00-00-00-00-00-00"))
                {
                    macAddresses.put(address, name);
                }
            }
            else
            {
                LOGGER.error("Nothing read from interface " + name);
            }
        }
        catch (IOException e)
        {
            // A failure for one interface is logged, and the forEach moves on to the next one.
            LOGGER.error("Cannot determine mac address of interface " + name, e);
        }
    }

    /**
     * Upper bound, in milliseconds, on waiting for getmac or networksetup after their output has
     * been read.
     */
    private final static int TIMEOUT_FOR_MAC_ADDRESS_PROCESS = 5000;
    static final ILogger LOGGER = LoggerFactory.getLogger(LicenseUtilities.class);

    private final static KeyPairGenerator KEY_PAIR_GENERATOR;
    private final static KeyFactory KEY_FACTORY;

    /**
     * Runs once when the class loads. A NoSuchAlgorithmException becomes a RuntimeException
     * carrying only the message, so initialization of the class fails.
     */
    static
    {
        try
        {
            KEY_PAIR_GENERATOR = KeyPairGenerator.getInstance("DSA");
            final var sr = new SecureRandom();
            // The generator is set to 1024-bit DSA keys and given its own SecureRandom, seeded
            // from eight bytes produced by generateSeed.
            KEY_PAIR_GENERATOR.initialize(1024, new SecureRandom(sr.generateSeed(8)));
            KEY_FACTORY = KeyFactory.getInstance("DSA");
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
}
