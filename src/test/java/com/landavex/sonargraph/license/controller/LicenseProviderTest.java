package com.landavex.sonargraph.license.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.sonargraph.license.foundation.LicenseUtilities;
import com.landavex.sonargraph.utilities.OperationResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseProviderTest
{
    /**
     * This code passes validateActivationCodeFormat; the lowercase copy and the copy with a moved
     * hyphen below fail it.
     */
    private static final String CODE = "AB12-CD34-EF56-GH78";
    /**
     * A Signature line made only of hex digits, which the tests expect to fail verification with
     * "signature not valid".
     */
    private static final String WRONG_SIGNATURE = "Signature=302C02140123456789ABCDEF0123456789ABCDEF0123456702140123456789ABCDEF0123456789ABCDEF01234567\n";

    @TempDir
    Path m_productDir;

    /**
     * Every provider uses the temp dir as its product directory, so a license file written there
     * under the product name is found.
     */
    private LicenseProvider create(String productName, OperationResult result)
    {
        return new LicenseProvider("http://localhost:1", null, event -> {
        }, productName, m_productDir.toFile(), result);
    }

    private static String firstLine(OperationResult result)
    {
        // Keeps only the text before the first line break, so exception detail added to a message
        // does not affect the comparison.
        return result.getErrors().get(0).split("\n")[0];
    }

    @Test
    void descriptorIsRefusedWhenMissingUnsignedOrWronglySigned()
    {
        final OperationResult missing = new OperationResult();
        assertNull(create("NoSuchProduct", missing).getProductDescriptor());
        // The descriptor file name is the product name plus ".properties"; when the file is
        // absent, the error names it and the descriptor stays null.
        assertEquals("Could not find product descriptor file: NoSuchProduct.properties", firstLine(missing));

        final OperationResult unsigned = new OperationResult();
        assertNull(create("UnsignedProduct", unsigned).getProductDescriptor());
        // Here a descriptor is found but has no Signature entry, so it is refused before any
        // verification.
        assertEquals("License corrupted no signature", firstLine(unsigned));

        final OperationResult wrongSignature = new OperationResult();
        assertNull(create("WrongSignatureProduct", wrongSignature).getProductDescriptor());
        // A signature that fails verification gives exactly one error with no exception text, so
        // the whole list is compared.
        assertEquals(List.of("License corrupted signature not valid"), wrongSignature.getErrors());
    }

    @Test
    void loadPropertiesRefusesMissingUnsignedAndBadlySignedFiles() throws Exception
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());

        final OperationResult missing = new OperationResult();
        // A nonexistent file returns null with an error that begins "File not found: ".
        assertNull(provider.loadProperties(m_productDir.resolve("none.license").toFile(), missing));
        assertTrue(firstLine(missing).startsWith("File not found: "));

        final File unsignedFile = Files.writeString(m_productDir.resolve("unsigned.license"), "ActivationCode=" + CODE + "\n").toFile();
        final OperationResult unsigned = new OperationResult();
        assertNull(provider.loadProperties(unsignedFile, unsigned));
        assertEquals("License corrupted no signature", firstLine(unsigned));

        // The parser skips the blank line, so the Signature key is still read; "xyz" is not hex,
        // so the conversion throws IllegalArgumentException, and its text follows the first line
        // of the error.
        final File nonHexFile = Files.writeString(m_productDir.resolve("nonhex.license"), "ActivationCode=" + CODE + "\n\nSignature=xyz\n")
                .toFile();
        final OperationResult nonHex = new OperationResult();
        assertNull(provider.loadProperties(nonHexFile, nonHex));
        assertTrue(nonHex.getErrors().get(0).startsWith("License corrupted signature not valid\njava.lang.IllegalArgumentException"));
    }

    @Test
    void activationStopsAtStoredLicenseWithWrongSignature() throws Exception
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());
        // The stored license file is named after the product with ".license"; activation reads it
        // and returns false on its bad signature.
        Files.writeString(m_productDir.resolve("NoSuchProduct.license"), "ActivationCode=" + CODE + "\n\n" + WRONG_SIGNATURE);

        final OperationResult result = new OperationResult();
        assertFalse(provider.activateLicenseWithActivationCode(CODE, result));
        assertEquals("License corrupted signature not valid", firstLine(result));
    }

    @Test
    void activationCodeFormat()
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());
        assertTrue(provider.validateActivationCodeFormat(CODE));
        assertFalse(provider.validateActivationCodeFormat("ab12-cd34-ef56-gh78"));
        assertFalse(provider.validateActivationCodeFormat("AB12C-D34-EF56-GH78"));
    }

    @Test
    void daysLeftAndValidityWithoutLicense()
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());
        final LocalDate today = LocalDate.now();
        // An end date at the start of today still counts as 1 day left, while the start of
        // yesterday gives -1.
        assertEquals(1, provider.getDaysLeft(Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant())));
        assertEquals(-1, provider.getDaysLeft(Date.from(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));

        final OperationResult result = new OperationResult();
        // With no stored license, the validity check fails and records its own message.
        assertFalse(provider.checkLicenseValidity(result));
        assertEquals("No license available for validity check", firstLine(result));
    }

    @Test
    void macAddressesMatchInAnyNotation()
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());
        // Takes the first detected address and rewrites it with colons in lowercase, to show that
        // matching ignores notation; next() throws if no address was detected.
        final String detected = LicenseUtilities.getMacAddresses().keySet().iterator().next();
        assertNull(provider.checkMacAddresses(Set.of(detected.replace('-', ':').toLowerCase())));
        // checkMacAddresses returns null on a match and an error text when no address matches.
        assertEquals("No matching MAC address", provider.checkMacAddresses(Set.of("FE:DC:BA:98:76:54")));
    }

    @Test
    void clockTurnedBackIsFlaggedOnlyWhenFewerDaysAreLeft()
    {
        final LicenseProvider provider = create("NoSuchProduct", new OperationResult());
        final long now = System.currentTimeMillis();
        final Date tenDaysBack = new Date(now - TimeUnit.DAYS.toMillis(10));

        final OperationResult fewDaysLeft = new OperationResult();
        // A date ten days in the past with an end date three days ahead records "System date
        // manipulated"; the same past date with the end date 100 days ahead records nothing.
        provider.hasSystemDateBeenManipulatedTooMuch(fewDaysLeft, tenDaysBack, new Date(now + TimeUnit.DAYS.toMillis(3)));
        assertEquals("System date manipulated", firstLine(fewDaysLeft));

        final OperationResult manyDaysLeft = new OperationResult();
        provider.hasSystemDateBeenManipulatedTooMuch(manyDaysLeft, tenDaysBack, new Date(now + TimeUnit.DAYS.toMillis(100)));
        assertTrue(manyDaysLeft.isSuccess());
    }
}
