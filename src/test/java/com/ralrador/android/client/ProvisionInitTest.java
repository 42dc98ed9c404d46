/*
 * Tests how the provisioning client reads the server's reply to its INITIALIZATION request. The
 * first test runs a local HTTP server that answers the first request with an init reply and each
 * later one with a download reply that refuses the code. It then checks that the init reply's
 * session ID reaches the second request along with the expected authentication token. The other
 * tests give InitRespParser a parsed document directly and expect a DvException with a given
 * reason.
 */
package com.ralrador.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/**
 * The INITIALIZATION reply of the provisioning server:
 * {@code <initResponse statusCode=".." sessionID=".." serverNonce=".."/>}.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionInitTest {

    @Test
    public void sessionAndNonceOfTheInitReplyAuthenticateTheDownload() throws Exception {
        final List<String> requests = new ArrayList<String>();
        final String[] replies = {
                "<initResponse statusCode=\"100\" sessionID=\"S-42\" serverNonce=\"0123456789ABCDEF\"/>",
                "<downloadResponse statusCode=\"301\"/>" };
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ps/", exchange -> {
            InputStream in = exchange.getRequestBody();
            requests.add(new String(in.readAllBytes(), "UTF-8"));
            // requests.size() already counts this request, so the first request gets replies[0]
            // and any later one gets replies[1].
            byte[] body = replies[Math.min(requests.size(), 2) - 1].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Hashes through Bouncy Castle, the app's path without the native crypto library.
        boolean fips = MascClientApi.FIPS_MODE;
        // The mode is forced off here and restored in finally, so the change does not leak into
        // other tests.
        MascClientApi.FIPS_MODE = false;
        try {
            new ProvisionAgent("http://127.0.0.1:" + server.getAddress().getPort() + "/ps/")
                    .prov_cred(null, "ABCD1234", "");
            fail("the download reply refuses the code");
        } catch (DvException e) {
            // The download reply's status 301 surfaces as reason 0x8301, just as status 401 gives
            // 0x8401 below.
            assertEquals(0x8301, e.getReason());
        } finally {
            MascClientApi.FIPS_MODE = fips;
            server.stop(0);
        }
        // Exactly two requests must arrive: the init exchange and the refused download, with
        // nothing after it.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).contains("type=\"INITIALIZATION\""));
        assertTrue(requests.get(0).contains(
                "<clientIdentifier>0148280E55C0FD9853EB70FEC91A527BCF676C87</clientIdentifier>"));
        assertTrue(requests.get(1).contains("sessionID=\"S-42\""));
        // The expected token is fixed for the code ABCD1234 and the nonce that the init reply
        // carried.
        assertTrue(requests.get(1).contains(
                "<authenticationToken format=\"HPASS_SHA1\">ADA83722D4786F26F0135C1D235E660916BBF4C8</authenticationToken>"));
    }

    @Test
    public void refusedStatusIsTheServersError() {
        assertReason(0x8401, "<initResponse statusCode=\"401\"/>");
    }

    @Test
    public void replyWithoutNonceIsRefused() {
        assertReason(DvException.DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SERVER_NONCE,
                "<initResponse statusCode=\"100\" sessionID=\"S-42\"/>");
    }

    @Test
    public void otherRootOrNoXmlIsABadInitResponse() {
        assertReason(DvException.DVZ_REASON_CPP_RESP_BAD_INIT_RESPONSE, "<downloadResponse statusCode=\"100\"/>");
        // A null document, as when there is no XML at all, gets the same reason as a wrong root
        // element.
        assertReason(DvException.DVZ_REASON_CPP_RESP_BAD_INIT_RESPONSE, null);
    }

    private static void assertReason(int reason, String xml) {
        try {
            Document doc = xml == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            new InitRespParser(doc).parse();
            fail("accepted " + xml);
        } catch (DvException e) {
            // Only the DvException's reason is compared; any other exception becomes a test
            // failure.
            assertEquals(reason, e.getReason());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
