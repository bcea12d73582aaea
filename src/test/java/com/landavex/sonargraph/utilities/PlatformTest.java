/*
 * Checks that Platform.getProductDir, on Linux, builds the product directory from the user.home
 * property and creates it. The test points user.home at a JUnit temp dir and restores the old
 * value in finally, so later tests see the real home. On other systems, assumeTrue skips the test.
 */
package com.landavex.sonargraph.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformTest
{
    @Test
    void productDirIsCreatedUnderUserHomeOnLinux(@TempDir Path home)
    {
        assumeTrue(Platform.isLinux());
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try
        {
            final File productDir = Platform.getProductDir("Product");
            assertEquals(home.resolve(".examplevendor").resolve("Product").toFile(), productDir);
            // Comparing the path is not enough; the directory must also exist once the call
            // returns.
            assertTrue(productDir.isDirectory());
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }
}
