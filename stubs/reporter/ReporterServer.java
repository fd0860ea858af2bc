/*
 * Stand-in for the Antepedia Reporter server, which can't be had here; it is not that server. It is
 * for the tests and for trying the plugin, and answers only the calls that ReportBuilder and
 * AuthenticatedHttpClient make. It does the work itself, by plain rules, on the folder it is asked
 * about: a file walk, licence marker texts, a small dependency catalog, and a PDF made with PDFBox.
 */
package reporter;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReporterServer {

    static final String OPEN_SOURCE = "Open Source";
    static final String PROPRIETARY = "Proprietary";
    static final Map<String, Long> CATEGORY_IDS = Map.of(OPEN_SOURCE, 1L, PROPRIETARY, 2L);
    static final String[][] MARKERS = {{"Apache License", "Apache-2.0"}, {"MIT License", "MIT"}, {"GNU General Public License", "GPL"}};
    /** groupId:artifactId, its newest version and its licence. */
    static final Map<String, String[]> CATALOG = Map.of(
            "org.apache.commons:commons-lang3", new String[] {"3.14.0", "Apache-2.0"},
            "com.google.code.gson:gson", new String[] {"2.10.1", "Apache-2.0"},
            "org.slf4j:slf4j-api", new String[] {"2.0.9", "MIT"},
            "mysql:mysql-connector-java", new String[] {"8.0.33", "GPL"});
    static final Map<String, String> COLORS = Map.of("Yes", "#c8e6c9", "No", "#ffcdd2");
    static final Set<String> SCM_FOLDERS = Set.of(".git", ".svn", ".hg", "CVS");

    /** A file (its path) or a catalog dependency (groupId:artifactId:version), with its licence. */
    record Item(String name, String license, boolean upToDate) {
    }

    static class Bom {
        String product;
        String version;
        long policy;
        final List<Item> files = new ArrayList<>();
        final List<Item> deps = new ArrayList<>();
        final Map<String, Long> extensions = new TreeMap<>();
    }

    /** Sent as the JSON of the client's ProgressMonitor. */
    static class Progress {
        volatile String phase = "Scanning";
        volatile double total;
        volatile double worked;
        volatile boolean done;
        volatile boolean hasErrors;
        volatile Long bomId;
    }

    /** Sent as the export status; the PDF itself is not. */
    static class Export {
        volatile boolean running = true;
        volatile double nbComplete;
        volatile double nbTotal;
        transient volatile byte[] pdf;
    }

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Progress> progress = new ConcurrentHashMap<>();
    private final Map<Long, Bom> boms = new ConcurrentHashMap<>();
    private final Map<String, Export> exports = new ConcurrentHashMap<>();

    public ReporterServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ReporterServer server = new ReporterServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Antepedia Reporter stand-in at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String session = session(ex);
            if (path.equals("/j_spring_security_check")) {
                login(ex, form(body));
            } else if (path.equals("/rest/bom/init")) {
                Map<String, String> form = form(body);
                Path folder = Path.of(form.get("path"));
                boolean exists = session != null && Files.isDirectory(folder);
                int count = exists ? walk(folder, "true".equals(form.get("ignoreScm"))).size() : 0;
                json(ex, Map.of("authorized", session != null, "pathExists", exists, "count", count));
            } else if (session == null) {
                send(ex, 401, "text/plain", "login required");
            } else if (path.equals("/rest/bom")) {
                startScan(session, gson.fromJson(body, Map.class));
                json(ex, true);
            } else if (path.equals("/ajax/bom/progress")) {
                json(ex, progress.getOrDefault(session, new Progress()));
            } else if (path.equals("/bom/export/pdf/perform")) {
                json(ex, startExport(gson.fromJson(body, Map.class)));
            } else if (path.equals("/ajax/export/status")) {
                json(ex, exports.get(query.substring("export=".length())));
            } else if (path.startsWith("/ajax/export/download/")) {
                Export export = exports.get(path.split("/")[4]);
                send(ex, 200, "application/pdf", export.pdf);
            } else if (path.equals("/ajax/settings/licenses/color")) {
                json(ex, Map.of("colorSchema", COLORS));
            } else {
                bomCall(ex, path, query);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The calls about one BOM, whose id is the one number in the path or query. */
    private void bomCall(HttpExchange ex, String path, String query) throws IOException {
        Matcher number = Pattern.compile("\\d+").matcher(path + "?" + query);
        Long id = number.find() ? Long.valueOf(number.group()) : null;
        Bom bom = id == null ? null : boms.get(id);
        String call = path.replaceFirst("\\d+", "{id}");
        if (bom == null) {
            send(ex, 404, "text/plain", "not found");
        } else if (call.equals("/rest/{id}/category")) {
            List<Map<String, Object>> categories = new ArrayList<>();
            for (Map<String, Object> row : count(bom, ReporterServer::category)) {
                categories.add(Map.of("id", CATEGORY_IDS.get(row.get("name")), "name", row.get("name")));
            }
            json(ex, categories);
        } else if (call.startsWith("/ajax/statistics/")) {
            json(ex, statistics(bom, path.split("/")[3]));
        } else if (call.equals("/rest/bom/{id}") && ex.getRequestMethod().equals("DELETE")) {
            boms.remove(id);
            json(ex, true);
        } else if (call.equals("/bom-view.html")) {
            StringBuilder html = new StringBuilder("<html><body><h1>" + bom.product + " " + bom.version + "</h1><ul>");
            for (Item item : bom.files) {
                html.append("<li>").append(item.name()).append(": ").append(item.license() == null ? "no licence" : item.license()).append("</li>");
            }
            for (Item item : bom.deps) {
                html.append("<li>dependency ").append(item.name()).append(": ").append(item.license()).append("</li>");
            }
            send(ex, 200, "text/html", html.append("</ul></body></html>").toString());
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        if (username.equals(decode64(form.get("j_username"))) && password.equals(decode64(form.get("j_password")))) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.add(id);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            send(ex, 200, "text/plain", "logged in");
        } else {
            send(ex, 401, "text/plain", "wrong username or password");
        }
    }

    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String value = cookie.trim().replaceFirst("^JSESSIONID=", "");
                if (sessions.contains(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private void startScan(String session, Map<String, Object> config) {
        Progress status = new Progress();
        progress.put(session, status);
        new Thread(() -> {
            try {
                Bom bom = scan(config, status);
                long id = ids.incrementAndGet();
                boms.put(id, bom);
                status.bomId = id;
            } catch (Exception e) {
                status.hasErrors = true;
            }
            status.done = true;
        }).start();
    }

    @SuppressWarnings("unchecked")
    static Bom scan(Map<String, Object> config, Progress status) throws Exception {
        Path root = Path.of((String) config.get("path"));
        Map<String, Object> antepedia = (Map<String, Object>) config.get("antepediaConfiguration");
        long smallFileLimit = ((Number) antepedia.get("smallFileLimit")).longValue();
        Bom bom = new Bom();
        bom.product = (String) config.get("product");
        bom.version = (String) config.get("version");
        bom.policy = ((Number) config.get("policy")).longValue();
        List<Path> files = walk(root, Boolean.TRUE.equals(config.get("ignoreScm")));
        status.total = files.size();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            bom.extensions.merge(dot < 0 ? "" : fileName.substring(dot + 1), 1L, Long::sum);
            String license = null;
            if (Files.size(file) >= smallFileLimit) {
                String text = Files.readString(file, StandardCharsets.ISO_8859_1);
                for (String[] marker : MARKERS) {
                    if (license == null && text.contains(marker[0])) {
                        license = marker[1];
                    }
                }
            }
            bom.files.add(new Item(root.relativize(file).toString(), license, true));
            if (Boolean.TRUE.equals(config.get("pomAnalysis")) && fileName.equals("pom.xml")) {
                readDependencies(file, bom);
            }
            status.worked++;
        }
        return bom;
    }

    static List<Path> walk(Path root, boolean ignoreScm) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile).filter(file -> {
                for (Path part : root.relativize(file)) {
                    if (ignoreScm && SCM_FOLDERS.contains(part.toString())) {
                        return false;
                    }
                }
                return true;
            }).toList();
        }
    }

    static void readDependencies(Path pom, Bom bom) throws Exception {
        NodeList dependencies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile()).getElementsByTagName("dependency");
        for (int i = 0; i < dependencies.getLength(); i++) {
            Element dependency = (Element) dependencies.item(i);
            String key = text(dependency, "groupId") + ":" + text(dependency, "artifactId");
            String version = text(dependency, "version");
            String[] entry = CATALOG.get(key);
            if (entry != null) {
                bom.deps.add(new Item(key + ":" + version, entry[1], entry[0].equals(version)));
            }
        }
    }

    static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    static String category(Item item) {
        return item.license() == null ? PROPRIETARY : OPEN_SOURCE;
    }

    static String verdict(long policy, String license) {
        return policy == 1 && license.equals("GPL") ? "No" : "Yes";
    }

    /** Files and dependencies per key (a licence or a category), in the shape of NamedFileDepStatistics. */
    static List<Map<String, Object>> count(Bom bom, Function<Item, String> key) {
        Map<String, Map<String, Object>> rows = new TreeMap<>();
        for (List<Item> items : List.of(bom.files, bom.deps)) {
            for (Item item : items) {
                String name = key.apply(item);
                if (name != null) {
                    Map<String, Object> row = rows.computeIfAbsent(name, n -> new HashMap<>(Map.of("name", n, "files", 0L, "dep", 0L)));
                    row.merge(items == bom.files ? "files" : "dep", 1L, (a, b) -> (Long) a + (Long) b);
                }
            }
        }
        return new ArrayList<>(rows.values());
    }

    static List<Map<String, Object>> licenses(Bom bom) {
        List<Map<String, Object>> licenses = count(bom, Item::license);
        for (Map<String, Object> license : licenses) {
            license.put("policy", verdict(bom.policy, (String) license.get("name")));
        }
        return licenses;
    }

    static Object statistics(Bom bom, String kind) {
        long ossFiles = bom.files.stream().filter(file -> file.license() != null).count();
        long upToDate = bom.deps.stream().filter(Item::upToDate).count();
        return switch (kind) {
            case "licenses" -> licenses(bom);
            case "category" -> count(bom, ReporterServer::category);
            case "types" -> Map.of("extensions", bom.extensions);
            case "files" -> Map.of("ossFiles", ossFiles, "totalFiles", bom.files.size());
            case "updates" -> Map.of("upToDate", upToDate, "notUpToDate", bom.deps.size() - upToDate);
            default -> null;
        };
    }

    @SuppressWarnings("unchecked")
    private String startExport(Map<String, Object> request) {
        Bom bom = boms.get(((Number) request.get("bomId")).longValue());
        Map<String, Object> categories = (Map<String, Object>) request.get("categories");
        String id = UUID.randomUUID().toString();
        Export export = new Export();
        export.nbTotal = categories.size();
        exports.put(id, export);
        new Thread(() -> {
            try {
                List<String> lines = new ArrayList<>();
                lines.add("Product: " + bom.product + "   Version: " + bom.version + "   Policy: " + bom.policy);
                for (Map<String, Object> license : licenses(bom)) {
                    lines.add("License " + license.get("name") + ": " + license.get("files") + " files, " + license.get("dep") + " dependencies, allowed: " + license.get("policy"));
                }
                for (String category : categories.keySet()) {
                    lines.add("Category " + category);
                    for (Item item : Boolean.TRUE.equals(request.get("includeFiles")) ? bom.files : List.<Item>of()) {
                        if (category.equals(category(item))) {
                            lines.add("    File " + item.name() + (item.license() == null ? "" : " (" + item.license() + ")"));
                        }
                    }
                    for (Item item : Boolean.TRUE.equals(request.get("includeDependency")) ? bom.deps : List.<Item>of()) {
                        if (category.equals(category(item))) {
                            lines.add("    Dependency " + item.name() + " (" + item.license() + ")");
                        }
                    }
                    export.nbComplete++;
                }
                export.pdf = pdf(lines);
            } catch (Exception e) {
                e.printStackTrace();
            }
            export.running = false;
        }).start();
        return id;
    }

    static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream page = null;
            float y = 0;
            for (String line : lines) {
                if (y < 50) {
                    if (page != null) {
                        page.endText();
                        page.close();
                    }
                    PDPage next = new PDPage();
                    document.addPage(next);
                    page = new PDPageContentStream(document, next);
                    page.beginText();
                    page.setFont(font, 10);
                    page.newLineAtOffset(40, 750);
                    y = 750;
                }
                page.showText(line);
                page.newLineAtOffset(0, -14);
                y -= 14;
            }
            page.endText();
            page.close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The client Base64-encodes the credentials; a MIME decoder also takes the line break that older encoders add. */
    static String decode64(String value) {
        return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json", gson.toJson(value));
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
