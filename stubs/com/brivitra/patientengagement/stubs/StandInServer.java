// Stand-in for the organizations' phonebook and login server, for tests and the start command: not part of the app.
// Serves GET /phonebook.xml, built at each request from stubs/data/organizations.txt, and the login calls
// (LoginStandIn), answered from that file and stubs/data/users.txt, the appointment calls
// (AppointmentStandIn), answered from stubs/data/appointments.txt, push device registration (DeviceStandIn)
// and the MyChart web session calls (WebStandIn).
package com.brivitra.patientengagement.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that answers GET /phonebook.xml with the phonebook read by
 * WebServer.parse: root element {@code ArrayOfWebServer}, one {@code WebServer} element per
 * organization, each option as {@code <Option><key>..</key><value>..</value></Option>} inside
 * {@code ArrayOfOptions}. Fields named "server.*" are this server's own settings and stay out of the
 * phonebook. Every other call goes to {@link LoginStandIn} and the other stand-ins: a JSON answer, an HTML page
 * (a String) or a redirect (a URI).
 */
public final class StandInServer {

    public static final Path DEFAULT_DATA = Path.of("stubs", "data", "organizations.txt");
    public static final String ROOT_ELEMENT = "ArrayOfWebServer";
    public static final String ENTRY_ELEMENT = "WebServer";
    private static final String OPTION_PREFIX = "option.";
    static final String SERVER_PREFIX = "server.";

    private final HttpServer server;
    private final Path dataFile;
    private final LoginStandIn logins;
    private final AppointmentStandIn appointments;
    private final DeviceStandIn devices = new DeviceStandIn();
    private final WebStandIn web;

    private StandInServer(HttpServer server, Path dataFile) {
        this.server = server;
        this.dataFile = dataFile;
        this.logins = new LoginStandIn(dataFile, dataFile.resolveSibling("users.txt"));
        this.appointments = new AppointmentStandIn(dataFile, dataFile.resolveSibling("appointments.txt"));
        this.web = new WebStandIn(dataFile, dataFile.resolveSibling("users.txt"));
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), reading the default data files. */
    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** As start(port), with the organizations from dataFile and the users from users.txt beside it. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer standIn = new StandInServer(http, dataFile);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** This server's address followed by path, e.g. url("/phonebook.xml"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The push device registrations this server received. */
    public DeviceStandIn devices() {
        return devices;
    }

    /** The universal-login audit entries received (each with the organization's OrgID and the event). */
    public List<Map<String, Object>> auditEntries() {
        return logins.auditEntries();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String authority = hostHeader == null || hostHeader.isBlank() ? "127.0.0.1:" + port() : hostHeader.trim();
            String contentType;
            byte[] body;
            if ("GET".equals(exchange.getRequestMethod()) && "/phonebook.xml".equals(path)) {
                contentType = "application/xml; charset=utf-8";
                body = phonebookXml(readOrganizations(dataFile), authority).getBytes(StandardCharsets.UTF_8);
            } else if ((body = appointmentXml(exchange, path)) != null) {
                if (body.length == 0) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                contentType = "application/xml; charset=utf-8";
            } else {
                Object answer;
                try {
                    String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    answer = logins.answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                            request, "http://" + authority);
                    answer = answer != null ? answer : devices.answer(exchange.getRequestMethod(), path, request);
                    answer = answer != null ? answer : web.answer(exchange.getRequestMethod(), path, request, "http://" + authority);
                } catch (IllegalArgumentException badRequest) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                } else if (answer instanceof URI location) {
                    exchange.getResponseHeaders().set("Location", location.toString());
                    exchange.sendResponseHeaders(303, -1);
                    return;
                }
                contentType = answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
                body = (answer instanceof String page ? page : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The appointment call's XML answer (AppointmentStandIn), empty for an unknown appointment, null for other calls. */
    private byte[] appointmentXml(HttpExchange exchange, String path) throws IOException {
        if (!path.contains("/api/") || !(path.endsWith("/GetAppointmentDetails") || path.endsWith("/RespondToWaitListOffer"))) {
            return null;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String xml = appointments.answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), request);
        return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the "[organization]" blocks of "Field = value" lines, keeping the file's order. */
    static List<Map<String, String>> readOrganizations(Path dataFile) throws IOException {
        return readBlocks(dataFile, "organization");
    }

    /** Reads the "[kind]" blocks of "Field = value" lines in file order, skipping blocks of other kinds. */
    static List<Map<String, String>> readBlocks(Path dataFile, String kind) throws IOException {
        List<Map<String, String>> blocks = new ArrayList<>();
        Map<String, String> current = null;
        boolean inBlock = false;
        for (String raw : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                inBlock = true;
                current = line.equals("[" + kind + "]") ? new LinkedHashMap<>() : null;
                if (current != null) {
                    blocks.add(current);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (!inBlock || eq <= 0) {
                throw new IOException(dataFile + ": not inside a [block] or not \"Field = value\": " + raw);
            }
            if (current != null) {
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return blocks;
    }

    /** The phonebook for a client that reached this server as authority (the Host header). */
    static String phonebookXml(List<Map<String, String>> organizations, String authority) {
        String base = "http://" + authority;
        String host = authority.replaceFirst(":\\d+$", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append('<').append(ROOT_ELEMENT).append(">\n");
        for (Map<String, String> organization : organizations) {
            xml.append("  <").append(ENTRY_ELEMENT).append(">\n");
            StringBuilder options = new StringBuilder();
            for (Map.Entry<String, String> field : organization.entrySet()) {
                if (field.getKey().startsWith(SERVER_PREFIX)) {
                    continue;
                }
                String value = escape(field.getValue().replace("{base}", base).replace("{host}", host));
                if (field.getKey().startsWith(OPTION_PREFIX)) {
                    String key = escape(field.getKey().substring(OPTION_PREFIX.length()));
                    options.append("      <Option><key>").append(key).append("</key><value>")
                            .append(value).append("</value></Option>\n");
                } else {
                    xml.append("    <").append(field.getKey()).append('>').append(value)
                            .append("</").append(field.getKey()).append(">\n");
                }
            }
            if (options.length() > 0) {
                xml.append("    <ArrayOfOptions>\n").append(options).append("    </ArrayOfOptions>\n");
            }
            xml.append("  </").append(ENTRY_ELEMENT).append(">\n");
        }
        return xml.append("</").append(ROOT_ELEMENT).append(">\n").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Start command, from the project root: javac -d target/stubs stubs/com/brivitra/patientengagement/stubs/*.java
     * then java -cp target/stubs com.brivitra.patientengagement.stubs.StandInServer [port] [organizations file]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA;
        StandInServer server = start(port, data);
        System.out.println("StandInServer (phonebook and login stand-in) at " + server.url("/") + " serving " + server.url("/phonebook.xml"));
    }
}
