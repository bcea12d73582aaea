/*
 * Verifies DSA-signed license property maps, activates licenses kept in a per-product license
 * file, and checks ticket expiry and clock tampering. The constructor reads a signed product
 * descriptor from the classpath through readProductDescriptor, which uses the same validate step
 * as licenses. activateLicenseWithActivationCode reuses the license file when its activation code
 * matches and its ticket has not expired; otherwise it asks a LicenseTicketRequester for new
 * properties, validates them, writes them to disk and keeps them in m_currentLicense, which
 * checkLicenseValidity reads later. A requester is kept only for floating licenses, so
 * releaseLicenseTicket and refetchLicense act only after such an activation. Failures are reported
 * by adding errors to the caller's OperationResult and returning null or false.
 */
package com.landavex.sonargraph.license.controller;

import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.license.foundation.LicenseUtilities;
import com.landavex.sonargraph.license.model.ProductDescriptor;
import com.landavex.sonargraph.utilities.ILogger;
import com.landavex.sonargraph.utilities.LoggerFactory;
import com.landavex.sonargraph.utilities.OperationResult;
import com.landavex.sonargraph.utilities.Platform;
import com.landavex.sonargraph.utilities.PropertiesParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseProvider
{
    public static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$
    public static final String TICKET_EXPIRATION = "TicketExpiration"; //$NON-NLS-1$
    public static final String ACTIVATION_CODE = "ActivationCode"; //$NON-NLS-1$
    private static final ILogger LOGGER = LoggerFactory.getLogger(LicenseProvider.class);

    private static final String EQUALS = "="; //$NON-NLS-1$
    private static final String ALGORITHM = "DSA"; //$NON-NLS-1$
    private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

    private static final String PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A9C50F744F98DFFD639CB15E427AF645AF20565A8EBB6B4502A74873B076A6CC62B9AB796BB3BF49732DB186DDCD0D4AB0C8535668F2C9C998B3BE39A447D18270D166FD25EDF4A55C6588F03D9E5BE57E9E612B4B9410C95D64AED25D585842BA260B3D223DF1572BB8542F9270ECADD89C48FC096E7651CA0049F97F762746"; //$NON-NLS-1$
    /**
     * The key text is converted to bytes once, at class load, by LicenseUtilities.convert; verify
     * uses these bytes for maps that have no LicenseServerGenerated entry.
     */
    private static final byte[] PUBLIC_KEY_BYTES = LicenseUtilities.convert(PUBLIC_KEY);

    private static final String LICENSE_SERVER_PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F0216F4F84A2102F2C8B7913DFB5264BCC1571B29BFC7F67FD0BF2863888631ECDFCEDBD5AE72A0D955D8961E5B8E096A71B1457FF1C8D971705EEC732F3AF5D24FE5F4D43AB0C8DAB2AB96CFD3177A74084601908E5E6B5E794F4ADBFF97F7874F06C64652C29F6A1B9C9234FE3CA6119D7FCE94FACAEFDCC547218CCF3A371F5D8EEFED8D2FDA9049954E979D6352FB76BD47C795849E2108F5EDDEC42B5FE5CEEBB7A9CF8FB06E67EEDAC22E5F34D47AC00C223BDE6381046AF1E50C5700BAC3EA405E11B48DEBE4F6ACA908C1BF4A24C1D1D358B7ADD8810ACA6846ACAFF0F89833F6CE4B3FD7DE4856BB79862A790EB0D8AA5DF89A843A714F5D1AD8CE0C0F6E65DAEE1A185809892E5097564A5320D190DF0B525CA84FBDC7802B20D5761245E097C69D956DB7B7446A6FF1C8D7A56D0EC82CAE841D5ECF308DC4BF71483474BB0C74387B4B479A9351B1E053CACFF294D9DAEC53847DEA7CA793A8405423193C7A8518070416C0E77359557DABDBBDC41823DB29B840EAB1810183841F9288280E24F7BC1B64A0E5139EA814674600BE58557D56FA51C5DABAFCCCD490F471DA2EF470EF"; //$NON-NLS-1$
    /**
     * verify uses this key instead of PUBLIC_KEY_BYTES when the map being validated contains a
     * LicenseServerGenerated entry.
     */
    private static final byte[] LICENSE_SERVER_PUBLIC_KEY_BYTES = LicenseUtilities.convert(LICENSE_SERVER_PUBLIC_KEY);

    /**
     * The modification times of this directory's entries act as a second clock in
     * hasSystemDateBeenManipulatedTooMuch. It stays null on operating systems not listed below,
     * which turns that check off.
     */
    private static String SYSTEM_DATE_CHECK_DIRECTORY;
    static
    {
        switch (Platform.getOperatingSystem())
        {
        case WINDOWS_32:
        case WINDOWS_64:
        case WINDOWS_ARM_64:
            // On Windows the directory is built from the SystemRoot environment variable.
            SYSTEM_DATE_CHECK_DIRECTORY = System.getenv("SystemRoot") + "/System32/config"; //$NON-NLS-1$ //$NON-NLS-2$
            break;
        case LINUX_32:
        case LINUX_64:
        case LINUX_ARM_64:
        case MAC_32:
        case MAC_64:
        case MAC_ARM_64:
            SYSTEM_DATE_CHECK_DIRECTORY = "/var/log"; //$NON-NLS-1$
            break;
        default:
            SYSTEM_DATE_CHECK_DIRECTORY = null;
            break;
        }
    }
    /**
     * 86,400,000 milliseconds, which still fits in an int; MS_A_DAY / 12 gives the two-hour slack
     * of 7,200,000 ms.
     */
    private static final int MS_A_DAY = 24 * 60 * 60 * 1000;
    private static final String SIGNATURE_KEY = "Signature"; //$NON-NLS-1$

    private final String m_licenseServerUrl;
    private final IHttpClient m_httpClient;
    private final Consumer<String> m_lostLicenseEventConsumer;
    private final ProductDescriptor m_productDescriptor;
    private final String m_productName;
    private final File m_productDir;
    /**
     * Set by getLicenseContentFromActivationCode and kept only for floating licenses; null
     * otherwise and after releaseLicenseTicket.
     */
    private LicenseTicketRequester m_ticketRequester;
    /**
     * License map from the last successful activation; checkLicenseValidity fails while this is
     * null.
     */
    private Map<String, String> m_currentLicense;

    public LicenseProvider(String licenseServerUrl, IHttpClient httpClient, String productName, OperationResult result)
    {
        // Lost-license events go to a no-op consumer, so providers built this way ignore them.
        this(licenseServerUrl, httpClient, event-> {
        }, productName, result);
    }

    public LicenseProvider(String licenseServerUrl, IHttpClient httpClient, Consumer<String> lostLicenseEventConsumer, String productName,
            OperationResult result)
    {
        this(licenseServerUrl, httpClient, lostLicenseEventConsumer, productName, Platform.getProductDir(productName), result);
    }

    public LicenseProvider(String licenseServerUrl, IHttpClient httpClient, Consumer<String> lostLicenseEventConsumer, String productName,
            File productDir, OperationResult result)
    {
        assert productDir != null : "Parameter 'productDir' of method 'LicenseProvider' must not be null"; //$NON-NLS-1$
        assert productDir.isDirectory() : "Parameter 'productDir' of method 'LicenseProvider' must be a directory"; //$NON-NLS-1$

        m_licenseServerUrl = licenseServerUrl;
        m_httpClient = httpClient;
        m_lostLicenseEventConsumer = lostLicenseEventConsumer;
        m_productName = productName;
        // The descriptor is read before m_productDir is set. readProductDescriptor asserts that
        // result is still successful, and it leaves the descriptor null with an error in result if
        // the resource is missing or invalid.
        m_productDescriptor = readProductDescriptor(productName, result);
        m_productDir = productDir;
    }

    public static String getConnectionTestURL(String url)
    {
        // Appends the fixed path directly to the given base URL, so the base should not end with a
        // slash.
        return url + "/license_contracts/test_connection"; //$NON-NLS-1$
    }

    /**
     * Upper-cases the address, then keeps only 0-9 and A-F, so case and separators are ignored:
     * "00:1a-2B" becomes "001A2B". Any other character is dropped as well.
     */
    private String filterMacAddress(final String address)
    {
        assert address != null : "Parameter 'address' of method 'filterMacAddress' must not be null"; //$NON-NLS-1$

        final StringBuilder result = new StringBuilder();
        final String upperCase = address.toUpperCase();
        for (int i = 0; i < upperCase.length(); i++)
        {
            final char c = upperCase.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))
            {
                result.append(c);
            }
        }

        return result.toString();
    }

    private boolean macAddressesAreEqual(String firstAddress, String secondAddress)
    {
        assert firstAddress != null : "Parameter 'a1' of method 'macAddressesAreEqual' must not be null"; //$NON-NLS-1$
        assert secondAddress != null : "Parameter 'a2' of method 'macAddressesAreEqual' must not be null"; //$NON-NLS-1$

        // Both sides are filtered, so "00-1A-2B" and "00:1a:2b" compare equal.
        final String f1 = filterMacAddress(firstAddress);
        final String f2 = filterMacAddress(secondAddress);
        return f1.equals(f2);
    }

    /**
     * @param macAddresses the licensed MAC addresses
     * @return null if check succeeded, otherwise an error message
     */
    public String checkMacAddresses(Set<String> macAddresses)
    {
        assert macAddresses != null && !macAddresses.isEmpty() : "Parameter 'macAddresses' of method 'checkMacAddresses' must not be empty"; //$NON-NLS-1$

        // Only the map keys are compared with the licensed addresses; the values are not used
        // here.
        final Map<String, String> detectedAddresses = LicenseUtilities.getMacAddresses();
        if (detectedAddresses.isEmpty())
        {
            return "No MAC addresses found"; //$NON-NLS-1$
        }
        // The check passes if any licensed address matches any detected address. The break leaves
        // only the inner loop, but once foundMatch is true it stays true.
        boolean foundMatch = false;
        for (String macAddress : macAddresses)
        {
            for (Map.Entry<String, String> nextEntry : detectedAddresses.entrySet())
            {
                final String detectedMacAddress = nextEntry.getKey();
                if (macAddressesAreEqual(macAddress, detectedMacAddress))
                {
                    foundMatch = true;
                    break;
                }
            }
        }
        if (foundMatch)
        {
            return null;
        }
        return "No matching MAC address"; //$NON-NLS-1$
    }

    public Map<String, String> getLicenseContentFromActivationCode(final String activationCode, final String ticketId, final String ticketMagic,
            OperationResult result)
    {
        assert result != null : "Parameter 'result' of method 'getLicenseContentFromActivationCode' must not be null"; //$NON-NLS-1$

        // A new requester is created on each call and replaces whatever m_ticketRequester held.
        m_ticketRequester = new LicenseTicketRequester(m_httpClient, m_licenseServerUrl, m_lostLicenseEventConsumer);
        final Map<String, String> properties = m_ticketRequester.request(m_productDescriptor, activationCode, ticketId, ticketMagic, result);
        // Only a floating-license requester is kept, because releaseLicenseTicket and
        // refetchLicense work through it later.
        if (!m_ticketRequester.isFloatingLicense())
        {
            m_ticketRequester = null;
        }
        return properties;
    }

    public void releaseLicenseTicket()
    {
        // Does nothing when no ticket is held, so a second call has no effect.
        if (m_ticketRequester != null)
        {
            m_ticketRequester.releaseTicket();
            m_ticketRequester = null;
        }
    }

    public boolean refetchLicense()
    {
        // Returns false when no floating-license requester is held; otherwise returns the
        // requester's result.
        if (m_ticketRequester != null)
        {
            return m_ticketRequester.refetchLicense();
        }
        return false;

    }

    /**
     * Checks a DSA signature over the UTF-8 bytes of data, with fromLicenseServer choosing between
     * the two embedded keys. Key and signature errors surface as GeneralSecurityException, which
     * validate reports as a corrupted signature.
     */
    private boolean verify(String data, byte[] signature, boolean fromLicenseServer)
            throws GeneralSecurityException
    {
        assert data != null : "Parameter 'data' of method 'verify' must not be null"; //$NON-NLS-1$

        final Signature sig = Signature.getInstance(ALGORITHM);

        byte[] publicKey = PUBLIC_KEY_BYTES;
        if (fromLicenseServer)
        {
            publicKey = LICENSE_SERVER_PUBLIC_KEY_BYTES;
        }
        final PublicKey key = LicenseUtilities.getPublic(publicKey);
        sig.initVerify(key);

        try
        {
            sig.update(data.getBytes(ENCODING));
        }
        catch (final UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            LOGGER.error("Failed to verify signature: " + e.getMessage(), e); //$NON-NLS-1$
            return false;
        }
        return sig.verify(signature);
    }

    private ProductDescriptor readProductDescriptor(String productName, OperationResult result)
    {
        assert productName != null && !productName.isEmpty() : "Parameter 'productName' of method 'ProductDescriptor' must not be empty"; //$NON-NLS-1$
        assert result != null && result.isSuccess() : "Parameter 'result' of method 'ProductDescriptor' must be successful"; //$NON-NLS-1$

        // The leading slash resolves the name from the classpath root instead of this class's
        // package; for example, product name "Foo" looks up "/Foo.properties".
        try (final InputStream inputStream = getClass().getResourceAsStream("/" + productName + ".properties")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            if (inputStream == null)
            {
                result.addError("Could not find product descriptor file: " + productName + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }

            final Map<String, String> propsMap = PropertiesParser.parse(inputStream);
            // The descriptor file must carry a valid Signature entry of its own; it is checked the
            // same way as a license.
            validate(result, propsMap);
            if (!result.isSuccess())
            {
                return null;
            }

            // Only these five keys are read, and any key that is absent reaches ProductDescriptor
            // as null.
            return new ProductDescriptor(propsMap.get("Product"), propsMap.get("Version"), propsMap.get("BuildDate"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    propsMap.get("Licensor"), propsMap.get("Copyright")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (final IOException e)
        {
            result.addError("Could not read product descriptor file: " + productName + ".properties", e); //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error("Could not read product descriptor file: " + productName + ".properties", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }

    /**
     * Returns the parsed map, including its Signature entry, only when the file exists, parses and
     * passes validate. Otherwise it returns null and records the cause in result.
     */
    public Map<String, String> loadProperties(File file, OperationResult result)
    {
        assert file != null : "Parameter 'file' of method 'loadProperties' must not be null"; //$NON-NLS-1$
        assert result != null : "Parameter 'result' of method 'loadProperties' must not be null"; //$NON-NLS-1$

        if (!file.exists())
        {
            result.addError("File not found: " + file.getAbsolutePath()); //$NON-NLS-1$
            return null;
        }

        try (FileInputStream fis = new FileInputStream(file))
        {
            final Map<String, String> props = PropertiesParser.parse(fis);
            validate(result, props);
            if (result.isSuccess())
            {
                return props;
            }
        }
        catch (final IOException e)
        {
            result.addError("Failed to read properties file: " + file.getAbsolutePath(), e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Rebuilds the signed text as "key=value\n" lines for every key except Signature, in the map's
     * iteration order, then verifies it. Because that order decides the bytes, the map must
     * iterate in the order the signer used: {A=1, B=2, Signature=s} is verified over "A=1\nB=2\n".
     * Returns that text followed by the signature line, or null with an error in result.
     */
    public String validate(OperationResult result, Map<String, String> content)
    {
        assert result != null : "Parameter 'result' of method 'parseAndValidate' must not be null"; //$NON-NLS-1$
        assert content != null : "Parameter 'content' of method 'parseAndValidate' must not be null"; //$NON-NLS-1$

        final StringBuilder licenseContentBuffer = new StringBuilder(1024);
        String signature = null;

        try
        {
            final Set<String> keySet = content.keySet();
            for (final String currentKey : keySet)
            {
                final String value = content.get(currentKey);
                if (!currentKey.equals(SIGNATURE_KEY))
                {
                    licenseContentBuffer.append(currentKey).append(EQUALS).append(value).append(LINE_SEPARATOR);
                }
                else
                {
                    signature = value;
                }
            }

            if (signature == null || signature.isEmpty())
            {
                result.addError("License corrupted no signature"); //$NON-NLS-1$
                return null;
            }

            // Any LicenseServerGenerated value, even an empty one, selects the server key. A
            // signature string that makes convert throw IllegalArgumentException is caught below.
            final boolean isValid = verify(licenseContentBuffer.toString(), LicenseUtilities.convert(signature), content.get("LicenseServerGenerated") != null); //$NON-NLS-1$
            if (!isValid)
            {
                result.addError("License corrupted signature not valid"); //$NON-NLS-1$
                return null;
            }
        }
        catch (final IllegalArgumentException | GeneralSecurityException e)
        {
            result.addError("License corrupted signature not valid", e); //$NON-NLS-1$
            return null;
        }

        // The returned text keeps the signature, so the written license file can be validated
        // again when loadProperties reads it back.
        licenseContentBuffer.append('\n').append(SIGNATURE_KEY).append(EQUALS).append(signature).append(LINE_SEPARATOR);
        return licenseContentBuffer.toString();
    }

    /**
     * Takes as reference time the later of the current clock and the newest modification time in
     * SYSTEM_DATE_CHECK_DIRECTORY. It adds an error only when the reference runs ahead of
     * currentSystemDate by more whole days, after a two-hour slack, than the days left until
     * expirationDate. The outcome is reported through result only.
     */
    public void hasSystemDateBeenManipulatedTooMuch(OperationResult result, Date currentSystemDate, Date expirationDate)
    {
        if (SYSTEM_DATE_CHECK_DIRECTORY != null)
        {
            long platformMillis = System.currentTimeMillis();

            final File platformCheckDir = new File(SYSTEM_DATE_CHECK_DIRECTORY);
            final File[] filesToCheck = platformCheckDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable; in that case
            // only the current clock is used.
            if (filesToCheck != null)
            {
                for (File child : filesToCheck)
                {
                    long lastModified = child.lastModified();
                    if (lastModified > platformMillis)
                    {
                        platformMillis = lastModified;
                    }
                }
            }

            final long systemMillis = currentSystemDate.getTime();
            // Example: a reference 73 hours ahead gives (73h - 2h) / 24h = 2 under integer
            // division. Anything less than 26 hours ahead gives 0 or less and passes.
            final long differenceMillis = platformMillis - systemMillis;

            // grant a slack of 2 hours
            final long differenceDaysWithTwoHourSlack = (differenceMillis - (MS_A_DAY / 12)) / MS_A_DAY;
            if (differenceDaysWithTwoHourSlack > 0)
            {
                // Example: a lead of 2 days passes with 5 days left but fails with 1 day left.
                // getDaysLeft measures from System.currentTimeMillis, not from currentSystemDate.
                int daysLeft = getDaysLeft(expirationDate);
                if (differenceDaysWithTwoHourSlack > daysLeft)
                {
                    String msg = "Current date is " + new Date(systemMillis) + ", but platform date is " + new Date(platformMillis)  //$NON-NLS-1$//$NON-NLS-2$
                            + ". Please check your system time.";//$NON-NLS-1$
                    result.addError("System date manipulated", new Exception(msg));//$NON-NLS-1$
                }
            }
        }
    }

    public boolean validateActivationCodeFormat(String validationCode)
    {
        assert validationCode != null : "Parameter 'validationCode' of method 'validateActivationCodeFormat' must not be null";//$NON-NLS-1$
        // The union class [\d[A-Z]] accepts ASCII digits and upper-case letters, so
        // "AB12-CD34-EF56-GH78" matches. Lower-case letters, other group lengths or missing
        // hyphens fail.
        String validationPattern = "^([\\d[A-Z]]{4}-){3}[\\d[A-Z]]{4}$"; //$NON-NLS-1$
        Pattern pattern = Pattern.compile(validationPattern);
        Matcher matcher = pattern.matcher(validationCode);
        return matcher.matches();
    }

    public int getDaysLeft(Date dateToCheck)
    {
        assert dateToCheck != null : "Parameter 'dateToCheck' of method 'checkDaysleft' must not be null";//$NON-NLS-1$
        // Counts up to the last millisecond of the 24 hours starting at dateToCheck. Example: if
        // dateToCheck is midnight and it is now noon, time is about 12h, giving 0 + 1 = 1. Thirty
        // hours after dateToCheck, time is about -6h, giving 0 - 1 = -1; exactly at the end, time
        // is 0 and the result is -1.
        long endOfDayMillis = dateToCheck.getTime() + MS_A_DAY - 1;
        long currentTime = System.currentTimeMillis();
        long time = (endOfDayMillis - currentTime);
        if (time <= 0)
        {
            return ((int) (time / MS_A_DAY)) - 1;
        }
        else
        {
            return ((int) (time / MS_A_DAY)) + 1;
        }
    }

    public ProductDescriptor getProductDescriptor()
    {
        return m_productDescriptor;
    }

    public boolean activateLicenseWithActivationCode(final String activationCode, OperationResult result)
    {
        assert activationCode != null : "Parameter 'activationCode' of method 'activteLicenseWithActivationCode' must not be null"; //$NON-NLS-1$
        assert result != null : "Parameter 'result' of method 'activteLicenseWithActivationCode' must not be null"; //$NON-NLS-1$
        assert result.isSuccess() : "Parameter 'result' of method 'activteLicenseWithActivationCode' must be successful"; //$NON-NLS-1$

        // The license lives in "<productName>.license" inside the product directory.
        final File licenseFile = new File(m_productDir, m_productName + ".license"); //$NON-NLS-1$

        //check whether we have a matching, existing, valid license

        if (licenseFile.canRead())
        {
            // A license file with a bad signature ends activation with false; the server is not
            // contacted.
            final Map<String, String> license = loadProperties(licenseFile, result);
            if (result.isFailure())
            {
                return false;
            }

            assert license != null : "Loaded license properties must not be null"; //$NON-NLS-1$

            if (activationCode.equals(license.get(LicenseProvider.ACTIVATION_CODE)))
            {
                final String ticketExpirationString = license.get(LicenseProvider.TICKET_EXPIRATION);
                // LocalDate.parse expects ISO yyyy-MM-dd, hence the ten-character test. A value of
                // any other length skips reuse and leads to a server request.
                if (ticketExpirationString != null && ticketExpirationString.length() == 10)
                {
                    final LocalDate ticketExpiration = LocalDate.parse(ticketExpirationString);
                    // The ticket still counts on its expiry day itself, because only a later date
                    // fails the check.
                    if (!LocalDate.now().isAfter(ticketExpiration))
                    {
                        m_currentLicense = license;
                        return true;
                    }
                }
            }
        }

        //no matching license -> request new license from license server
        final Map<String, String> properties = getLicenseContentFromActivationCode(activationCode, null, null, result);
        if (properties == null)
        {
            return false;
        }
        // Server properties are verified before anything is written, and the rebuilt signed text
        // is what goes to disk, so loadProperties can reload the file later.
        final String licenseText = validate(result, properties);
        if (result.isFailure())
        {
            return false;
        }
        assert licenseText != null;
        try
        {
            // Files.writeString writes UTF-8 and by default creates the file or truncates an
            // existing one.
            Files.writeString(licenseFile.toPath(), licenseText);
            // m_currentLicense changes only after the write succeeds.
            m_currentLicense = properties;
            return true;
        }
        catch (IOException e)
        {
            result.addError("Failed to write license file: " + e.getMessage()); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Needs an earlier successful activation. Returns true while the ticket date is today or
     * later; otherwise it re-activates with the stored activation code. That re-activation reads
     * the license file first and asks the server only when the file has no current ticket for that
     * code.
     */
    public boolean checkLicenseValidity(OperationResult result)
    {
        if (m_currentLicense == null)
        {
            result.addError("No license available for validity check"); //$NON-NLS-1$
            return false;
        }

        // Check ticket expiration
        final String ticketExpirationString = m_currentLicense.get(TICKET_EXPIRATION);
        if (ticketExpirationString == null)
        {
            result.addError("Ticket expiration date is missing in license"); //$NON-NLS-1$
            return false;
        }

        // A value that is not ten characters long is treated as expired and goes on to the refresh
        // below.
        if (ticketExpirationString.length() == 10)
        {
            final LocalDate ticketExpiration = LocalDate.parse(ticketExpirationString);
            if (!LocalDate.now().isAfter(ticketExpiration))
            {
                return true;
            }
        }

        // Ticket expired -> refresh it with activation code
        final String activationCode = m_currentLicense.get(ACTIVATION_CODE);
        if (activationCode == null)
        {
            result.addError("Activation code is missing in license"); //$NON-NLS-1$
            return false;
        }

        // On success the activation replaces m_currentLicense with the reused or newly fetched
        // license.
        return activateLicenseWithActivationCode(activationCode, result);
    }
}
