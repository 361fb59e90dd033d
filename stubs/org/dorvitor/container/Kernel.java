// Stand-in for the host kernel: deploys the module from module.xml, resolves, issues, caches and traces requests, and serves the built-in services.
package org.dorvitor.container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.scheduler.ResolutionFailureException;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Kernel implements IKernel, IRepDeployedModules {
    private final StandardSpace mHostSpace = new StandardSpace("host", null);
    private final StandardSpace mModuleSpace;
    final Map<String, StandardSpace.Entry> mEndpoints = new HashMap<>();
    private final Map<String, Object> mComponents = new LinkedHashMap<>();
    private final Map<String, Response> mCache = new ConcurrentHashMap<>();
    final Properties mMessages = new Properties();
    private final String mModuleUri;
    private final String mModuleName;

    public Kernel() throws Exception {
        Element module;
        try (InputStream in = Kernel.class.getResourceAsStream("/module.xml")) {
            module = parse(in.readAllBytes()).getDocumentElement();
        }
        mModuleUri = module.getAttribute("uri");
        mModuleName = module.getAttribute("name");
        Element space = (Element) module.getElementsByTagName("space").item(0);
        mModuleSpace = new StandardSpace(space.getAttribute("name"), mHostSpace);
        String spaceHash = mModuleUri + "/" + space.getAttribute("name");
        mComponents.put(spaceHash, mModuleSpace);
        NodeList accessors = space.getElementsByTagName("accessor");
        for (int i = 0; i < accessors.getLength(); i++) {
            Element accessor = (Element) accessors.item(i);
            StandardAccessorImpl endpoint = (StandardAccessorImpl) Class.forName(accessor.getAttribute("class")).getDeclaredConstructor().newInstance();
            endpoint.setKernel(this);
            String id = accessor.getAttribute("id");
            mEndpoints.put(id, new StandardSpace.Entry(id, -1, endpoint, Map.of()));
            mComponents.put(spaceHash + "/" + id, endpoint);
            NodeList identifiers = accessor.getElementsByTagName("identifier");
            for (int j = 0; j < identifiers.getLength(); j++) {
                // the identifier's attributes are the arguments it presets
                Map<String, String> preset = new HashMap<>();
                NamedNodeMap attributes = identifiers.item(j).getAttributes();
                for (int k = 0; k < attributes.getLength(); k++) {
                    preset.put(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue());
                }
                mModuleSpace.add(new StandardSpace.Entry(identifiers.item(j).getTextContent(), 1, endpoint, preset));
            }
        }
        try (InputStream in = Kernel.class.getResourceAsStream("/messages.properties")) {
            mMessages.load(in);
        }
        bind(mHostSpace, "resources", "res:/.*", 1, this::resource);
        bind(mHostSpace, "xslt", "active:xsltc?", 1, this::xslt);
        bind(mHostSpace, "xrl2", "active:xrl2", 1, c -> c.createResponseFrom(c.mRequest.mArgumentValues.get("template")));
        bind(mHostSpace, "moduleList", "active:moduleList", 1, c -> c.createResponseFrom(this));
        bind(mHostSpace, "transreptor", ".*", 32, this::transrept);
    }

    static void bind(StandardSpace aSpace, String aName, String aPattern, int aVerbs, Service.Body aBody) {
        aSpace.add(new StandardSpace.Entry(aPattern, aVerbs, new Service(aName, aBody), Map.of()));
    }

    // a root request, as a transport issues it: scoped to the module's space, below the transport's own space if it has one
    public Request createRootRequest(String aIdentifier, StandardSpace aTransportSpace) {
        IRequestScopeLevel scope = new ScopeLevel(mModuleSpace, null);
        return new Request(aIdentifier, aTransportSpace == null ? scope : new ScopeLevel(aTransportSpace, scope));
    }

    public Response issueRoot(Request aRequest, Object aTransport, Object aTransportContext) throws NKFException {
        EndpointMonitor.RequestTrace trace = Layer0Factory.getMonitorInstance().startTrace(aRequest, aTransport, aTransportContext);
        return issue(aRequest, trace != null ? trace.getRoot() : new EndpointMonitor.RequestCapture(aRequest, null));
    }

    Response issue(Request aRequest, EndpointMonitor.RequestCapture aCapture) throws NKFException {
        String key = aRequest.cacheKey();
        Response response = key == null ? null : mCache.get(key);
        if (response != null && !response.isExpired()) {
            aCapture.finish(aRequest, response, null, false);
            return response;
        }
        StandardSpace.Entry entry = resolve(aRequest, null);
        if (entry == null) {
            NKFException e = new NKFException("no endpoint for " + aRequest, new ResolutionFailureException(aRequest));
            aCapture.finish(null, new Response(e), null, true);
            throw e;
        }
        aRequest.mValues[1] = new Request.Identifier(entry.mPattern);
        aRequest.mPreset = entry.mPreset;
        RequestContext context = new RequestContext(this, aRequest, aCapture);
        try {
            entry.mEndpoint.onSource(context);
        } catch (Exception e) {
            aCapture.finish(aRequest, new Response(e), entry.mEndpoint, true);
            throw e instanceof NKFException ? (NKFException) e : new NKFException(e.toString(), e);
        }
        response = context.getResponse();
        response.mUnresolvedScope = aRequest.mUnresolvedScope;
        aCapture.finish(aRequest, response, entry.mEndpoint, response.isExpired());
        Object representation = response.getRepresentation();
        if (representation != null && !aRequest.mClass.isInstance(representation)) {
            // transreption: a request of the same identifier, its primary the response, is the next sibling
            Request transrept = aRequest.copy(aRequest.mScope, null);
            transrept.mVerb = 32;
            transrept.mDirect = null;
            transrept.mValues[0] = response;
            response = issue(transrept, new EndpointMonitor.RequestCapture(aCapture.getRequestIn(), aCapture.getParent()));
        }
        if (key != null && !response.isExpired()) {
            mCache.put(key, response);
        }
        return response;
    }

    // walks the scope from its top level out; the levels below the one that resolves are the unresolved scope
    private StandardSpace.Entry resolve(Request aRequest, TraceDebugCapture aDebug) {
        if (aRequest.mDirect != null) {
            if (aDebug != null) {
                aDebug.note("endpoint", aRequest.mDirect.mPattern);
            }
            aRequest.mUnresolvedScope = aRequest.mScope.getDepth();
            return aRequest.mDirect;
        }
        for (IRequestScopeLevel level = aRequest.mScope; level != null; level = level.getParent()) {
            StandardSpace.Entry entry = ((StandardSpace) level.getSpace()).resolve(aRequest.mIdentifier, aRequest.mVerb, aDebug);
            if (entry != null) {
                aRequest.mUnresolvedScope = level.getDepth();
                return entry;
            }
        }
        return null;
    }

    public Object synchronousRequest(IRequest aRequest) {
        StandardSpace.Entry entry = resolve((Request) aRequest, ((Request) aRequest).mDebug);
        return entry == null ? null : entry.mEndpoint;
    }

    public Map<String, Response> getRepresentationCache() {
        return mCache;
    }

    public ITimer getTimer() {
        return () -> 1000000L;
    }

    public String hashForComponent(Object aComponent) {
        for (Map.Entry<String, Object> e : mComponents.entrySet()) {
            if (e.getValue() == aComponent) {
                return e.getKey();
            }
        }
        return null;
    }

    public Object componentForHash(String aHash) {
        return mComponents.get(aHash);
    }

    public String hashForClass(Class aClass) {
        for (StandardSpace.Entry e : mEndpoints.values()) {
            if (e.mEndpoint.getClass().getPackage() == aClass.getPackage()) {
                return mModuleUri;
            }
        }
        return null;
    }

    public IModuleMetadata metadataForHash(String aHash) {
        return aHash.equals(mModuleUri) ? () -> mModuleName : null;
    }

    private void resource(RequestContext aContext) throws Exception {
        String path = aContext.mRequest.mIdentifier.substring(5);
        try (InputStream in = Kernel.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new NKFException("no resource " + path);
            }
            aContext.createResponseFrom(new ByteArrayRepresentation(in.readAllBytes())).setMimeType(URLConnection.guessContentTypeFromName(path));
        }
    }

    private void xslt(RequestContext aContext) throws Exception {
        Document operator = (Document) aContext.source("arg:operator", Document.class);
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(operator));
        // a parameter that is not a string is passed as its identifier: the stylesheet reads it with document($name)
        transformer.setURIResolver((href, base) -> {
            try {
                return new DOMSource((Document) aContext.source(href, Document.class));
            } catch (NKFException e) {
                throw new TransformerException(e);
            }
        });
        Request request = aContext.mRequest;
        for (String name : request.mArguments.keySet()) {
            if (!name.equals("operator") && !name.equals("operand")) {
                Object value = request.mArgumentValues.get(name);
                transformer.setParameter(name, value instanceof String ? value : request.getArgumentValue(name));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource((Document) aContext.source("arg:operand", Document.class)), new StreamResult(out));
        aContext.createResponseFrom(new ByteArrayRepresentation(out)).setMimeType(transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));
    }

    // turns binary streams, Strings and DOM Documents into each other, and a TraceDebugCapture into a Document
    private void transrept(RequestContext aContext) throws Exception {
        Response primary = (Response) aContext.mRequest.mValues[0];
        Object from = primary.getRepresentation();
        Class to = aContext.mRequest.mClass;
        if (from instanceof TraceDebugCapture) {
            from = ((TraceDebugCapture) from).toDocument();
        }
        byte[] bytes = null;
        if (from instanceof IBinaryStreamRepresentation) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((IBinaryStreamRepresentation) from).write(out);
            bytes = out.toByteArray();
        } else if (from instanceof String) {
            bytes = ((String) from).getBytes(StandardCharsets.UTF_8);
        } else if (from instanceof Document) {
            bytes = XMLUtils.toXML((Document) from, false, false).getBytes(StandardCharsets.UTF_8);
        }
        Object result;
        if (to.isInstance(from)) {
            result = from;
        } else if (bytes != null && to == String.class) {
            result = new String(bytes, StandardCharsets.UTF_8);
        } else if (bytes != null && to == Document.class) {
            result = parse(bytes);
        } else if (bytes != null && to.isAssignableFrom(ByteArrayRepresentation.class)) {
            result = new ByteArrayRepresentation(bytes);
        } else {
            throw new NKFException("no transreption from " + from.getClass().getName() + " to " + to.getName());
        }
        INKFResponse response = aContext.createResponseFrom(result);
        response.setMimeType(primary.getMimeType());
        response.setExpiry(primary.getExpiry());
    }

    static Document parse(byte[] aBytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(aBytes));
    }

    // a built-in service: its work is a function of the request context
    static class Service extends StandardAccessorImpl {
        interface Body {
            void run(RequestContext aContext) throws Exception;
        }

        private final String mName;
        private final Body mBody;

        Service(String aName, Body aBody) {
            mName = aName;
            mBody = aBody;
        }

        public void onSource(INKFRequestContext aContext) throws Exception {
            mBody.run((RequestContext) aContext);
        }

        public String toString() {
            return mName;
        }
    }
}
