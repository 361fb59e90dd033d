/*
 * Rebuilds a saved trace from a zip representation so the visualizer can serve it the way it
 * serves a captured one. The constructor buffers the whole representation and unzips every entry
 * into a map from entry name to bytes. It then transrepts trace.xml into a DOM and reads the hash,
 * raw timestamp, duration and root request from it. The view methods only look entries up by path,
 * such as index.xml, detail/3.xml, or response/0 with its response/0.mime, and wrap the bytes
 * unchanged. A missing path ends in an NKFException that names it.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.w3c.dom.Document;

// A trace imported from the zip that VisualizerAccessor saves: its summary from trace.xml, its views as stored.
public class LoadedTrace {

    /**
     * Filled once by the constructor and only read afterwards; a name that repeats in the zip
     * keeps the bytes of its last occurrence.
     */
    private Map<String, byte[]> mEntries = new HashMap<String, byte[]>();
    private String mHash;
    private long mTimestamp;
    private long mDuration;
    private String mRootRequest;

    public LoadedTrace(IBinaryStreamRepresentation aRep, INKFRequestContext aHelper) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // The 4096 is only the buffer's starting size; the stream is copied in full before
        // unzipping begins.
        aRep.write(baos);
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(baos.toByteArray()));
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each name
            // gets just its own bytes.
            mEntries.put(entry.getName(), zis.readAllBytes());
        }
        // trace.xml must be in the zip, or getEntry throws before any field is set.
        Document summary = (Document) aHelper.transrept(new ByteArrayRepresentation(getEntry("trace.xml")), Document.class);
        mHash = getText(summary, "hash");
        // The text must be a plain decimal long, or parseLong throws NumberFormatException and no
        // LoadedTrace is made.
        mTimestamp = Long.parseLong(getText(summary, "timestamp_raw"));
        mDuration = Long.parseLong(getText(summary, "duration"));
        mRootRequest = getText(summary, "request");
    }

    private static String getText(Document aDocument, String aName) {
        // Takes the first element with that tag anywhere in the document; with none, item(0) is
        // null and the call throws NullPointerException.
        return aDocument.getElementsByTagName(aName).item(0).getTextContent();
    }

    // A missing entry fails like a request index past the last one of a captured trace.
    private byte[] getEntry(String aName) throws NKFException {
        byte[] result = mEntries.get(aName);
        if (result == null) {
            throw new NKFException(aName + " not found in trace");
        }
        return result;
    }

    public String getHash() {
        return mHash;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getRootRequest() {
        return mRootRequest;
    }

    public Object getTraceView(INKFRequestContext aHelper) throws NKFException {
        return new ByteArrayRepresentation(getEntry("index.xml"));
    }

    public Object getTraceDetail(INKFRequestContext aHelper, String aRequestId) throws NKFException {
        // The id goes into the path as given, so index 6 of a six-request trace fails as
        // "detail/6.xml not found in trace".
        return new ByteArrayRepresentation(getEntry("detail/" + aRequestId + ".xml"));
    }

    // A response with the stored mime type. A request saved with no primary gives no representation,
    // as a captured one does.
    public Object getResponse(INKFRequestContext aHelper, String aRequestId, boolean aPrimary) throws Exception {
        String name = (aPrimary ? "primary/" : "response/") + aRequestId;
        // With no primary stored, the response entry is still looked up so that an unknown id
        // fails: primary/1 absent but response/1 stored gives null, while neither stored throws
        // "response/1 not found in trace".
        if (aPrimary && !mEntries.containsKey(name)) {
            getEntry("response/" + aRequestId);
            return null;
        }
        INKFResponse resp = aHelper.createResponseFrom(new ByteArrayRepresentation(getEntry(name)));
        // The mime sibling is decoded as UTF-8; if it is missing, the call fails here, after the
        // response was already created.
        resp.setMimeType(new String(getEntry(name + ".mime"), "UTF-8"));
        return resp;
    }
}
