/*
 * Serves a trace visualizer over the request traces an EndpointMonitor captures and over traces
 * loaded from saved archives. onSource reads the action argument and either changes the monitor
 * (start, stop, clear, filter), adds or deletes a trace, or answers a Data request with an XML
 * view, a single response body or a zip of a whole trace. Each trace is named by a hex hash of its
 * start time XOR its root request's hashCode; writeTraceSummary writes it and innerGetTraceForHash
 * and deleteTrace recompute it to match, trying captured traces before loaded ones. Requests
 * inside a trace are named by a pre-order index over the capture tree that skips captures marked
 * visualizer_ignore, and recurseCountRC, recurseCaptureIndices and writeRequest all walk the tree
 * in that order. The loaded-trace list and the date format are shared state guarded by this
 * accessor's lock.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dorvitor.container.IKernel;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.scheduler.ResolutionFailureException;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.util.SynchronousRequestee;
import org.w3c.dom.Document;

/**
 * Instance state is the loaded-trace list, the timestamp format and the timings flag. The first
 * two are read and changed only under the instance lock, while mTimings is rewritten at the start
 * of each onSource call.
 */
public class VisualizerAccessor extends StandardAccessorImpl {

    // Not thread-safe: used only under this accessor's lock.
    private SimpleDateFormat mTimestampFormat = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss.SSS");
    /**
     * Key looked up in a root request's headers and in each sub-request response's user metadata.
     * A hit hides that capture from the trace list and from the index numbering, so requests
     * marked with it never appear in the views.
     */
    private final static String VISUALIZER_IGNORE = "visualizer_ignore";
    /**
     * This stays null until the first Load and goes back to null on Clear. Read and changed only
     * under this accessor's lock.
     */
    private List<LoadedTrace> mLoadedTraces;
    /**
     * Formats relative-time figures with at most two decimals and no trailing zeros, so 33.3333
     * prints as "33.33" and 25.0 as "25".
     */
    private static NumberFormat sDecimalFormat = new DecimalFormat("0.##");
    /**
     * Text written where a class name, user-metadata value or stored body is absent, both in the
     * XML views and in the zip entries.
     */
    private static String NULL_STRING = "null";
    /**
     * True when the monitor is a subclass rather than the plain EndpointMonitor class.
     * writeRequest adds the t- and e- timing fields and the cachableTool hint only when this is
     * true.
     */
    private boolean mTimings;
    
    /**
     * Declaring the accessor thread safe means calls may run at once, which is why the
     * loaded-trace list and the date format are touched only inside synchronized blocks or
     * methods.
     */
    public VisualizerAccessor() {
        declareThreadSafe();
        declareDescription("visualizes stuff");
    }

    /**
     * Dispatches on the action argument, falling back to action2 when action is absent. For Data
     * the view is chosen by the first argument present, in the order detail, response, primary,
     * save, then the plain trace view, which is full when a full argument exists; with no trace
     * argument the whole trace list is returned. The control actions do not call
     * createResponseFrom, and an action matching no branch does nothing.
     */
    public void onSource(INKFRequestContext aHelper) throws Exception {
        // get hold of the raw [ntk-layer-0] monitor object
        EndpointMonitor monitor = (EndpointMonitor) Layer0Factory.getMonitorInstance();

        if (monitor == null) {
            throw new NKFException("EndpointMonitor not initialised");
        }
        // Compared by exact class, so any subclass of EndpointMonitor turns timings on. The field
        // is overwritten on every call before any view reads it.
        mTimings = monitor.getClass() != EndpointMonitor.class;
        // Sourced on every call, even for control actions. The views use it to map representation
        // classes, endpoints and spaces to deployed-module hashes and names.
        IRepDeployedModules dmr = (IRepDeployedModules) aHelper.source("active:moduleList", IRepDeployedModules.class);
        String action = aHelper.getThisRequest().getArgumentValue("action");
        if (action == null) {
            action = aHelper.getThisRequest().getArgumentValue("action2");
        }
        if (action.equals("Data")) {
            INKFRequestReadOnly req = aHelper.getThisRequest();
            String trace = req.getArgumentValue("trace");
            // Without a trace id the answer is the summary list of every finished captured trace
            // and every loaded trace.
            if (trace == null) {
                generateTracesView(aHelper, monitor);
            } else {
                // Only the first matching argument is honoured, so a request carrying both detail
                // and response gets the detail view. The value of detail, response or primary is
                // the request's index within the trace.
                if (req.argumentExists("detail")) {
                    String requestId = req.getArgumentValue("detail");
                    generateDetailView(aHelper, monitor, trace, requestId, dmr);
                } else if (req.argumentExists("response")) {
                    String requestId = req.getArgumentValue("response");
                    generateResponseView(aHelper, monitor, trace, requestId, false);
                } else if (req.argumentExists("primary")) {
                    String requestId = req.getArgumentValue("primary");
                    generateResponseView(aHelper, monitor, trace, requestId, true);
                } else if (req.argumentExists("save")) {
                    generateSaveResponse(aHelper, monitor, trace, dmr);
                } else {
                    if (req.argumentExists("full")) {
                        System.out.println("FULL");
                        generateTraceView(aHelper, monitor, trace, dmr, true);
                    } else {
                        generateTraceView(aHelper, monitor, trace, dmr, false);
                    }
                }
            }
        } else if (action.equals("Start")) {
            monitor.enableTrace(true);
        } else if (action.equals("Stop")) {
            monitor.enableTrace(false);
        } else if (action.equals("Clear")) {
            // The monitor's captures are cleared first, then the loaded list is dropped under the
            // lock, so the next Load creates a fresh list.
            monitor.clearCapturedTraces();
            synchronized (this) {
                mLoadedTraces = null;
            }
        } else if (action.equals("SetFilter")) {
            // need to set the filter here
            String filter = (String) aHelper.source("arg:data", String.class);
            // The filter text comes from the data argument as a String and replaces the monitor's
            // root-trace match. The trace list reports it back as the match element.
            monitor.setRootTraceMatch(filter);
        } else if (action.equals("Load")) {
            IBinaryStreamRepresentation rep = (IBinaryStreamRepresentation) aHelper.source("arg:data",
                    IBinaryStreamRepresentation.class);
            // The uploaded archive is read into a LoadedTrace before the lock is taken, so only
            // the duplicate check and the add run serialized.
            LoadedTrace lt = new LoadedTrace(rep, aHelper);
            synchronized (this) {
                // A hash already used by a captured or a loaded trace is refused with
                // EX_TRACE_DUPLICATE. Without this check, later lookups, which try captured traces
                // first, could reach a different trace than the one loaded.
                if (innerGetTraceForHash(monitor, lt.getHash()) != null || getLoadedTrace(lt.getHash()) != null) {
                    throw aHelper.createFormattedException("EX_TRACE_DUPLICATE", "MSG_TRACE_DUPLICATE", null, null, new Object[0]);
                }
                // Created lazily, so a null list means nothing has been loaded since start or
                // since the last Clear.
                if (mLoadedTraces == null) {
                    mLoadedTraces = new ArrayList<LoadedTrace>();
                }
                mLoadedTraces.add(lt);
            }
        } else if (action.equals("Delete")) {
            // The data argument holds the hex hash; deleteTrace tries loaded traces before
            // captured ones.
            String traceId = aHelper.getThisRequest().getArgumentValue("data");
            deleteTrace(monitor, traceId);
        }
    }

    /**
     * Builds the trace list as XML. It starts with the monitor's state (enabled, match,
     * implementation class), then one summary per finished captured trace, then each loaded trace
     * with the same fields. Synchronized because it reads mLoadedTraces and the shared date
     * format.
     */
    private synchronized void generateTracesView(INKFRequestContext aHelper, EndpointMonitor aMonitor) throws Exception {
        StringWriter sw = new StringWriter(2048);
        sw.write("<?xml version='1.0' encoding='UTF-8'?>");
        sw.write("<trace>");
        XMLUtils.writeEscaped(sw, "enabled", Boolean.toString(aMonitor.isTraceEnabled()));
        XMLUtils.writeEscaped(sw, "match", aMonitor.getRootTraceMatch());
        XMLUtils.writeEscaped(sw, "impl", aMonitor.getClass().getName());

        sw.write("<captured>");
        EndpointMonitor.RequestTrace[] traces = aMonitor.getCapturedTraces();
        for (int i = 0; i < traces.length; i++) {
            EndpointMonitor.RequestTrace t = traces[i];
            EndpointMonitor.RequestCapture r = t.getRoot();
            // A root without a response is still being captured. Skipping it here matches the
            // trace view and the save view, which refuse such a trace.
            if (r.getResponse() == null) {
                // not finished yet
                continue;
            }
            // Boolean.TRUE.equals is false for a missing header or any non-Boolean value, so only
            // a header holding exactly true hides the trace.
            if (Boolean.TRUE.equals(r.getRequestIn().getHeaders().getValue(VISUALIZER_IGNORE))) {
                // no visibility of my requests thank you very much
                continue;
            }
            writeTraceSummary(sw, t);
        }
        // Loaded traces supply their own stored timestamp, duration, root request and hash; no
        // hash is recomputed for them.
        if (mLoadedTraces != null) {
            for (int i = 0; i < mLoadedTraces.size(); i++) {
                LoadedTrace lt = mLoadedTraces.get(i);
                sw.write("<trace>");
                XMLUtils.writeEscaped(sw, "timestamp_raw", Long.toString(lt.getTimestamp()));
                XMLUtils.writeEscaped(sw, "timestamp", mTimestampFormat.format(new Date(lt.getTimestamp())));
                XMLUtils.writeEscaped(sw, "duration", Long.toString(lt.getDuration()));
                XMLUtils.writeEscaped(sw, "request", lt.getRootRequest());
                XMLUtils.writeEscaped(sw, "hash", lt.getHash());
                // The empty imported element is what tells a loaded trace apart from a captured
                // one in the list.
                sw.write("<imported/>");
                sw.write("</trace>");
            }
        }
        sw.write("</captured>");
        sw.write("</trace>");

        INKFResponse resp = aHelper.createResponseFrom(sw.toString());
        resp.setExpiry(0);
    }

    /**
     * Writes one trace summary, including the hash that every later lookup of this trace must
     * reproduce. The hash is the low 32 bits of start time XOR the root request's hashCode, in
     * lower-case hex: a start of 1000 (0x3e8) with hashCode 15 (0xf) gives 0x3e7, written as
     * "3e7". Synchronized for the shared date format; the lock is re-entered when
     * generateTracesView calls it.
     */
    private synchronized void writeTraceSummary(Writer aWriter, EndpointMonitor.RequestTrace aTrace) throws Exception {
        aWriter.write("<trace>");
        long time = aTrace.getStart();
        XMLUtils.writeEscaped(aWriter, "timestamp_raw", Long.toString(time));
        XMLUtils.writeEscaped(aWriter, "timestamp", mTimestampFormat.format(new Date(time)));
        // Duration is end minus start, in the same units as the start time. writeRequest uses the
        // same span as its 100 percent base.
        XMLUtils.writeEscaped(aWriter, "duration", Long.toString(aTrace.getEnd() - time));
        // The outgoing request is preferred and the incoming one is used only when there is no
        // outgoing request. innerGetTraceForHash and deleteTrace make the same choice, and the
        // hash match depends on it.
        IRequest req = aTrace.getRoot().getRequest();
        if (req == null) {
            req = aTrace.getRoot().getRequestIn();
        }
        XMLUtils.writeEscaped(aWriter, "request", req.getIdentifier().toString());
        int hash = (int) (time ^ req.hashCode());
        XMLUtils.writeEscaped(aWriter, "hash", Integer.toHexString(hash));
        aWriter.write("</trace>");
    }

    /**
     * A captured trace wins over a loaded one with the same hash. A captured trace whose root has
     * not returned is refused, since writeRequest writes nothing for a request without a response.
     * A hash found in neither place gets the formatted trace-not-found error.
     */
    private void generateTraceView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, IRepDeployedModules aDMR,
            boolean aFull) throws Exception {
        EndpointMonitor.RequestTrace trace = innerGetTraceForHash(aMonitor, aTraceId);
        Object o;
        if (trace != null) {
            if (trace.getRoot().getResponse() == null) {
                // in process of being captured
                throw new NKFException("trace not found");
            }
            o = generateTraceView(trace, aTraceId, aDMR, aFull);
        } else {
            LoadedTrace lt = getLoadedTrace(aTraceId);
            if (lt == null) {
                throw getTraceNotFoundException(aHelper);
            }
            o = lt.getTraceView(aHelper);
        }
        INKFResponse resp = aHelper.createResponseFrom(o);
        resp.setExpiry(0);
    }

    /**
     * Renders a captured trace as UTF-8 XML: the trace hash, the transport endpoint and context,
     * then the request tree from the root at index 0. aRecurse 2 makes writeRequest write every
     * descendant, and aFull adds headers, scope, primary and user-metadata details to each
     * request.
     */
    private IReadableBinaryStreamRepresentation generateTraceView(EndpointMonitor.RequestTrace aTrace, String aTraceHash,
            IRepDeployedModules aDMR, boolean aFull) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        OutputStreamWriter sw = new OutputStreamWriter(baos, "UTF-8");
        sw.write("<?xml version='1.0' ");
        sw.write(" encoding='UTF-8'?>");
        sw.write("<capture>");
        XMLUtils.writeEscaped(sw, "hash", aTraceHash);
        sw.write("<trace>");
        XMLUtils.writeEscaped(sw, "endpointShort", endpointShort(aTrace.getTransport()));
        sw.write("<resctx>");
        XMLUtils.writeEscaped(sw, "context", aTrace.getTransportContext().toString());
        sw.write("</resctx>");
        writeRequest(sw, 0, aTrace.getRoot(), aTrace, 2, aFull, aDMR);
        sw.write("</trace>");
        sw.write("</capture>");
        sw.flush();
        return new ByteArrayRepresentation(baos);
    }

    private void generateDetailView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, String aRequestId,
            IRepDeployedModules aDMR) throws Exception {
        // Tries captured traces first, then loaded ones; for a loaded trace the LoadedTrace
        // supplies the stored detail.
        EndpointMonitor.RequestTrace trace = innerGetTraceForHash(aMonitor, aTraceId);
        Object o;
        if (trace != null) {
            o = generateDetailView(aHelper, trace, aTraceId, aRequestId, aDMR);
        } else {
            LoadedTrace lt = getLoadedTrace(aTraceId);
            if (lt == null) {
                throw getTraceNotFoundException(aHelper);
            }
            o = lt.getTraceDetail(aHelper, aRequestId);
        }
        INKFResponse resp = aHelper.createResponseFrom(o);
        resp.setExpiry(0);
    }

    /**
     * Renders one request of a captured trace. The index is parsed from aRequestId, so a
     * non-numeric id throws NumberFormatException, and getRequestCapture throws NKFException past
     * the last index. The output holds the request in full with its direct sub-requests, its
     * parent, and a debug record of resolving the request again now.
     */
    private IReadableBinaryStreamRepresentation generateDetailView(INKFRequestContext aHelper, EndpointMonitor.RequestTrace aTrace,
            String aTraceId, String aRequestId, IRepDeployedModules aDMR) throws Exception {
        IKernel kernel = aHelper.getKernelContext().getKernel();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        OutputStreamWriter sw = new OutputStreamWriter(baos, "UTF-8");
        int index = Integer.parseInt(aRequestId);
        EndpointMonitor.RequestCapture capture = getRequestCapture(aTrace, index);
        IRequest req = capture.getRequestIn();
        if (capture.getRequest() != null) {
            // The clone made here, not the capture's own request, is the one the resolve replay
            // further down runs.
            if (req.getVerb() != 32 && capture.getRequest().getVerb() == 32) {
                // its an implicit transrept use the context of the original request not
                // the source request
                IRequestScopeLevel rctx = req.getRequestScope();
                req = RequestFactory.cloneWithScope(capture.getRequest(), rctx);
            }
        } else {
            // its a resolution failure so locate the request from the ResolutionFailureException
            Throwable t = (Throwable) capture.getResponse().getRepresentation();
            ResolutionFailureException rfe = (ResolutionFailureException) t.getCause();
            req = rfe.getRequest();
        }
        sw.write("<?xml version='1.0' ");
        sw.write(" encoding='UTF-8'?>");
        sw.write("<detail>");
        XMLUtils.writeEscaped(sw, "hash", aTraceId);
        XMLUtils.writeEscaped(sw, "root", aTrace.getRootRequest().getIdentifier().toString());
        XMLUtils.writeEscaped(sw, "requestIndex", aRequestId);
        // write the request out
        writeRequest(sw, index, capture, aTrace, 1, true, aDMR);
        // write the parent
        EndpointMonitor.RequestCapture parentCapture = capture.getParent();
        // A parent with no endpoint is treated as the top of the trace, so the transport endpoint
        // is named instead. Otherwise the parent's index comes from a tree walk; a parent that is
        // not found or is ignored leaves the default 0, which is also the root's index.
        if (parentCapture.getEndpoint() != null) {
            String parentEndpoint = endpointShort(parentCapture.getEndpoint());
            XMLUtils.writeEscaped(sw, "parentEndpoint", parentEndpoint);
            XMLUtils.writeEscaped(sw, "parentRequestId", parentCapture.getRequestIn().getIdentifier().toString());
            XMLUtils.writeEscaped(sw, "parentRequestVerb", RequestFactory.verbString(parentCapture.getRequestIn().getVerb()));
            int[] indices = getCaptureIndices(aTrace, new Object[]{parentCapture});
            if (indices.length > 0) {
                XMLUtils.write(sw, "parentRequestIndex", Integer.toString(indices[0]));
            }
        } else {
            XMLUtils.writeEscaped(sw, "parentEndpoint", endpointShort(aTrace.getTransport()));
        }
        // A fresh resolve request is issued for the request chosen above, with a TraceDebugCapture
        // attached. Whatever the capture records is converted to a DOM and embedded under resolve.
        // A failure is only printed, so the detail view still returns with whatever the capture
        // holds.
        TraceDebugCapture tdc = new TraceDebugCapture();
        IRequest resReq = RequestFactory.createResolveRequest(req, null, tdc, aHelper.getKernelContext().getThisKernelRequest(), null);
        try {
            kernel.synchronousRequest(resReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sw.write("<resolve>");
        Document tdcDoc = (Document) aHelper.transrept(tdc, Document.class);
        String tdcString = XMLUtils.toXML(tdcDoc, false, true);
        sw.write(tdcString);
        sw.write("</resolve>");
        sw.write("</detail>");
        sw.flush();
        return new ByteArrayRepresentation(baos);
    }

    /**
     * Answers with one body: the response of the indexed request, or with aPrimary its primary
     * argument. For a captured trace the MIME type from getResponseAndMime is set, and no response
     * is created when there is no primary or the body is null. Loaded traces supply the body
     * through LoadedTrace.getResponse.
     */
    private void generateResponseView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, String aRequestId,
            boolean aPrimary) throws Exception {
        EndpointMonitor.RequestTrace trace = innerGetTraceForHash(aMonitor, aTraceId);
        if (trace != null) {
            int index = Integer.parseInt(aRequestId);
            EndpointMonitor.RequestCapture capture = getRequestCapture(trace, index);
            Object[] ram = getResponseAndMime(aHelper, capture, aPrimary);
            if (ram != null && ram[0] != null) {
                aHelper.createResponseFrom(ram[0]).setMimeType((String) ram[1]);
            }
        } else {
            LoadedTrace lt = getLoadedTrace(aTraceId);
            if (lt == null) {
                throw getTraceNotFoundException(aHelper);
            }
            aHelper.createResponseFrom(lt.getResponse(aHelper, aRequestId, aPrimary));
        }
    }

    private static NKFException getTraceNotFoundException(INKFRequestContext aHelper) {
        return aHelper.createFormattedException("EX_TRACE_NOT_FOUND", "MSG_TRACE_NOT_FOUND", null, null, new Object[0]);
    }

    /**
     * Returns {representation, mime} for a capture. With aPrimary the response is the first value
     * of the outgoing request, and null is returned when there is none; otherwise it never returns
     * null. A null or binary-stream representation passes through with the mime user-metadata
     * value. Any other representation is converted by a verb 32 request, which also supplies the
     * mime. A failed conversion yields formatted MSG_NO_TRANSREPT text, and the mime ends
     * non-null, defaulting to text/plain.
     */
    private Object[] getResponseAndMime(INKFRequestContext aHelper, EndpointMonitor.RequestCapture aRC, boolean aPrimary) {
        IResponse resp;
        if (aPrimary) {
            Object[] values = aRC.getRequest() != null ? aRC.getRequest().getValues() : null;
            if (values == null || values.length <= 0 || values[0] == null) {
                return null;
            }
            resp = (IResponse) values[0];
        } else {
            resp = aRC.getResponse();
        }
        String mime = (String) resp.getMeta().getUserMetaData().getValue("mime");
        Object rep;
        if ((resp.getRepresentation() == null) || (resp.getRepresentation() instanceof IBinaryStreamRepresentation)) {
            // as is
            rep = resp.getRepresentation();
        } else {
            // need to transrept
            try {
                // The captured response is wrapped as the primary argument and
                // IBinaryStreamRepresentation is the requested class, so the result is a byte
                // stream the save zip can write.
                INKFRequest req = aHelper.createRequest("var:dummy");
                req.setVerb(32);
                req.addPrimaryArgumentFromResponse(aHelper.getKernelContext().wrapKernelResponse(resp));
                req.setRepresentationClass(IBinaryStreamRepresentation.class);
                INKFResponseReadOnly readOnlyResp = aHelper.issueRequestForResponse(req);
                mime = readOnlyResp.getMimeType();
                rep = readOnlyResp.getRepresentation();
            } catch (NKFException e) {
                // The fallback body names the class and the toString of the representation that
                // could not be converted, and the mime is forced to text/plain to match.
                String msg = aHelper.formatMessage("MSG_NO_TRANSREPT", new Object[]{
                        resp.getRepresentation().getClass().getName(), resp.getRepresentation().toString()});
                rep = new ByteArrayRepresentation(msg.getBytes());
                mime = "text/plain";
            }
        }

        // default is plain text
        if (mime == null) {
            mime = "text/plain";
        }
        return new Object[]{rep, mime};
    }

    /**
     * Strict form of innerGetTraceForHash for callers that handle only captured traces: a miss
     * throws the formatted trace-not-found error instead of returning null.
     */
    private EndpointMonitor.RequestTrace getTraceForHash(EndpointMonitor aMonitor, String aHash, INKFRequestContext aHelper)
            throws NKFException {
        EndpointMonitor.RequestTrace trace = innerGetTraceForHash(aMonitor, aHash);
        if (trace == null) {
            throw getTraceNotFoundException(aHelper);
        }
        return trace;
    }

    /**
     * Scans the captured traces for the one whose start XOR root-request hashCode equals the given
     * hex value, and returns the first match or null. The hash is parsed as a long and then
     * narrowed because Integer.toHexString writes negative ints as eight digits. "ffffffff"
     * overflows Integer.parseInt but parses to 4294967295 as a long, which narrows to -1, the
     * original int. Unfinished traces match too, so callers that need a finished one check the
     * root response themselves.
     */
    public static EndpointMonitor.RequestTrace innerGetTraceForHash(EndpointMonitor aMonitor, String aHash) {
        long hashLong = Long.parseLong(aHash, 16);
        int hashInt = (int) hashLong;
        EndpointMonitor.RequestTrace[] traces = aMonitor.getCapturedTraces();
        EndpointMonitor.RequestTrace trace = null;
        for (int i = 0; i < traces.length; i++) {
            EndpointMonitor.RequestTrace t = traces[i];
            EndpointMonitor.RequestCapture r = t.getRoot();
            long time = t.getStart();
            IRequest req = r.getRequest();
            if (req == null) {
                req = r.getRequestIn();
            }
            int requestHash = (int) (time ^ req.hashCode());
            if (requestHash == hashInt) {
                trace = t;
                break;
            }
        }
        return trace;
    }

    /**
     * Linear search of the loaded traces by exact string equality, under the lock. Returns null
     * when the list was never created or nothing matches; unlike the captured lookup, "3E7" would
     * not find "3e7".
     */
    private synchronized LoadedTrace getLoadedTrace(String aHash) {
        LoadedTrace result = null;
        if (mLoadedTraces != null) {
            for (int i = 0; i < mLoadedTraces.size(); i++) {
                LoadedTrace lt = mLoadedTraces.get(i);
                if (lt.getHash().equals(aHash)) {
                    result = lt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps a request index to its capture using the same pre-order numbering the views write. An
     * index past the last capture ends as an Integer count and becomes an NKFException, which the
     * save loop relies on to stop.
     */
    public static EndpointMonitor.RequestCapture getRequestCapture(EndpointMonitor.RequestTrace aTrace, int aIndex) throws NKFException {
        Object result = recurseCountRC(aTrace.getRoot(), 0, aIndex);
        if (result instanceof EndpointMonitor.RequestCapture) {
            return (EndpointMonitor.RequestCapture) result;
        } else {
            throw new NKFException("RequestCapture not found in trace");
        }
    }

    /**
     * Returns the capture numbered aIndex if it lies in this subtree; otherwise returns the last
     * number used in the subtree as an Integer, so the caller can keep counting. aCapture has
     * number aCount, and each non-ignored child gets the next number before its own subtree.
     * Example: a root has children A and B, and A has a child A1. Looking for 3, A is 1 and A1 is
     * 2, so A returns Integer 2; B then becomes 3 and is returned.
     */
    private static Object recurseCountRC(EndpointMonitor.RequestCapture aCapture, int aCount, int aIndex) {
        if (aCount == aIndex) {
            return aCapture;
        }
        int d = aCount;
        Iterator i = aCapture.getSubRequests().iterator();
        while (i.hasNext()) {
            EndpointMonitor.RequestCapture subReq = (EndpointMonitor.RequestCapture) i.next();
            // An ignored child uses no number and its whole subtree is skipped, just as
            // writeRequest gives the number back with aIndex - 1.
            if (subReq.getResponse().getMeta().getUserMetaData().getValue(VISUALIZER_IGNORE) == null) {
                d++;
                Object result = recurseCountRC(subReq, d, aIndex);
                if (result instanceof EndpointMonitor.RequestCapture) {
                    return result;
                } else {
                    d = ((Integer) result).intValue();
                }
            }
        }
        return new Integer(d);
    }

    /**
     * Finds the pre-order index of each given capture in one walk. Slots for captures that are not
     * found keep their default 0.
     */
    private int[] getCaptureIndices(EndpointMonitor.RequestTrace aTrace, Object[] aCaptures) {
        int[] result = new int[aCaptures.length];
        recurseCaptureIndices(aTrace.getRoot(), aCaptures, result, 0);
        return result;
    }

    /**
     * Returns the next free index after this subtree. An ignored capture returns aIndex unchanged,
     * so neither it nor its children use a number. Any exception while reading the ignore flag,
     * such as from a capture without a response, is swallowed and the capture is numbered as
     * usual. Matching is by identity.
     */
    private int recurseCaptureIndices(EndpointMonitor.RequestCapture aCapture, Object[] aCaptures, int[] aResults, int aIndex) {
        try {
            if (aCapture.getResponse().getMeta().getUserMetaData().getValue(VISUALIZER_IGNORE) != null) {
                return aIndex;
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < aCaptures.length; i++) {
            if (aCaptures[i] == aCapture) {
                aResults[i] = aIndex;
            }
        }
        int index = aIndex + 1;
        List children = aCapture.getSubRequests();
        for (int i = 0; i < children.size(); i++) {
            EndpointMonitor.RequestCapture child = (EndpointMonitor.RequestCapture) children.get(i);
            if (child != null) {
                index = recurseCaptureIndices(child, aCaptures, aResults, index);
            }
        }
        return index;
    }

    /**
     * Writes one capture as a trace element and returns the last index it used, so the caller
     * numbers the next sibling as that plus one. A capture without a response, or marked ignored,
     * writes nothing and returns aIndex - 1, giving its number back. aRecurse controls
     * sub-requests: 2 writes all descendants, 1 writes only direct children (each with 0), and 0
     * writes none but still advances the index past them.
     */
    private int writeRequest(Writer aWriter, int aIndex, EndpointMonitor.RequestCapture aRequest,
            EndpointMonitor.RequestTrace aTrace, int aRecurse, boolean aFull, IRepDeployedModules aDMR) throws IOException {

        IResponse response = aRequest.getResponse();
        if (response == null) {
            // not returned yet
            return aIndex - 1;
        }
        if (response.getMeta().getUserMetaData().getValue(VISUALIZER_IGNORE) != null) {
            return aIndex - 1;
        }

        aWriter.write("<trace>");

        XMLUtils.writeEscaped(aWriter, "index", Integer.toString(aIndex));
        IRequest req = aRequest.getRequestIn();
        IRequest reqOut = aRequest.getRequest();
        boolean resolutionFailure = false;
        // With no outgoing request, reqOut comes from the ResolutionFailureException, and an rfe
        // marker replaces the endpoint section further down.
        if (reqOut == null) {
            // resolution failure ... recover the original
            resolutionFailure = true;
            Throwable t = (Throwable) response.getRepresentation();
            ResolutionFailureException rfe = (ResolutionFailureException) t.getCause();
            reqOut = rfe.getRequest();
        }
        XMLUtils.writeEscaped(aWriter, "identifier", req.getIdentifier().toString());
        int verb = reqOut.getVerb();
        String verbString = RequestFactory.verbString(verb);
        XMLUtils.writeEscaped(aWriter, "verb", verbString);
        String repClassName = NULL_STRING;
        boolean isThrowable = false;

        if (aRequest != null && response != null) {
            Object representation = response.getRepresentation();
            if (representation != null) {
                Class repClass = representation.getClass();
                repClassName = repClass.getName();
                // Classes that belong to a deployed module get that module's hash and name; others
                // are reported by class name only.
                String repHash = aDMR.hashForClass(repClass);
                if (repHash != null) {
                    String repName = aDMR.metadataForHash(repHash).getName();
                    XMLUtils.writeEscaped(aWriter, "responseHash", repHash);
                    XMLUtils.writeEscaped(aWriter, "responseName", repName);
                }
            }
            isThrowable = representation instanceof Throwable;
        }
        XMLUtils.writeEscaped(aWriter, "responseClass", repClassName);
        XMLUtils.writeEscaped(aWriter, "responseClassShort", Utils.shortClassName(repClassName));
        XMLUtils.write(aWriter, "responseException", Boolean.toString(isThrowable));

        // A request is reported as async when it has a requestor of any class other than
        // SynchronousRequestee.
        XMLUtils.writeEscaped(aWriter, "async", Boolean.toString(req.getRequestor() != null
                && req.getRequestor().getClass() != SynchronousRequestee.class));

        IResponseMeta meta = response.getMeta();
        IInternalResponseMeta imeta = null;
        boolean expired = aRequest.isExpired();
        // When the response meta lacks the internal fields, expiry, cost and scope come from a
        // later sibling. That sibling must be a verb 32 request with the same identifier whose
        // first value is this very response object. Its meta and expired flag replace this
        // capture's, and a transreptMeta marker records the swap; with no such sibling, imeta
        // stays null and those fields are left out.
        if (!(meta instanceof IInternalResponseMeta)) {
            // try to find a transrept dependency
            List sub = aRequest.getParent().getSubRequests();
            boolean foundThis = false;
            for (int i = 0; i < sub.size(); i++) {
                EndpointMonitor.RequestCapture rc = (EndpointMonitor.RequestCapture) sub.get(i);
                if (rc == aRequest) {
                    foundThis = true;
                } else {
                    if (foundThis && rc.getRequest() != null && rc.getRequest().getVerb() == 32
                            && aRequest.getRequest() != null && rc.getRequest().getIdentifier().equals(aRequest.getRequest().getIdentifier())
                            && rc.getRequest().getValue(0) == aRequest.getResponse()) {
                        imeta = (IInternalResponseMeta) rc.getResponse().getMeta();
                        expired = rc.isExpired();
                        // get hold of expiry from transrept downstream then
                        aWriter.write("<transreptMeta/>");
                        break;
                    }
                }
            }
        } else {
            imeta = (IInternalResponseMeta) meta;
        }
        // Reflects the substituted sibling's expired flag when one was found above.
        XMLUtils.write(aWriter, "isExpired", Boolean.toString(expired));

        if (aFull) {
            // Priority 0 prints LOWER, 2 prints HIGHER, and every other value prints NORMAL.
            int priority = req.getPriority();
            String priorityString;
            if (priority == 0) {
                priorityString = "LOWER";
            } else if (priority == 2) {
                priorityString = "HIGHER";
            } else {
                priorityString = "NORMAL";
            }
            XMLUtils.writeEscaped(aWriter, "priority", priorityString);

            // requested representation class

            Class repClass = req.getRepresentationClass();
            // rrH, rrN and rrC describe the class the caller asked for, not the class that came
            // back.
            String repHash = aDMR.hashForClass(repClass);
            if (repHash != null) {
                String repName = aDMR.metadataForHash(repHash).getName();
                XMLUtils.writeEscaped(aWriter, "rrH", repHash);
                XMLUtils.writeEscaped(aWriter, "rrN", repName);
            }
            XMLUtils.writeEscaped(aWriter, "rrC", repClass.getName());

            aWriter.write("<headers>");
            IRequestResponseFields headers = req.getHeaders();
            int headerCount = headers.size();
            for (int j = 0; j < headerCount; j++) {
                String key = headers.getKey(j);
                aWriter.write("<value key='" + key + "'>");
                aWriter.write(XMLUtils.escape(headers.getValue(j).toString()));
                aWriter.write("</value>");
            }
            aWriter.write("</headers>");
            IRequestScopeLevel ctx = req.getRequestScope();
            aWriter.write("<reqctx>");
            // Here aAll is true, so every scope level is written, starting at the request's own
            // level and following parents.
            writeScope(aWriter, ctx, aDMR, true);
            aWriter.write("</reqctx>");

            //print primary information

            if (verb == 2 || verb == 32 || verb == 16) {
                // For these verbs the first value of the outgoing request is read as the primary
                // response; a null value leaves out the primary element.
                IResponse sourced = (IResponse) reqOut.getValue(0);
                if (sourced != null) {
                    aWriter.write("<primary>");
                    repClass = sourced.getRepresentation() != null ? sourced.getRepresentation().getClass() : null;
                    String primaryClassname;
                    if (repClass == null) {
                        primaryClassname = NULL_STRING;
                    } else {
                        primaryClassname = sourced.getRepresentation().getClass().getName();
                        repHash = aDMR.hashForClass(repClass);
                        if (repHash != null) {
                            String repName = aDMR.metadataForHash(repHash).getName();
                            XMLUtils.writeEscaped(aWriter, "pH", repHash);
                            XMLUtils.writeEscaped(aWriter, "pN", repName);
                        }
                    }
                    XMLUtils.writeEscaped(aWriter, "pC", primaryClassname);
                    aWriter.write("</primary>");
                }
            }
        }

        // Stays null unless the endpoint's home space can be hashed; in full mode the logicalHash
        // is built from it.
        String epHomeHash = null;

        // The rest, including cachability and all sub-requests, is skipped for a resolution
        // failure, so its children are neither written nor counted.
        if (resolutionFailure) {
            aWriter.write("<rfe/>");
        } else {
            IEndpoint endpoint = aRequest.getEndpoint();
            // No endpoint means the response came from cache, and the monitor's
            // internal-dependency marker flags a dependency capture. Neither of these gets the
            // endpoint and resolution-scope section.
            if (endpoint == null) {
                aWriter.write("<cached/>");
            } else if (endpoint == EndpointMonitor.sInternalDependency) {
                aWriter.write("<internalDependency/>");
            } else {
                XMLUtils.writeEscaped(aWriter, "endpointShort", endpointShort(endpoint));
                ISpace epCtx;
                IRequestScopeLevel ctx = reqOut.getRequestScope();
                aWriter.write("<resctx>");
                writeScope(aWriter, ctx, aDMR, aFull);
                aWriter.write("</resctx>");

                // The home space is found in one of three ways. An endpoint that is itself a space
                // is its own home. For a deployed endpoint, everything before the last slash of
                // its hash is the home space's hash, so "a/b/c" yields "a/b". Otherwise the
                // request's own space is assumed.
                if (endpoint instanceof ISpace) {
                    // some endpoints are themselves spaces
                    epCtx = (ISpace) endpoint;
                    epHomeHash = aDMR.hashForComponent(endpoint);
                } else {
                    String physicalEndpointHash = aDMR.hashForComponent(endpoint);
                    if (physicalEndpointHash != null) {
                        int i = physicalEndpointHash.lastIndexOf('/');
                        String contextHash = physicalEndpointHash.substring(0, i);
                        // its a real prototype endpoint in a deployed context so looked up home context
                        epHomeHash = contextHash;
                        epCtx = (ISpace) aDMR.componentForHash(contextHash);
                    } else {
                        // not an instance of a real prototype endpoint thus assume the request home context will be the
                        // endpoint home context
                        epCtx = reqOut.getRequestScope().getSpace();
                        epHomeHash = aDMR.hashForComponent(epCtx);
                    }
                }
                XMLUtils.writeEscaped(aWriter, "endpointHomeContext", epCtx.toString());
                if (epHomeHash != null) {
                    XMLUtils.writeEscaped(aWriter, "endpointHomeHash", epHomeHash);
                }
            }

            // The trace's whole span is the 100 percent base; a zero span is raised to 1 so the
            // division stays defined.
            long total = aTrace.getEnd() - aTrace.getStart();
            if (total == 0) {
                total = 1;
            }
            // Duration is divided by the kernel timer's relative-time divisor and the share is
            // capped at 100. With a total of 200 and a t of 50, t-percent prints 25.
            if (mTimings) {
                float divisor = getKernel().getTimer().getRelativeTimeDivisor();
                float t = aRequest.getDuration() / divisor;
                float percent = 100f * t / total;
                if (percent > 100) {
                    percent = 100;
                }
                XMLUtils.writeEscaped(aWriter, "t-percent", sDecimalFormat.format(percent));
                XMLUtils.writeEscaped(aWriter, "t-duration", sDecimalFormat.format(t));
            }

            // Elapsed time is used as is, with integer division and the same cap. An elapsed 300
            // against a total of 200 prints e-percent 100, while e-duration still prints 300.
            if (mTimings) {
                long t = aRequest.getElapsed();
                long percent = 100L * t / total;
                if (percent > 100) {
                    percent = 100;
                }
                XMLUtils.writeEscaped(aWriter, "e-percent", Long.toString(percent));
                XMLUtils.writeEscaped(aWriter, "e-duration", Long.toString(t));
            }

            if (aFull) {
                if (endpoint != null && endpoint != EndpointMonitor.sInternalDependency) {
                    XMLUtils.writeEscaped(aWriter, "endpoint", endpoint.getClass().getName());
                    XMLUtils.writeEscaped(aWriter, "endpointToString", endpoint.toString());
                    String physicalEndpointHash = aDMR.hashForComponent(endpoint);
                    if (physicalEndpointHash != null) {
                        XMLUtils.writeEscaped(aWriter, "endpointHash", physicalEndpointHash);
                    }
                }
                // The second value of the outgoing request is read as the logical endpoint id.
                // With a known home hash, the id is appended after a slash to form logicalHash,
                // the same space/endpoint shape split above.
                IIdentifier logicalId = (IIdentifier) aRequest.getRequest().getValue(1);
                if (logicalId != null) {
                    XMLUtils.write(aWriter, "logicalEndpoint", logicalId.toString());
                    if (epHomeHash != null) {
                        String logicalHash = epHomeHash + "/" + logicalId;
                        XMLUtils.write(aWriter, "logicalHash", logicalHash);
                    }
                }
                aWriter.write("<usermeta>");
                IRequestResponseFields userMeta = meta.getUserMetaData();
                int userMetaSize = userMeta.size();
                for (int j = 0; j < userMetaSize; j++) {
                    String key = userMeta.getKey(j);
                    if (key.equals("ad")) {
                        // "ad" entries are left out
                        continue;
                    }
                    aWriter.write("<value key='" + key + "'>");

                    Object value = userMeta.getValue(j);
                    String valueString;
                    // Null values print as null, arrays are rendered through Utils.arrayToString,
                    // and anything else uses toString; every result is escaped.
                    if (value == null) {
                        valueString = NULL_STRING;
                    } else if (value.getClass().isArray()) {
                        valueString = Utils.arrayToString((Object[]) value, 64);
                    } else {
                        valueString = value.toString();
                    }
                    aWriter.write(XMLUtils.escape(valueString));
                    aWriter.write("</value>");
                }
                aWriter.write("</usermeta>");
            }

            int depth = 0;
            if (imeta != null) {
                XMLUtils.write(aWriter, "expiry", ExpiryFactory.toString(imeta.getExpiry()));
                XMLUtils.writeEscaped(aWriter, "cost", Integer.toString(imeta.getTotalCost()));
                XMLUtils.writeEscaped(aWriter, "costl", Integer.toString(imeta.getLocalCost()));

                // Request scope depth minus the response's unresolved scope, clamped at 0. A scope
                // of depth 4 with 1 unresolved gives 3, and any positive value later turns a
                // cachable verdict into maybe.
                depth = req.getRequestScope().getDepth() - imeta.getUnresolvedScope();
                depth = depth > 0 ? depth : 0;
                XMLUtils.writeEscaped(aWriter, "scope", Integer.toString(depth));
                XMLUtils.writeEscaped(aWriter, "reqctxDepth", Integer.toString(req.getRequestScope().getDepth()));
            }

            boolean implicitTransrept = false;
            // A verb 32 request counts as implicit when the sibling just before it in the parent's
            // list shares the same incoming request object. Such requests may still be cachable
            // despite their verb.
            if (verb == 32) {
                EndpointMonitor.RequestCapture last = null;
                List sub = aRequest.getParent().getSubRequests();
                for (int i = 0; i < sub.size(); i++) {
                    EndpointMonitor.RequestCapture rc = (EndpointMonitor.RequestCapture) sub.get(i);
                    if (rc == aRequest) {
                        if (last != null && last.getRequestIn() == rc.getRequestIn()) {
                            implicitTransrept = true;
                        }
                        break;
                    } else {
                        last = rc;
                    }
                }
            }

            // Order of precedence: expired makes it false, then a verb other than 1, 4 or 256 that
            // is not an implicit transrept, then a request or response no-cache header makes it
            // false. Then a positive scope depth turns a cachable response into "maybe". Last, a
            // cache hit (no endpoint) always reports true.
            String cachabilityStatus = "Response is cachable";
            String cachabilityTool = null;
            boolean isCachable = true;
            if (expired) {
                isCachable = false;
                cachabilityStatus = "Response is expired ";
                cachabilityTool = "visExpiryDeterminants";
            }
            if (isCachable && verb != 1 && verb != 4 && verb != 256 && !implicitTransrept) {
                isCachable = false;
                cachabilityStatus = verbString + " requests are not cachable";
            }
            if (isCachable) {
                IRequestResponseFields rh = aRequest.getRequestIn().getHeaders();
                if (rh.getValue("forget-dependencies") != null || rh.getValue("no-cache") != null) {
                    isCachable = false;
                    cachabilityStatus = "Request header inhibits caching";
                } else {
                    rh = meta.getUserMetaData();
                    if (rh.getValue("no-cache") != null) {
                        isCachable = false;
                        cachabilityStatus = "Response header inhibits caching";
                    }
                }
            }
            // For example, a response that passed every earlier check and has a scope depth of 3
            // reports maybe with the scope hint. The hint is written as cachableTool only when
            // timings are on.
            boolean maybeCachable = isCachable && depth > 0;
            if (maybeCachable) {
                cachabilityStatus = "Response depends upon request scope so retrieval may not be possible";
                cachabilityTool = "visScopeDeterminants";
            }
            // A cache hit overrides every earlier verdict, expiry included.
            if (aRequest.getEndpoint() == null) {
                // cached
                maybeCachable = false;
                isCachable = true;
                cachabilityStatus = "Response is retrieved from cache";
            }
            String cs = maybeCachable ? "maybe" : isCachable ? "true" : "false";
            XMLUtils.write(aWriter, "isCachable", cs);
            XMLUtils.write(aWriter, "cachableStatus", cachabilityStatus);
            if (mTimings && cachabilityTool != null) {
                XMLUtils.write(aWriter, "cachableTool", cachabilityTool);
            }

            // Children of a full-recursion call recurse fully. Children of a call with 1 or 0 are
            // written with 0, so a call with 1 writes exactly one level of sub-requests.
            int recurse = aRecurse == 2 ? 2 : 0;
            Iterator j = aRequest.getSubRequests().iterator();
            while (j.hasNext()) {
                EndpointMonitor.RequestCapture subReq = (EndpointMonitor.RequestCapture) j.next();
                if (aRecurse == 0 || (subReq.getEndpoint() == EndpointMonitor.sInternalDependency && !aFull)) {
                    // only count these: nothing is written in recurse 0 mode,
                    // and internal dependencies are written only in full mode
                    aIndex = recurseCountRequests(aIndex + 1, subReq);
                    continue;
                }
                aIndex = writeRequest(aWriter, aIndex + 1, subReq, aTrace, recurse, aFull, aDMR);

            }
        }
        aWriter.write("</trace>");
        return aIndex;

    }

    /**
     * Advances aIndex by one for each descendant of aRequest, in pre-order; the caller has already
     * counted aRequest itself. For a node with two children, the first of which has one child, 5
     * becomes 8.
     */
    private int recurseCountRequests(int aIndex, EndpointMonitor.RequestCapture aRequest) {
        Iterator j = aRequest.getSubRequests().iterator();
        while (j.hasNext()) {
            EndpointMonitor.RequestCapture subReq = (EndpointMonitor.RequestCapture) j.next();
            aIndex = recurseCountRequests(aIndex + 1, subReq);
        }
        return aIndex;
    }

    /**
     * Writes one level element per scope level, from ctx outward through getParent, or only the
     * first level when aAll is false. A StandardSpace with no deployed hash is replaced by its
     * proto space when it has one, so the name and hash shown are the proto space's.
     */
    private static void writeScope(Writer aWriter, IRequestScopeLevel ctx, IRepDeployedModules aDMR, boolean aAll) throws IOException {

        while (ctx != null) {
            Object space = ctx.getSpace();
            String spaceHash = aDMR.hashForComponent(space);
            if (spaceHash == null && space instanceof StandardSpace) {
                StandardSpace protoSpace = ((StandardSpace) space).getProtoSpace();
                if (protoSpace != null) {
                    space = protoSpace;
                    spaceHash = aDMR.hashForComponent(space);
                }
            }

            aWriter.write("<level>");
            XMLUtils.writeEscaped(aWriter, "space", space.toString());
            if (spaceHash != null) {
                XMLUtils.writeEscaped(aWriter, "hash", spaceHash);
            }
            ctx = ctx.getParent();
            aWriter.write("</level>");
            if (!aAll) {
                break;
            }
        }
    }

    /**
     * Uses the endpoint's own toString when its class, or a superclass other than Object,
     * overrides it, and the short class name otherwise.
     */
    private String endpointShort(Object aEndpoint) {
        Class[] noParameters = new Class[0];
        String result = null;
        try {
            if (aEndpoint.getClass().getMethod("toString", noParameters).getDeclaringClass() != Object.class) {
                result = aEndpoint.toString();
            }
        } catch (NoSuchMethodException e) {
        }
        if (result == null) {
            result = Utils.shortClassName(aEndpoint.getClass());
        }
        return result;
    }

    /**
     * Builds a zip of a finished captured trace. It holds trace.xml with the summary and index.xml
     * with the non-full trace view. Then, for each request index from 0, it adds detail/N.xml,
     * response/N with response/N.mime, and primary/N with primary/N.mime when a primary exists.
     * Loaded traces are not accepted here: their hash gets trace-not-found.
     */
    private void generateSaveResponse(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, IRepDeployedModules aDMR)
            throws Exception {
        EndpointMonitor.RequestTrace trace = getTraceForHash(aMonitor, aTraceId, aHelper);
        if (trace.getRoot().getResponse() == null) {
            // in process of being captured
            throw getTraceNotFoundException(aHelper);
        }
        IReadableBinaryStreamRepresentation traceView = generateTraceView(trace, aTraceId, aDMR, false);
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        // The stream's close does nothing, so code that closes the stream it writes to cannot end
        // the archive early; reallyClose in the finally block finishes it.
        NoCloseZipOutputStream zos = new NoCloseZipOutputStream(os);
        try {
            zos.putNextEntry(new ZipEntry("trace.xml"));
            Writer w = new OutputStreamWriter(zos, "UTF-8");
            // The writer is flushed, not closed, before closeEntry, so its buffered UTF-8 bytes
            // land in trace.xml rather than in a later entry.
            writeTraceSummary(w, trace);
            w.flush();
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("index.xml"));
            traceView.write(zos);
            zos.closeEntry();
            int i = 0;
            while (true) {
                String is = Integer.toString(i);
                try {
                    // generateDetailView looks up the capture before anything is written. So
                    // the NKFException for a missing index ends the loop before an empty entry is
                    // opened.
                    IReadableBinaryStreamRepresentation detailView = generateDetailView(aHelper, trace, aTraceId, is, aDMR);
                    zos.putNextEntry(new ZipEntry("detail/" + is + ".xml"));
                    detailView.write(zos);
                    zos.closeEntry();

                    // The capture is looked up again for the response and primary bodies; this
                    // succeeds because the detail view just found the same index.
                    EndpointMonitor.RequestCapture rc = getRequestCapture(trace, i);
                    Object[] ram = getResponseAndMime(aHelper, rc, false);
                    zos.putNextEntry(new ZipEntry("response/" + is));
                    // The cast relies on getResponseAndMime returning either null or a
                    // representation usable as a binary stream.
                    if (ram[0] != null) {
                        ((IBinaryStreamRepresentation) ram[0]).write(zos);
                    } else {
                        zos.write(NULL_STRING.getBytes());
                    }
                    zos.closeEntry();
                    zos.putNextEntry(new ZipEntry("response/" + is + ".mime"));
                    String mime = (String) ram[1];
                    zos.write(mime.getBytes("UTF-8"));
                    zos.closeEntry();
                    ram = getResponseAndMime(aHelper, rc, true);
                    if (ram != null) {
                        zos.putNextEntry(new ZipEntry("primary/" + is));
                        if (ram[0] != null) {
                            ((IBinaryStreamRepresentation) ram[0]).write(zos);
                        } else {
                            zos.write(NULL_STRING.getBytes());
                        }
                        zos.closeEntry();
                        zos.putNextEntry(new ZipEntry("primary/" + is + ".mime"));
                        mime = (String) ram[1];
                        zos.write(mime.getBytes("UTF-8"));
                        zos.closeEntry();
                    }
                } catch (NKFException e) {
                    // falls out when there are no more request captures
                    break;
                }
                // Indices are tried in order until getRequestCapture fails, so the entries follow
                // the same numbering as the trace view.
                i++;
            }

        } finally {
            zos.reallyClose();
        }
        ByteArrayRepresentation rep = new ByteArrayRepresentation(os);
        INKFResponse response = aHelper.createResponseFrom(rep);
        response.setMimeType("application/zip");
    }

    /**
     * Looks in loaded traces first and removes the first exact-hash match. Only when none matches
     * does it compute each captured trace's hash as writeTraceSummary does and remove the first
     * match by its root request. An unknown hash changes nothing, and a non-hex one throws
     * NumberFormatException.
     */
    private synchronized void deleteTrace(EndpointMonitor aMonitor, String aTraceId) {
        if (mLoadedTraces != null) {
            Iterator<LoadedTrace> i = mLoadedTraces.iterator();
            while (i.hasNext()) {
                LoadedTrace lt = i.next();
                if (lt.getHash().equals(aTraceId)) {
                    i.remove();
                    return;
                }
            }
        }
        long hashLong = Long.parseLong(aTraceId, 16);
        int hashInt = (int) hashLong;
        EndpointMonitor.RequestTrace[] traces = aMonitor.getCapturedTraces();
        for (int i = 0; i < traces.length; i++) {
            EndpointMonitor.RequestTrace t = traces[i];
            EndpointMonitor.RequestCapture r = t.getRoot();
            long time = t.getStart();
            IRequest req = r.getRequest();
            if (req == null) {
                req = r.getRequestIn();
            }
            int requestHash = (int) (time ^ req.hashCode());
            if (requestHash == hashInt) {
                IRequest rootReq = t.getRootRequest();
                aMonitor.removeCapturedTrace(rootReq);
                break;
            }
        }
    }

    /**
     * A ZipOutputStream whose close is a no-op, so the archive can be handed to code that closes
     * its target. reallyClose performs the real close, which writes the zip's central directory
     * and closes the underlying stream.
     */
    private static class NoCloseZipOutputStream extends ZipOutputStream {
        public NoCloseZipOutputStream(OutputStream aStream) {
            super(aStream);
        }

        @Override
        public void close() {
        }

        public void reallyClose() throws IOException {
            super.close();
        }
    }
}
