/*
 * Drives ReportBuilder directly against a local ReporterServer started once for the class. It
 * checks each number read back from a small workspace of licensed and unlicensed files, an SCM
 * folder and a pom with three dependencies. Other tests check a refused login and a missing
 * folder, and that the session cookie travels with calls to a server under a context path, reached
 * through a local proxy that echoes the cookie back.
 */
package com.vallevia.reporter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallevia.reporter.plugin.object.AntepediaReporterStatistics;
import com.vallevia.reporter.plugin.object.CategoryStatistics;
import com.vallevia.reporter.plugin.object.LicenseStatistics;
import com.vallevia.reporter.plugin.remote.AuthenticatedHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import reporter.ReporterServer;

/**
 * The report job through ReportBuilder, against the stand-in server in stubs/.
 */
public class ReportBuilderTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    static ReporterServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ReporterServer(0, "admin", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        // Creates parent folders, so names such as src/A.java work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String dependency(String groupId, String artifactId, String version) {
        return "<dependency><groupId>" + groupId + "</groupId><artifactId>" + artifactId + "</artifactId><version>" + version + "</version></dependency>";
    }

    ReportBuilder builder(String password) {
        // Arguments in constructor order: delete the BOM, policy 1, ignore SCM folders, parse
        // poms, first scanner on, small file size 0, next two scanners off, catalog on, no build
        // configuration; policy 1 is the one under which GPL gets No.
        return new ReportBuilder(server.getUrl(), "admin", password, true, 1L, true, true, true, 0L, false, false, true, null, System.out);
    }

    @Test
    public void reportJobMakesTheBomAndItsReport() throws Throwable {
        File workspace = temp.newFolder();
        write(workspace, "src/A.java", "// Licensed under the Apache License, Version 2.0");
        write(workspace, "src/B.java", "/* GNU General Public License */");
        write(workspace, "lib/c.js", "/* MIT License */");
        write(workspace, "Main.java", "class Main {}");
        // Holds the MIT marker but sits under .git, which the ignore-SCM flag leaves out: five
        // files are counted, not six.
        write(workspace, ".git/HEAD", "MIT License");
        // gson 2.10.1 is the newest version in the server's catalog, mysql 5.1.49 is not, and
        // junit is not in the catalog at all, so two dependencies count, one up to date and one
        // not.
        write(workspace, "pom.xml", "<project><dependencies>" + dependency("com.google.code.gson", "gson", "2.10.1")
                + dependency("mysql", "mysql-connector-java", "5.1.49") + dependency("junit", "junit", "4.13.2") + "</dependencies></project>");

        ReportBuilder builder = builder("secret");
        assertTrue(builder.initSession());
        builder.build(workspace, "demo-product", 7);
        File report = builder.save(temp.newFolder());
        AntepediaReporterStatistics statistics = builder.getStatistics();
        Map<String, String> colors = builder.getColors();
        String bomUrl = builder.getBomUrl();
        // By the time the session is closed the BOM is gone from the server, as checked at the
        // end.
        builder.closeSession();

        try (PDDocument pdf = Loader.loadPDF(report)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("demo-product"));
            // Main.java carries no licence but is still listed in the report.
            assertTrue(text.contains("Main.java"));
        }
        // 3 open-source files (A.java Apache, B.java GPL, c.js MIT) out of 5, since Main.java and
        // pom.xml carry no marker.
        assertEquals(3, statistics.getFileStatistic().getOssFiles());
        assertEquals(5, statistics.getFileStatistic().getTotalFiles());
        StringBuilder licenses = new StringBuilder();
        for (LicenseStatistics license : statistics.getLicenseStatistics()) {
            licenses.append(license.getName()).append(' ').append(license.getFiles()).append(' ').append(license.getDep()).append(' ').append(license.getPolicy()).append(';');
        }
        // Rows come sorted by name; the one dependency under Apache-2.0 is gson and the one under
        // GPL is mysql, and GPL gets No under policy 1.
        assertEquals("Apache-2.0 1 1 Yes;GPL 1 1 No;MIT 1 0 Yes;", licenses.toString());
        StringBuilder categories = new StringBuilder();
        for (CategoryStatistics category : statistics.getCategoryStatistics()) {
            categories.append(category.getName()).append(' ').append(category.getFiles()).append(' ').append(category.getDep()).append(';');
        }
        // Open Source: the 3 marked files and both catalog dependencies; Proprietary: Main.java
        // and pom.xml.
        assertEquals("Open Source 3 2;Proprietary 2 0;", categories.toString());
        assertEquals(Long.valueOf(3), statistics.getFileTypeStatistics().getExtensions().get("java"));
        assertEquals(1, statistics.getVersionUpdateStatistics().getUpToDate());
        assertEquals(1, statistics.getVersionUpdateStatistics().getNotUpToDate());
        // True because GPL got No.
        assertTrue(statistics.hasNoPolicy());
        assertNotNull(colors.get("No"));
        assertTrue(bomUrl.startsWith(server.getUrl() + "/bom-view.html?resultId="));

        // deleteBOM: the server has forgotten the BOM
        AuthenticatedHttpClient client = new AuthenticatedHttpClient();
        client.authenticate(server.getUrl(), "admin", "secret");
        // A fresh client logs in and asks for the BOM's page; the server answers 404 for a deleted
        // BOM, which executeAuthForString is expected to turn into an IOException.
        assertThrows(IOException.class, () -> client.executeAuthForString(new HttpGet(bomUrl)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Both initSession and checkConnection report a refused login as false rather than
        // throwing.
        assertFalse(builder("wrong").initSession());
        assertFalse(AuthenticatedHttpClient.checkConnection(server.getUrl(), "admin", "wrong"));
    }

    @Test(expected = ReporterFailedException.class)
    public void missingFolderFailsTheBuild() throws Throwable {
        ReportBuilder builder = builder("secret");
        assertTrue(builder.initSession());
        builder.build(new File(temp.getRoot(), "missing"), "demo-product", 1);
    }

    @Test
    public void sessionGoesWithCallsToAServerUnderAContextPath() throws Exception {
        // a server at http://localhost/reporter, reached through a local proxy: answers with the session cookie it got
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // Echoes the Cookie header it got, or the text null when there was none, and sets
            // JSESSIONID=abc on every answer.
            byte[] cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
            ex.sendResponseHeaders(200, cookie.length);
            ex.getResponseBody().write(cookie);
            ex.close();
        });
        proxy.start();
        try {
            AuthenticatedHttpClient client = new AuthenticatedHttpClient();
            // Every request goes to the proxy whatever its host, so the localhost/reporter URLs
            // reach the handler above.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", proxy.getAddress().getPort()));
            assertTrue(client.authenticate("http://localhost/reporter", "admin", "secret"));
            // The echo shows that the cookie set by the login answer was sent along with a later
            // call under /reporter.
            assertEquals("JSESSIONID=abc", client.executeAuthForString(new HttpGet("http://localhost/reporter/rest/bom")));
        } finally {
            proxy.stop(0);
        }
    }
}
