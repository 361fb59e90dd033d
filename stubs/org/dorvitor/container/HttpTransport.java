// Stand-in for the host's HTTP transport and the start: deploys the module and serves it on localhost (port: first argument, else 8080).
package org.dorvitor.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IResponse;

public class HttpTransport implements HttpHandler {
    private static final String EXPLORER = "/tools/ae/view/visualizer";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Kernel mKernel;

    HttpTransport(Kernel aKernel) {
        mKernel = aKernel;
    }

    public static void main(String[] aArgs) throws Exception {
        HttpServer server = start(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080);
        System.out.println("Visualizer: http://localhost:" + server.getAddress().getPort() + EXPLORER);
    }

    public static HttpServer start(int aPort) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        server.createContext("/", new HttpTransport(new Kernel()));
        server.start();
        return server;
    }

    public void handle(HttpExchange aExchange) throws IOException {
        URI uri = aExchange.getRequestURI();
        String path = uri.getPath();
        // form and query fields hold Strings, an uploaded file its bytes
        Map<String, Object> fields = new LinkedHashMap<>();
        readFields(uri.getRawQuery(), fields);
        byte[] body = aExchange.getRequestBody().readAllBytes();
        String type = aExchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields);
        } else {
            readFields(new String(body, StandardCharsets.UTF_8), fields);
        }
        Map<String, String> reply = new HashMap<>();
        StandardSpace exchange = new StandardSpace("httpExchange", null);
        Kernel.bind(exchange, "params", "httpRequest:/params", 1, c -> c.createResponseFrom((IHDSNode) fields::get).setExpiry(0));
        Kernel.bind(exchange, "upload", "httpRequest:/upload/uploaded", 1, c -> {
            if (!(fields.get("upload") instanceof byte[])) {
                throw new NKFException("no file uploaded");
            }
            c.createResponseFrom(new ByteArrayRepresentation((byte[]) fields.get("upload"))).setExpiry(0);
        });
        Kernel.bind(exchange, "header", "httpResponse:/header/.*", 2, c -> reply.put(c.mRequest.mIdentifier.substring(21), primary(c)));
        Kernel.bind(exchange, "redirect", "httpResponse:/redirect", 2, c -> reply.put("Location", primary(c)));

        Request request;
        if (path.startsWith(EXPLORER)) {
            // /tools/ae/view/visualizer/ACTION/ENTITY, or the trace list
            String[] parts = path.length() > EXPLORER.length() ? path.substring(EXPLORER.length() + 1).split("/", 2) : new String[]{"root"};
            request = mKernel.createRootRequest("active:visualizerExplorer", exchange);
            request.addArgument("action", parts[0]);
            if (parts.length > 1) {
                request.addArgument("entity", parts[1]);
            }
        } else {
            request = mKernel.createRootRequest(path.substring(1), exchange);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                request.addArgument(e.getKey(), e.getValue().toString());
            }
        }
        if (path.startsWith("/tools/")) {
            request.setHeader("visualizer_ignore", Boolean.TRUE);
        }
        request.setRepresentationClass(IBinaryStreamRepresentation.class);
        int status = 200;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Response response = mKernel.issueRoot(request, this, aExchange.getRequestMethod() + " " + uri + " " + aExchange.getProtocol());
            if (response.getRepresentation() != null) {
                ((IBinaryStreamRepresentation) response.getRepresentation()).write(out);
            }
            if (response.getMimeType() != null) {
                aExchange.getResponseHeaders().set("Content-Type", response.getMimeType());
            }
            reply.forEach(aExchange.getResponseHeaders()::set);
            status = reply.containsKey("Location") ? 302 : 200;
        } catch (NKFException e) {
            status = 500;
            out.write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            aExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        aExchange.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
        try (OutputStream os = aExchange.getResponseBody()) {
            out.writeTo(os);
        }
    }

    private static String primary(RequestContext aContext) {
        return String.valueOf(((IResponse) aContext.mRequest.getValue(0)).getRepresentation());
    }

    private static void readFields(String aEncoded, Map<String, Object> aFields) {
        if (aEncoded != null && !aEncoded.isEmpty()) {
            for (String pair : aEncoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                aFields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    // each part of a multipart body: a file field's bytes, or another field's text
    private static void readMultipart(byte[] aBody, String aBoundary, Map<String, Object> aFields) {
        String body = new String(aBody, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + aBoundary.replace("\"", "")))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (name.find()) {
                byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                boolean file = part.substring(0, headEnd).contains("filename=");
                aFields.put(name.group(1), file ? value : new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    public String toString() {
        return "HTTPTransport";
    }
}
