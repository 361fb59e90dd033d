/*
 * Runs the visualizer's requests against a Kernel and checks the XML or bytes they return. The
 * helpers put the visualizer_ignore header on every active:visualizer request, so reading the list
 * or a view adds no trace of its own. Tests find trace hashes by matching the hash elements in the
 * list from active:visualizerData. Requests inside a trace are numbered depth first, with the root
 * as 0, as laid out for the test traffic. The last test checks that numbering directly on
 * getRequestCapture, using a trace built by hand.
 */
package org.teldafen.dorvitor.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dorvitor.container.Kernel;
import org.dorvitor.container.Request;
import org.dorvitor.container.Response;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.junit.Before;
import org.junit.Test;

// The visualizer endpoint's jobs, each through the kernel with the module deployed from module.xml.
public class VisualizerAccessorTest {

    /**
     * The identifier under which the traffic root is listed; the check escapes its & as &amp; to
     * match the XML.
     */
    private static final String TRAFFIC = "active:xslt?operator=res:/estylesheets/styleTraces.xsl&operand=active:visualizerData";
    private Kernel mKernel;

    @Before
    public void setUp() throws Exception {
        mKernel = new Kernel();
        // These three calls run in this order so that each test starts with no traces, a filter of
        // "" that lets every root through, and capture on.
        issue("active:visualizerClear");
        filter("");
        issue("active:visualizerStart");
    }

    // A root request as a transport issues it; the visualizer's own requests carry the ignore header.
    private Response issue(String aIdentifier, Object... aArguments) throws Exception {
        Request request = mKernel.createRootRequest(aIdentifier, null);
        // Arguments come in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. A String value goes through addArgument. Any other
        // value, such as the ByteArrayRepresentation of a saved zip, goes through
        // addArgumentByValue.
        for (int i = 0; i < aArguments.length; i += 2) {
            if (aArguments[i + 1] instanceof String) {
                request.addArgument((String) aArguments[i], (String) aArguments[i + 1]);
            } else {
                request.addArgumentByValue((String) aArguments[i], aArguments[i + 1]);
            }
        }
        // Only identifiers starting with active:visualizer get the header, so the active:xslt,
        // res:/ and foo:bar requests issued by the tests are captured.
        if (aIdentifier.startsWith("active:visualizer")) {
            request.setHeader("visualizer_ignore", Boolean.TRUE);
        }
        return mKernel.issueRoot(request, "test", "TEST " + aIdentifier);
    }

    private void filter(String aMatch) throws Exception {
        Request request = mKernel.createRootRequest("active:visualizerSetFilter", null);
        // The pattern is passed by value even though it is a String, whereas issue would send a
        // String through addArgument.
        request.addArgumentByValue("data", aMatch);
        request.setHeader("visualizer_ignore", Boolean.TRUE);
        mKernel.issueRoot(request, "test", "TEST filter");
    }

    private static byte[] bytes(Object aRepresentation) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ((IBinaryStreamRepresentation) aRepresentation).write(baos);
        return baos.toByteArray();
    }

    private String data(String... aArguments) throws Exception {
        Object rep = issue("active:visualizerData", (Object[]) aArguments).getRepresentation();
        // The reply may be a String or a binary stream; the stream's bytes are read as UTF-8 text.
        return rep instanceof String ? (String) rep : new String(bytes(rep), StandardCharsets.UTF_8);
    }

    // The test traffic: xslt of the trace list, giving 0 xslt, 1 res:/, 2 its transrept, 3 data, 4 moduleList, 5 transrept.
    private String traffic() throws Exception {
        // The root is active:xslt rather than a visualizer identifier, so it is captured even
        // though its operand is active:visualizerData.
        issue("active:xslt", "operator", "res:/estylesheets/styleTraces.xsl", "operand", "active:visualizerData");
        return lastHash();
    }

    private List<String> hashes() throws Exception {
        List<String> result = new ArrayList<String>();
        // Hashes keep the order in which the list gives them; only lowercase hex digits are
        // matched.
        Matcher m = Pattern.compile("<hash>([0-9a-f]+)</hash>").matcher(data());
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    private String lastHash() throws Exception {
        List<String> hashes = hashes();
        // An empty list makes get(-1) throw IndexOutOfBoundsException.
        return hashes.get(hashes.size() - 1);
    }

    private String fails(String aIdentifier, Object... aArguments) throws Exception {
        try {
            // Only NKFException is caught and turned into its message; any other exception passes
            // out. A request that succeeds fails the test, so the return after fail is never
            // reached.
            issue(aIdentifier, aArguments);
        } catch (NKFException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void startAndStopSwitchCapture() throws Exception {
        String hash = traffic();
        // The trace view holds the stylesheet's res:/ request, which shows that the xslt traffic
        // was captured.
        assertTrue(data("trace", hash).contains("<identifier>res:/estylesheets/styleTraces.xsl</identifier>"));
        issue("active:visualizerStop");
        traffic();
        // After stop, the second run of traffic adds nothing, which leaves only the trace from the
        // first run.
        assertEquals(1, hashes().size());
    }

    @Test
    public void filterCapturesOnlyMatchingRoots() throws Exception {
        // The filter is a regex, so the escaped dot matches only a literal dot; the list echoes
        // the pattern as it was given.
        filter("module\\.xml");
        issue("res:/module.xml");
        issue("res:/messages.properties");
        String list = data();
        assertTrue(list.contains("<match>module\\.xml</match>"));
        assertTrue(list.contains("<request>res:/module.xml</request>"));
        assertFalse(list.contains("messages.properties"));
    }

    @Test
    public void traceListShowsStateAndFinishedTraces() throws Exception {
        String hash = traffic();
        String list = data();
        // The list opens with the capture state, the filter and the monitor class, ahead of the
        // captured traces.
        assertTrue(list.startsWith("<?xml version='1.0' encoding='UTF-8'?><trace><enabled>true</enabled><match></match>"
                + "<impl>org.dorvitor.layer0.tools.EndpointMonitor</impl><captured><trace>"));
        assertTrue(list.contains("<request>" + TRAFFIC.replace("&", "&amp;") + "</request><hash>" + hash + "</hash>"));
        assertEquals(1, hashes().size());
    }

    @Test
    public void traceViewShowsTreeAndFullFields() throws Exception {
        // Without full, the view leaves out headers; passing full with an empty value adds the
        // fields checked below.
        String plain = data("trace", traffic());
        assertTrue(plain.contains("<index>2</index><identifier>res:/estylesheets/styleTraces.xsl</identifier><verb>TRANSREPT</verb>"));
        assertFalse(plain.contains("<headers>"));
        String full = data("trace", lastHash(), "full", "");
        for (String field : new String[]{"<priority>NORMAL</priority>", "<headers>", "<reqctx><level><space>", "<endpoint>",
                "<usermeta><value key='mime'>text/html</value>", "<expiry>", "<costl>1</costl>", "<isCachable>"}) {
            assertTrue(field, full.contains(field));
        }
        // a transrept whose primary response holds nothing: it fails, but its capture stays
        Request transrept = mKernel.createRootRequest("var:dummy", null);
        transrept.setVerb(32);
        transrept.addPrimaryArgumentFromResponse(new Response(null));
        transrept.setRepresentationClass(String.class);
        // issueRoot is expected to throw here; the exception is dropped because only the capture
        // left in the list is checked.
        try {
            mKernel.issueRoot(transrept, "test", "TEST transrept");
        } catch (NKFException e) {
        }
        assertTrue(data("trace", lastHash(), "full", "").contains("<primary><pC>null</pC></primary>"));
    }

    @Test
    public void cachabilityStatusFollowsExpiryAndCache() throws Exception {
        String first = data("trace", traffic(), "full", "");
        // the root used the expiring trace list; the stylesheet resource is cachable
        assertTrue(first.contains("<isCachable>false</isCachable><cachableStatus>Response is expired </cachableStatus>"));
        assertTrue(first.contains("<isCachable>true</isCachable><cachableStatus>Response is cachable</cachableStatus>"));
        // A second run of the same traffic finds the stylesheet in the cache, which the view marks
        // with a cached element.
        String second = data("trace", traffic());
        assertTrue(second.contains("<cached/>"));
        assertTrue(second.contains("<isCachable>true</isCachable><cachableStatus>Response is retrieved from cache</cachableStatus>"));
        // the response view of the cached stylesheet document transrepts it with a request of its own
        Request view = mKernel.createRootRequest("active:visualizerData", null);
        view.addArgument("trace", lastHash());
        view.addArgument("response", "1");
        mKernel.issueRoot(view, "test", "TEST view");
        String third = data("trace", lastHash(), "full", "");
        assertTrue(third.contains("<isCachable>false</isCachable><cachableStatus>TRANSREPT requests are not cachable</cachableStatus>"));
    }

    @Test
    public void unresolvableRequestShowsAsResolutionFailure() throws Exception {
        // The failing request still leaves a trace, and its request 0 lists the space where
        // resolution was tried.
        assertTrue(fails("foo:bar").contains("foo:bar"));
        String hash = lastHash();
        assertTrue(data("trace", hash).contains("<identifier>foo:bar</identifier><verb>SOURCE</verb>"));
        assertTrue(data("trace", hash).contains("<rfe/>"));
        assertTrue(data("trace", hash, "detail", "0").contains("<resolve><resolution><space>"));
    }

    @Test
    public void detailShowsRequestParentAndResolution() throws Exception {
        // Index 4 is active:moduleList. Its parent is request 3, the active:visualizerData
        // operand, and it was resolved through the visualizer's space and then host.
        String detail = data("trace", traffic(), "detail", "4");
        assertTrue(detail.contains("<requestIndex>4</requestIndex><trace><index>4</index><identifier>active:moduleList</identifier>"));
        assertTrue(detail.contains("<parentRequestId>active:visualizerData</parentRequestId><parentRequestVerb>SOURCE</parentRequestVerb>"
                + "<parentRequestIndex>3</parentRequestIndex>"));
        assertTrue(detail.contains("<resolve><resolution><space>urn:org:teldafen:dorvitor:visualizer:space</space><space>host</space>"
                + "<endpoint>active:moduleList</endpoint></resolution></resolve>"));
    }

    @Test
    public void responseAndPrimaryKeepTheirContent() throws Exception {
        String hash = traffic();
        // Request 0 is the xslt root, and its HTML keeps the text/html mime. Request 2 is the
        // transrept whose primary is the stylesheet. Request 1 is the res:/ source, which has no
        // primary, so asking for its primary gives no representation.
        Response response = issue("active:visualizerData", "trace", hash, "response", "0");
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(bytes(response.getRepresentation()), StandardCharsets.UTF_8).startsWith("<html>"));
        Response primary = issue("active:visualizerData", "trace", hash, "primary", "2");
        assertTrue(new String(bytes(primary.getRepresentation()), StandardCharsets.UTF_8).contains("<xsl:stylesheet"));
        assertEquals(null, issue("active:visualizerData", "trace", hash, "primary", "1").getRepresentation());
    }

    @Test
    public void unknownTraceAndRequestIndexFail() throws Exception {
        String hash = traffic();
        assertEquals("Trace not found", fails("active:visualizerData", "trace", "deadbeef"));
        // The traffic has requests 0 to 5, so 6 is past the last one and fails the same way for
        // detail and for response.
        assertEquals("RequestCapture not found in trace", fails("active:visualizerData", "trace", hash, "detail", "6"));
        assertEquals("RequestCapture not found in trace", fails("active:visualizerData", "trace", hash, "response", "6"));
    }

    private byte[] save(String aHash) throws Exception {
        Response response = issue("active:visualizerData", "trace", aHash, "save", "/save");
        assertEquals("application/zip", response.getMimeType());
        return bytes(response.getRepresentation());
    }

    @Test
    public void saveWritesEveryRequest() throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(save(traffic())));
        List<String> names = new ArrayList<String>();
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            names.add(entry.getName());
        }
        // Entries are written in request order; only requests 2 and 5, the transrepts, add a
        // primary/N entry with its mime.
        assertEquals("[trace.xml, index.xml, detail/0.xml, response/0, response/0.mime, detail/1.xml, response/1, response/1.mime,"
                + " detail/2.xml, response/2, response/2.mime, primary/2, primary/2.mime, detail/3.xml, response/3, response/3.mime,"
                + " detail/4.xml, response/4, response/4.mime, detail/5.xml, response/5, response/5.mime, primary/5, primary/5.mime]",
                names.toString());
    }

    @Test
    public void loadServesTheSavedTraceAndRejectsDuplicates() throws Exception {
        String hash = traffic();
        String index = data("trace", hash);
        String detail = data("trace", hash, "detail", "3");
        byte[] zip = save(hash);
        // The trace is still captured, so loading its zip is refused; after clear, the same zip
        // loads and is marked imported.
        assertEquals("This trace is already captured or imported", fails("active:visualizerLoad", "data", new ByteArrayRepresentation(zip)));
        issue("active:visualizerClear");
        issue("active:visualizerLoad", "data", new ByteArrayRepresentation(zip));
        assertTrue(data().contains("<hash>" + hash + "</hash><imported/>"));
        // The imported views equal the captured ones as Strings. Only the error for a missing
        // index differs, because LoadedTrace names the zip entry.
        assertEquals(index, data("trace", hash));
        assertEquals(detail, data("trace", hash, "detail", "3"));
        assertEquals("text/html", issue("active:visualizerData", "trace", hash, "response", "0").getMimeType());
        assertEquals("detail/6.xml not found in trace", fails("active:visualizerData", "trace", hash, "detail", "6"));
        assertEquals("This trace is already captured or imported", fails("active:visualizerLoad", "data", new ByteArrayRepresentation(zip)));
    }

    @Test
    public void clearAndDeleteDropCapturedAndImportedTraces() throws Exception {
        String hash = traffic();
        byte[] zip = save(hash);
        String other = traffic();
        // "0" matches no hash, so Delete leaves both traces in place.
        issue("active:visualizerData", "action", "Delete", "data", "0");
        assertEquals(2, hashes().size());
        issue("active:visualizerData", "action", "Delete", "data", hash);
        assertEquals("[" + other + "]", hashes().toString());
        issue("active:visualizerLoad", "data", new ByteArrayRepresentation(zip));
        // Delete also drops a trace that was imported rather than captured.
        issue("active:visualizerData", "action", "Delete", "data", hash);
        assertEquals("[" + other + "]", hashes().toString());
        issue("active:visualizerLoad", "data", new ByteArrayRepresentation(zip));
        // Clear empties imported traces as well.
        issue("active:visualizerClear");
        assertTrue(hashes().isEmpty());
    }

    @Test
    public void traceIdsOfNegativeHashesAreFound() throws Exception {
        String hash = "";
        // Traces are issued until one gets an eight-digit hash, with at most 40 tries. That hash
        // must then be found both by innerGetTraceForHash on the monitor instance and through the
        // trace view.
        for (int i = 0; i < 40 && hash.length() < 8; i++) {
            issue("res:/module.xml");
            hash = lastHash();
        }
        assertEquals(8, hash.length());
        assertNotNull(VisualizerAccessor.innerGetTraceForHash(
                org.dorvitor.layer0.util.Layer0Factory.getMonitorInstance(), hash));
        assertTrue(data("trace", hash).contains("<identifier>res:/module.xml</identifier>"));
    }

    private static EndpointMonitor.RequestCapture capture(EndpointMonitor.RequestCapture aParent, boolean aIgnore) {
        // Each capture is finished at once with an empty response. aIgnore puts visualizer_ignore
        // on that response, which is the mark the numbering skips.
        EndpointMonitor.RequestCapture capture = new EndpointMonitor.RequestCapture(null, aParent);
        Response response = new Response(null);
        if (aIgnore) {
            response.setHeader("visualizer_ignore", Boolean.TRUE);
        }
        capture.finish(null, response, null, false);
        return capture;
    }

    @Test
    public void requestNumberingSkipsIgnoredSubtrees() throws Exception {
        EndpointMonitor.RequestTrace trace = new EndpointMonitor.RequestTrace(null, null, null);
        // The tree is root to a to a1, a to an ignored capture to its child, and root to b.
        // Depth-first numbering gives a 1, a1 2 and b 3, while the ignored capture and its child
        // get no number, so 4 fails.
        EndpointMonitor.RequestCapture a = capture(trace.getRoot(), false);
        EndpointMonitor.RequestCapture a1 = capture(a, false);
        capture(capture(a, true), false);
        EndpointMonitor.RequestCapture b = capture(trace.getRoot(), false);
        assertSame(a, VisualizerAccessor.getRequestCapture(trace, 1));
        assertSame(a1, VisualizerAccessor.getRequestCapture(trace, 2));
        assertSame(b, VisualizerAccessor.getRequestCapture(trace, 3));
        try {
            VisualizerAccessor.getRequestCapture(trace, 4);
            fail("numbered an ignored request");
        } catch (NKFException e) {
        }
    }
}
