/*
 * Example of the library's use. Build the library first (mvn -B compile), then run:
 * java -cp target/classes example/LicenseExample.java <licenseServerUrl> <productName> <activationCode>
 */

import com.landavex.sonargraph.httpclient.controller.JdkHttpClient;
import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.httpclient.model.ProxySettings;
import com.landavex.sonargraph.httpclient.model.ServerInfo;
import com.landavex.sonargraph.license.controller.LicenseProvider;
import com.landavex.sonargraph.utilities.OperationResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Command-line run through the library: it tests the server connection, loads the product
 * descriptor, checks the code's format, activates, and then releases the ticket. Exit status 2
 * means wrong arguments, 1 means an unusable descriptor or failed activation, and 0 means success.
 */
public final class LicenseExample
{
    public static void main(String[] args)
    {
        if (args.length != 3)
        {
            System.err.println("Usage: LicenseExample <licenseServerUrl> <productName> <activationCode>");
            // Status 2 keeps a usage error apart from the failure status 1 used below.
            System.exit(2);
        }
        final String licenseServerUrl = args[0];
        final String productName = args[1];
        final String activationCode = args[2];

        final IHttpClient httpClient = new JdkHttpClient(new ProxySettings());
        System.out.println("Connection to " + licenseServerUrl + ": " + testConnection(httpClient, licenseServerUrl));

        // The provider records any problems with loading the product descriptor in this result,
        // which is checked before activation.
        final OperationResult result = new OperationResult();
        final LicenseProvider provider = new LicenseProvider(licenseServerUrl, httpClient, productName, result);
        // The format check is only printed; a code in the wrong format still goes on to
        // activation.
        System.out.println("Activation code well formed: " + provider.validateActivationCodeFormat(activationCode));

        // Activation needs a usable descriptor, so either a recorded error or a null descriptor
        // ends the run with status 1.
        if (result.isFailure() || provider.getProductDescriptor() == null)
        {
            System.out.println("Product descriptor not usable:");
            result.getErrors().forEach(error -> System.out.println("  " + error));
            System.exit(1);
        }

        // A separate result keeps activation errors apart from descriptor errors, so only the
        // activation errors are printed here.
        final OperationResult activation = new OperationResult();
        final boolean activated = provider.activateLicenseWithActivationCode(activationCode, activation);
        System.out.println("Activated: " + activated);
        activation.getErrors().forEach(error -> System.out.println("  " + error));
        // The ticket is released whether activation succeeded or not, before the process exits.
        provider.releaseLicenseTicket();
        System.exit(activated ? 0 : 1);
    }

    /**
     * Returns "OK" only when the body equals the connection-check response exactly; otherwise it
     * returns the status code and body, or the exception text if the request or the read fails.
     */
    private static String testConnection(IHttpClient httpClient, String licenseServerUrl)
    {
        try
        {
            final IHttpClient.IHttpResponse response = httpClient.get(LicenseProvider.getConnectionTestURL(licenseServerUrl));
            try (InputStream content = response.getContent())
            {
                final String body = new String(content.readAllBytes(), StandardCharsets.UTF_8);
                return ServerInfo.CONNECTION_CHECK_RESPONSE.equals(body) ? "OK" : "unexpected reply " + response.getStatusCode() + ": " + body;
            }
        }
        catch (final Exception e)
        {
            return "failed (" + e + ")";
        }
    }
}
