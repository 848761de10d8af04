// Stand-in for the organizations' phonebook server, for tests and the start command: not part of the app.
// Serves GET /phonebook.xml, built at each request from stubs/data/organizations.txt.
package com.brivitra.patientengagement.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
 * {@code ArrayOfOptions}.
 */
public final class StandInServer {

    public static final Path DEFAULT_DATA = Path.of("stubs", "data", "organizations.txt");
    public static final String ROOT_ELEMENT = "ArrayOfWebServer";
    public static final String ENTRY_ELEMENT = "WebServer";
    private static final String OPTION_PREFIX = "option.";

    private final HttpServer server;
    private final Path dataFile;

    private StandInServer(HttpServer server, Path dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), reading the default data file. */
    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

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

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod()) || !"/phonebook.xml".equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String authority = hostHeader == null || hostHeader.isBlank() ? "127.0.0.1:" + port() : hostHeader.trim();
            byte[] body = phonebookXml(readOrganizations(dataFile), authority).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Reads the "[organization]" blocks of "Field = value" lines, keeping the file's order. */
    static List<Map<String, String>> readOrganizations(Path dataFile) throws IOException {
        List<Map<String, String>> organizations = new ArrayList<>();
        Map<String, String> current = null;
        for (String raw : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("[organization]")) {
                current = new LinkedHashMap<>();
                organizations.add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) {
                throw new IOException(dataFile + ": not inside an [organization] block or not \"Field = value\": " + raw);
            }
            current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return organizations;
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

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Start command: java stubs/com/brivitra/patientengagement/stubs/StandInServer.java [port] [data file] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA;
        StandInServer server = start(port, data);
        System.out.println("StandInServer (phonebook stand-in) at " + server.url("/") + " serving " + server.url("/phonebook.xml"));
    }
}
