/*
 * Drives the explorer through real HTTP calls to one server, started for the whole class on a port
 * the system picks. Before each test, one form post clears the traces with an empty filter and a
 * second starts capture. Every call goes through request, which keeps the connection in
 * mConnection so a test can read the status, content type or headers of the last reply. Traces are
 * found by loading a path and then taking the last viewTrace hash on the list page. The transport
 * marks /tools/ paths with visualizer_ignore, so explorer pages are not traced themselves.
 */
package org.teldafen.dorvitor.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.HttpTransport;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The explorer's pages, through the started HTTP transport.
public class VisualizerExplorerTest {

    private static final String EXPLORER = "/tools/ae/view/visualizer";
    // the list page keeps the stylesheet and module list cached: 0 xslt, 1 res:/, 2 data, 3 moduleList, 4 transrept
    private static final String TRAFFIC = "/active:xslt?operator=res:/estylesheets/styleTraces.xsl&operand=active:visualizerData";
    private static HttpServer sServer;
    private HttpURLConnection mConnection;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which request reads back from the server
        // address.
        sServer = HttpTransport.start(0);
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        sServer.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        post("action2=clear&match=");
        post("action2=start");
    }

    private String request(String aPath, String aContentType, byte[] aBody) throws IOException {
        mConnection = (HttpURLConnection) new URL("http://localhost:" + sServer.getAddress().getPort() + aPath).openConnection();
        // Redirects are not followed, so the 302 and its Location from deleteTrace stay visible to
        // the test.
        mConnection.setInstanceFollowRedirects(false);
        if (aBody != null) {
            mConnection.setDoOutput(true);
            mConnection.setRequestProperty("Content-Type", aContentType);
            mConnection.getOutputStream().write(aBody);
        }
        // Replies of 400 and above are read from the error stream, for example the 500 that
        // carries "Trace not found".
        InputStream in = mConnection.getResponseCode() < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
        // ISO-8859-1 maps each byte to one char, so a downloaded zip held as a String turns back
        // into the same bytes in upload.
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private String get(String aPath) throws IOException {
        return request(aPath, null, null);
    }

    private String post(String aForm) throws IOException {
        return request(EXPLORER, "application/x-www-form-urlencoded", aForm.getBytes(StandardCharsets.UTF_8));
    }

    private String upload(String aZip) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body has two parts under boundary b: the action2 field set to upload, then a file
        // part named upload. The filename attribute makes the transport keep that part as bytes.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"action2\"\r\n\r\nupload\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"upload\"; filename=\"t.zip\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(aZip.getBytes(StandardCharsets.ISO_8859_1));
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return request(EXPLORER, "multipart/form-data; boundary=b", body.toByteArray());
    }

    // The hash of the last trace listed.
    private String traced(String aPath) throws IOException {
        get(aPath);
        // The list page is fetched after the path, and the last match wins, giving the last trace
        // on the list.
        Matcher m = Pattern.compile("viewTrace/([0-9a-f]+)").matcher(get(EXPLORER));
        String hash = null;
        while (m.find()) {
            hash = m.group(1);
        }
        return hash;
    }

    @Test
    public void traceListFormsSwitchClearAndFilter() throws Exception {
        assertTrue(post("action2=stop").contains("Capture: <b>off</b>"));
        get("/res:/module.xml");
        // With capture off, the request for module.xml leaves no viewTrace link.
        assertFalse(get(EXPLORER).contains("viewTrace/"));
        assertTrue(post("action2=start").contains("Capture: <b>on</b>"));
        // The filter now matches only messages, so the later module.xml request is left out and
        // only messages.properties is listed.
        assertTrue(post("match=messages").contains("<input name=\"match\" value=\"messages\"/>"));
        get("/res:/module.xml");
        get("/res:/messages.properties");
        String list = get(EXPLORER);
        assertFalse(list.contains("module.xml"));
        assertTrue(list.contains("<td>res:/messages.properties</td>"));
        assertFalse(post("action2=clear").contains("viewTrace/"));
    }

    @Test
    public void clearingTheCacheEndsCachedAnswers() throws Exception {
        get("/res:/module.xml");
        // The first get fills the cache, so the request made inside traced is answered from it;
        // after action2=cache, the same request is worked out again.
        assertTrue(get(EXPLORER + "/viewTrace/" + traced("/res:/module.xml")).contains("(cached)"));
        post("action2=cache");
        assertFalse(get(EXPLORER + "/viewTrace/" + traced("/res:/module.xml")).contains("(cached)"));
    }

    @Test
    public void traceTreeWholeOrRooted() throws Exception {
        String hash = traced(TRAFFIC);
        String whole = get(EXPLORER + "/viewTrace/" + hash);
        assertTrue(whole.contains("0: <a href=\"" + EXPLORER + "/viewRequest/" + hash + "/0\">active:xslt?operator="));
        assertTrue(whole.contains("3: <a href=\"" + EXPLORER + "/viewRequest/" + hash + "/3\">active:moduleList</a>"));
        // Rooted at request 2, the tree holds its subrequest 3 but not root 0 above it.
        String rooted = get(EXPLORER + "/viewTrace/" + hash + "/2");
        assertTrue(rooted.contains("/viewRequest/" + hash + "/3\""));
        assertFalse(rooted.contains("/viewRequest/" + hash + "/0\""));
        // An unknown hash comes back as a 500 whose plain-text body is the exception's message.
        assertEquals("Trace not found", get(EXPLORER + "/viewTrace/deadbeef"));
        assertEquals(500, mConnection.getResponseCode());
    }

    @Test
    public void requestPageShowsSubrequestsParentAndResolution() throws Exception {
        String hash = traced(TRAFFIC);
        // Request 2 is active:visualizerData. Its parent is root 0 through SOURCE, and its
        // resolution starts in the transport's httpExchange space.
        String page = get(EXPLORER + "/viewRequest/" + hash + "/2");
        assertTrue(page.contains("<h1>Request 2: active:visualizerData</h1>"));
        assertTrue(page.contains("<h2>Subrequests</h2><ul><li>3: <a href=\"" + EXPLORER + "/viewRequest/" + hash + "/3\">active:moduleList"));
        assertTrue(page.contains("<a href=\"" + EXPLORER + "/viewRequest/" + hash + "/0\">SOURCE active:xslt?"));
        assertTrue(page.contains("<li>space: httpExchange</li>"));
    }

    @Test
    public void callstackIsTheChainFromTheRoot() throws Exception {
        String hash = traced(TRAFFIC);
        String page = get(EXPLORER + "/viewCallstack/" + hash + "/3");
        // The chain holds only the requests from root 0 down to 3, so it skips 1, which is not on
        // that path.
        assertTrue(page.matches(".*<ol><li>0: .*</li><li>2: .*</li><li>3: .*</li></ol>.*"));
    }

    @Test
    public void responseAndPrimaryKeepTheirMimeType() throws Exception {
        String hash = traced(TRAFFIC);
        assertTrue(get(EXPLORER + "/viewResponse/" + hash + "/0").startsWith("<html>"));
        assertEquals("text/html", mConnection.getContentType());
        // Request 4 is the transrept of the trace list, so its primary is the list XML carrying
        // the capture state.
        assertTrue(get(EXPLORER + "/viewPrimary/" + hash + "/4").contains("<enabled>true</enabled>"));
    }

    @Test
    public void savedTraceDownloadsAndUploadsAsImported() throws Exception {
        String hash = traced(TRAFFIC);
        String index = get(EXPLORER + "/viewTrace/" + hash);
        // The zip is kept as an ISO-8859-1 String so that upload can send back the same bytes.
        String zip = get(EXPLORER + "/saveTrace/" + hash);
        assertEquals("attachment; filename=dorvitor_trace_" + hash + ".zip", mConnection.getHeaderField("Content-Disposition"));
        assertEquals("application/zip", mConnection.getContentType());
        post("action2=clear");
        // After clear, the trace exists only as imported, and its pages must match the ones
        // recorded while it was captured.
        assertTrue(upload(zip).contains("(imported)"));
        assertEquals(index, get(EXPLORER + "/viewTrace/" + hash));
        assertTrue(get(EXPLORER + "/viewRequest/" + hash + "/2").contains("<h1>Request 2: active:visualizerData</h1>"));
        assertTrue(get(EXPLORER + "/viewResponse/" + hash + "/0").startsWith("<html>"));
        assertEquals("text/html", mConnection.getContentType());
    }

    @Test
    public void deleteRemovesTheTraceAndRedirects() throws Exception {
        String hash = traced(TRAFFIC);
        get(EXPLORER + "/deleteTrace/" + hash);
        // Deleting answers with a 302 back to the list page rather than with a body.
        assertEquals(302, mConnection.getResponseCode());
        assertEquals(EXPLORER, mConnection.getHeaderField("Location"));
        assertFalse(get(EXPLORER).contains(hash));
    }
}
