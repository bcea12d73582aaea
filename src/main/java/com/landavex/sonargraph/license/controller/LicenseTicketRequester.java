/*
 * Obtains a license ticket from a license server over HTTP and keeps it alive with periodic heart
 * beats. request stores the product descriptor and activation code, then posts the common form
 * fields through receiveLicenseDetails and post. When the reply carries HeartBeatSeconds, it
 * stores the ticket id and magic and starts a Timer that runs HeartBeatTask at that interval. Each
 * heart beat re-sends the id and magic; a reply code other than RENEWED, OK or NONE cancels the
 * timer and, for timer-driven beats, reports the code to the lost-license consumer. releaseTicket
 * sets a flag that turns later heart beats into no-ops and asks the server to free the ticket.
 */
package com.landavex.sonargraph.license.controller;

import com.landavex.sonargraph.httpclient.controller.HttpClientWrapper;
import com.landavex.sonargraph.httpclient.model.IHttpClient;
import com.landavex.sonargraph.license.foundation.LicenseUtilities;
import com.landavex.sonargraph.license.model.ProductDescriptor;
import com.landavex.sonargraph.utilities.ILogger;
import com.landavex.sonargraph.utilities.LoggerFactory;
import com.landavex.sonargraph.utilities.OperationResult;
import com.landavex.sonargraph.utilities.OperationResultWithOutcome;
import com.landavex.sonargraph.utilities.PropertiesParser;
import com.landavex.sonargraph.utilities.StringUtility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * Relies on HttpClientWrapper for the HTTP client and the host prefix that every request path is
 * appended to.
 */
final class LicenseTicketRequester extends HttpClientWrapper
{
    private static final ILogger LOGGER = LoggerFactory.getLogger(LicenseTicketRequester.class);

    /**
     * Separators used to cut the first token, taken as the user name, from each line of a
     * NO_LICENSE_AVAILABLE reply body.
     */
    private static final String DELIMITERS = ", \n";
    private static final String UNKNOWN_USER = "<unknown user>";

    private static final String HEART_BEAT_SECONDS = "HeartBeatSeconds";

    private static final String TICKET_ID = "TicketId";
    private static final String TICKET_MAGIC = "TicketMagic";
    /**
     * Marker in m_lastResponse meaning no usable reply was read. post sets it before every request
     * and keeps it when the client is missing, the request throws before the status line is read,
     * or the reply is empty; heartBeat treats it as a failed beat rather than a lost license.
     */
    private static final String NONE = "NONE";
    private static final String RENEWED = "RENEWED";
    private static final String INVALID_TICKET = "INVALID_TICKET";
    private static final String CONTRACT_EXPORTED = "CONTRACT_EXPORTED";
    private static final String SERVER_ERROR = "SERVER_ERROR";
    private static final String INVALID_ACTIVATION_CODE = "INVALID_ACTIVATION_CODE";
    private static final String INVALID_REQUEST = "INVALID_REQUEST";
    private static final String INACTIVE_ACTIVATION_CODE = "INACTIVE_ACTIVATION_CODE";
    private static final String UNAUTHORIZED_LICENSE_SERVER = "UNAUTHORIZED_LICENSE_SERVER";
    private static final String VERSION_NOT_LICENSED = "VERSION_NOT_LICENSED";
    private static final String WRONG_PRODUCT = "WRONG_PRODUCT";
    private static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
    private static final String NO_LICENSE_AVAILABLE = "NO_LICENSE_AVAILABLE";

    /**
     * Receives the reason, a reply code or a connection message, when a timer-driven heart beat
     * fails.
     */
    private final Consumer<String> m_lostLicenseEventConsumer;

    private ProductDescriptor m_productDescriptor;
    private String m_activationCode;
    /**
     * Status line of the latest reply; heartBeat reads it straight after post inside the same
     * synchronized block.
     */
    private String m_lastResponse;
    /**
     * Ticket credentials sent back on heart beat and release; a non-null id is what
     * isFloatingLicense tests.
     */
    private String m_ticketId;
    private String m_ticketMagic;
    /**
     * Once set by releaseTicket, heartBeat returns false without contacting the server.
     */
    private boolean m_ticketReleased = false;
    /**
     * Consecutive heart beats without a reply; RENEWED or OK resets it to zero.
     */
    private int m_failedHeartBeats = 0;
    /**
     * Null while no heart beat is scheduled; heartBeat starts a new timer after a successful beat
     * if it is null.
     */
    private Timer m_timer;
    /**
     * Value of HeartBeatSeconds, used both as the first delay and as the period of the timer.
     */
    private int m_heartBeatInSeconds;

    LicenseTicketRequester(final IHttpClient httpClient, final String licenseServerHost,
            final Consumer<String> lostLicenseEventConsumer)
    {
        super(httpClient, licenseServerHost);

        assert lostLicenseEventConsumer != null : "Parameter 'lostLicenseEventConsumer' of method 'LicenseTicketRequester' must not be null";
        m_lostLicenseEventConsumer = lostLicenseEventConsumer;
    }

    /**
     * Builds the fields shared by every request, including the local user and OS from system
     * properties and a fixed lease_duration of 1; callers add id and magic or node_id. request
     * must have set m_productDescriptor first, or this throws a NullPointerException.
     */
    private Map<String, String> initializeParameters()
    {
        final Map<String, String> formparams = new HashMap<>();
        formparams.put("product", m_productDescriptor.getProduct());
        formparams.put("serial_number", m_activationCode);
        formparams.put("build_date", m_productDescriptor.getBuildDate());
        formparams.put("version", m_productDescriptor.getVersion());
        formparams.put("user_name", System.getProperty("user.name"));
        formparams.put("os_name", System.getProperty("os.name"));
        formparams.put("os_version", System.getProperty("os.version"));
        formparams.put("lease_duration", "1");
        return formparams;
    }

    /**
     * Takes the first reply line as the status code and the rest as the body. OK or RENEWED sets
     * the parsed body as the outcome; every other code adds an error. Exceptions are caught and
     * added to result, so callers only need to inspect result and m_lastResponse.
     */
    private void post(final OperationResultWithOutcome<Map<String, String>> result, final String path, final Map<String, String> params)
    {
        assert result != null : "Parameter 'result' of method 'post' must not be null";
        assert path != null && !path.isEmpty() : "Parameter 'path' of method 'post' must not be empty";
        assert params != null : "Parameter 'params' of method 'post' must not be null";

        // Reset first so an early return or exception never leaves the previous call's status for
        // heartBeat to act on.
        m_lastResponse = NONE;

        try
        {
            final IHttpClient httpClient = getHttpClient();

            if (httpClient == null)
            {
                result.addError("Internal license client error", new IllegalStateException("HTTP client not set"));
                return;
            }

            final String url = getHost() + path;
            LOGGER.debug("Requesting ticket from '" + url + "'");
            final IHttpClient.IHttpResponse response = httpClient.post(url, params, m_productDescriptor.getTimeoutMultiplier());

            try (final InputStream instream = response.getContent();
                    Reader streamReader = new InputStreamReader(instream, StandardCharsets.UTF_8);
                    LineNumberReader reader = new LineNumberReader(streamReader))
            {
                // readLine consumes only the status line; the loop below then copies every
                // remaining character, line breaks included, into the body.
                m_lastResponse = reader.readLine();
                LOGGER.debug("Response is {}", m_lastResponse);

                final StringBuilder dataBuffer = new StringBuilder(1024);
                int c;

                while ((c = reader.read()) != -1)
                {
                    dataBuffer.append((char) c);
                }

                // An empty reply yields null here, so NONE is restored because readLine overwrote
                // it.
                if (m_lastResponse == null)
                {
                    result.addError("Internal license server error", new IllegalStateException("Invalid server reply."));
                    m_lastResponse = NONE;
                    LOGGER.error("Invalid server reply: null");
                }
                else
                {
                    switch (m_lastResponse)
                    {
                    case "OK":
                    case RENEWED:
                        // The parsed map is where request and heartBeat look up HeartBeatSeconds,
                        // TicketId and TicketMagic.
                        result.setOutcome(PropertiesParser.parse(dataBuffer.toString()));
                        break;

                    case INVALID_TICKET:
                        result.addError("Invalid ticket");
                        break;

                    case INVALID_ACTIVATION_CODE:
                        result.addError("Invalid activation code");
                        break;

                    case VERSION_NOT_LICENSED:
                        result.addError("Version not licensed");
                        break;

                    case WRONG_PRODUCT:
                        result.addError("Invalid product");
                        break;

                    case LICENSE_EXPIRED:
                        result.addError("License expired");
                        break;

                    case SERVER_ERROR:
                        result.addError("Internal license server error");
                        break;

                    // The body names current ticket holders, one per line. For entries "u1, h1"
                    // and "u2" the message reads "Total number of tickets: 2" followed by " (1)
                    // u1" and " (2) u2"; a line holding only delimiters shows <unknown user>.
                    case NO_LICENSE_AVAILABLE:
                        final StringBuilder builder = new StringBuilder();

                        if (!dataBuffer.isEmpty())
                        {
                            final List<String> lines = StringUtility.multiLineStringToList(dataBuffer.toString());

                            if (!lines.isEmpty())
                            {
                                builder.append("Total number of tickets: ").append(lines.size()).append("\n");
                                builder.append("Users currently using a ticket:").append("\n");

                                int i = 0;
                                for (final String nextLine : lines)
                                {
                                    String nextUser = UNKNOWN_USER;

                                    final StringTokenizer nextTokenizer = new StringTokenizer(nextLine, DELIMITERS);
                                    if (nextTokenizer.hasMoreTokens())
                                    {
                                        nextUser = nextTokenizer.nextToken();
                                    }

                                    ++i;
                                    builder.append(" (").append(i).append(") ").append(nextUser).append("\n");
                                }
                            }
                        }

                        // The holder list is attached only when one was built; an empty body gives
                        // the plain message.
                        if (!builder.isEmpty())
                        {
                            result.addError("No license tickets available", new Exception(builder.toString()));
                        }
                        else
                        {
                            result.addError("No license tickets available");
                        }
                        break;

                    case INVALID_REQUEST:
                        result.addError("Invalid request");
                        break;

                    case INACTIVE_ACTIVATION_CODE:
                        result.addError("Inactive activation code");
                        break;

                    case UNAUTHORIZED_LICENSE_SERVER:
                        result.addError("Unauthorized license server");
                        break;

                    case CONTRACT_EXPORTED:
                        result.addError("License server required", new Exception(
                                "A license server must be configured. Please contact your Sonargraph administrator for details."));
                        break;

                    // Unrecognised codes keep the code, the body and the URL in the message for
                    // diagnosis.
                    default:
                        result.addError("Unable to perform request",
                                new Exception("Unknown response " + m_lastResponse + "\n" + dataBuffer + " from " + url));
                        break;
                    }
                }
            }
        }
        catch (final Exception e)
        {
            result.addError("Internal license client error", e);
        }
    }

    /**
     * With a ticket id, asks for the details of that existing ticket by sending id and magic.
     * Without one, identifies the machine by the keys of LicenseUtilities.getMacAddresses joined
     * with commas, so keys "a" and "b" give node_id "a,b". It returns with an error and no request
     * when no addresses are found.
     */
    private void receiveLicenseDetails(final OperationResultWithOutcome<Map<String, String>> result, final String ticketId,
            final String ticketMagic)
    {
        assert result != null : "Parameter 'result' of method 'receiveLicenseDetails' must not be null";
        assert m_activationCode != null : "'m_activationCode' of method 'receiveLicenseDetails' must not be null";
        assert m_productDescriptor != null : "'m_productDescriptor' of method 'receiveLicenseDetails' must not be null";

        final Map<String, String> formparams = initializeParameters();

        if (ticketId != null)
        {
            assert ticketMagic != null : "Parameter 'ticketMagic' of method 'receiveLicenseDetails' must not be null if ticketId is not null";

            formparams.put("id", ticketId);
            formparams.put("magic", ticketMagic);
        }
        else
        {
            final Map<String, String> physicalAddresses = LicenseUtilities.getMacAddresses();

            if (physicalAddresses.isEmpty())
            {
                result.addError("Unable to detect mac addresses", new Exception("Could not detect any MAC addresses."));
                return;
            }

            final StringBuilder macAddressList = new StringBuilder(256);

            for (final Map.Entry<String, String> nextEntry : physicalAddresses.entrySet())
            {
                // A comma goes only between entries, never before the first.
                if (!macAddressList.isEmpty())
                {
                    macAddressList.append(',');
                }

                macAddressList.append(nextEntry.getKey());
            }

            formparams.put("node_id", macAddressList.toString());
        }

        post(result, "/license_contracts/request_ticket", formparams);
    }

    /**
     * Stores the descriptor and activation code that all later requests reuse, copies the
     * request's messages into the caller's result and returns the parsed properties, or null on
     * failure. Only a reply containing HeartBeatSeconds stores a new ticket and starts heart
     * beats; any other successful reply leaves the ticket fields as they were.
     */
    Map<String, String> request(final ProductDescriptor productDescriptor, final String activationCode, final String ticketId,
            final String ticketMagic, final OperationResult result)
    {
        assert productDescriptor != null : "Parameter 'productDescriptor' of method 'request' must not be null";
        assert activationCode != null : "Parameter 'activationCode' of method 'request' must not be null";
        assert result != null : "Parameter 'result' of method 'request' must not be null";

        m_productDescriptor = productDescriptor;
        m_activationCode = activationCode;

        final OperationResultWithOutcome<Map<String, String>> internalResult = new OperationResultWithOutcome<>("Receive license details");
        receiveLicenseDetails(internalResult, ticketId, ticketMagic);
        result.addMessagesFrom(internalResult);

        final Map<String, String> props = internalResult.getOutcome();

        if (props != null)
        {
            final String heartBeatSecondsStr = props.get(HEART_BEAT_SECONDS);
            if (heartBeatSecondsStr != null)
            {
                // A non-integer value throws NumberFormatException to the caller; "60" schedules a
                // beat every 60000 ms.
                m_heartBeatInSeconds = Integer.parseInt(heartBeatSecondsStr);

                m_ticketId = props.get(TICKET_ID);
                m_ticketMagic = props.get(TICKET_MAGIC);

                assert m_ticketId != null : "No ticket id from server";
                assert m_ticketMagic != null : "No ticket magic from server";

                activateHeartBeatTimer();
            }
        }
        else
        {
            // A failed request clears the ticket, so isFloatingLicense then returns false.
            m_ticketId = null;
            m_ticketMagic = null;
        }

        return props;
    }

    /**
     * Creates a fresh Timer on each call; the first beat waits one full interval, then beats
     * repeat at a fixed rate, for example every 30000 ms for 30 seconds.
     */
    private void activateHeartBeatTimer()
    {
        m_timer = new Timer();
        m_timer.scheduleAtFixedRate(new HeartBeatTask(), m_heartBeatInSeconds * 1000L, m_heartBeatInSeconds * 1000L);
    }

    boolean isFloatingLicense()
    {
        return m_ticketId != null;
    }

    /**
     * Sends one heart beat with the current id and magic, then reads m_lastResponse. RENEWED keeps
     * the ticket, OK replaces id and magic with the reply's values, NONE only counts a failed
     * beat, and any other code cancels the timer and counts as an error. Returns true unless such
     * a code arrived, and false without a request once the ticket is released.
     */
    private boolean heartBeat(final OperationResultWithOutcome<Map<String, String>> result, final boolean reportError)
    {
        assert result != null : "Parameter 'result' of method 'heartBeat' must not be null";

        boolean errorOccurred = false;

        // Same lock as releaseTicket, so a release cannot interleave with a beat's post and ticket
        // update.
        synchronized (this)
        {
            if (m_ticketReleased)
            {
                return false;
            }

            final Map<String, String> formparams = initializeParameters();
            formparams.put("id", m_ticketId);
            formparams.put("magic", m_ticketMagic);

            post(result, "/license_contracts/heart_beat", formparams);
            final Map<String, String> props = result.getOutcome();

            switch (m_lastResponse)
            {
            case RENEWED:
                m_failedHeartBeats = 0;
                break;

            case "OK":
                m_failedHeartBeats = 0;
                m_ticketId = props.get(TICKET_ID);
                m_ticketMagic = props.get(TICKET_MAGIC);
                break;

            case NONE:
                ++m_failedHeartBeats;
                if (m_failedHeartBeats < 2)
                {
                }
                break;

            default:
                if (m_timer != null)
                {
                    m_timer.cancel();
                    m_timer = null;
                }
                errorOccurred = true;
                break;
            }
        }
        // The consumer is called after the lock is released; only HeartBeatTask asks for
        // reporting, while refetchLicense does not.
        if (errorOccurred && reportError)
        {
            // The reason is the server's reply code, or a connection message if the status is
            // NONE.
            m_lostLicenseEventConsumer.accept(m_lastResponse.equals(NONE) ? "Lost license server connection" : m_lastResponse);
        }

        // After a successful beat with no timer, for example a refetchLicense call after an error
        // cancelled it, the schedule starts again; a NONE reply also counts as success here.
        if (!errorOccurred && m_timer == null)
        {
            activateHeartBeatTimer();
        }

        return !errorOccurred;
    }

    /**
     * Sets the released flag before anything else, so heart beats stop even when there is no
     * ticket. With a ticket, it cancels the timer and posts release_ticket; that request's result
     * is discarded, so a failed release is not reported.
     */
    synchronized void releaseTicket()
    {
        m_ticketReleased = true;
        if (m_ticketId == null)
        {
            assert m_timer == null : "Timer should not exist here";
            return;
        }

        if (m_timer != null)
        {
            m_timer.cancel();
        }

        final Map<String, String> formparams = initializeParameters();
        formparams.put("id", m_ticketId);
        formparams.put("magic", m_ticketMagic);

        final OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license release ticket");
        post(result, "/license_contracts/release_ticket", formparams);
    }

    /**
     * Performs one immediate heart beat without calling the lost-license consumer; true means no
     * error code came back, and a success may restart the timer.
     */
    boolean refetchLicense()
    {
        final OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license heart beat");
        return heartBeat(result, false);
    }

    /**
     * Runs on the Timer's thread; every run reports failures to the lost-license consumer.
     */
    private class HeartBeatTask extends TimerTask
    {
        @Override
        public void run()
        {
            final OperationResultWithOutcome<Map<String, String>> result = new OperationResultWithOutcome<>("Floating license heart beat");
            heartBeat(result, true);
        }
    }
}
