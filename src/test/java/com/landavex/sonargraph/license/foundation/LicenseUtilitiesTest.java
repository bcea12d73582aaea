/*
 * Checks that LicenseUtilities.convert turns hex into bytes, two digits per byte in either letter
 * case, so "7fAB" gives 0x7f and 0xAB. It throws IllegalArgumentException for an odd number of
 * digits or for a character that is not hex.
 */
package com.landavex.sonargraph.license.foundation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseUtilitiesTest
{
    @Test
    void convertDecodesHexAndRejectsOddLengthOrNonHex()
    {
        assertArrayEquals(new byte[] { 0x7f, (byte) 0xAB }, LicenseUtilities.convert("7fAB"));
        assertThrows(IllegalArgumentException.class, () -> LicenseUtilities.convert("7fA"));
        assertThrows(IllegalArgumentException.class, () -> LicenseUtilities.convert("7g"));
    }
}
