/*
 * Stand-in for the facility server, which can't be had here. It serves, over HTTPS on this
 * machine, the customer list (GET /customerlist) and each facility's SOAP settings service
 * (POST to the facility's auth URL path): getVisAnywhereSettings, getContactUsBean and
 * getPasswordResetEmail, every answer computed from the data file and the request.
 *
 * At start it makes a certificate naming every host in the hosts file, and a trust store holding
 * it for the app's JVM (-Djavax.net.ssl.trustStore); it prints "ready" once it listens.
 *
 * Run alone:  java stubs/server/FacilityServer.java stubs/server/data.xml stubs/hosts target/stub [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FacilityServer {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PASS = "changeit";

    private final List<Element> facilities = new ArrayList<>();
    private final List<Element> visitors = new ArrayList<>();
    private final List<Element> visits = new ArrayList<>();
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Element data = parse(Files.readAllBytes(Path.of(args[0]))).getDocumentElement();
        FacilityServer stub = new FacilityServer();
        for (Element e : children(data)) {
            switch (e.getTagName()) {
                case "facility": stub.facilities.add(e); break;
                case "visitor": stub.visitors.add(e); break;
                case "visit": stub.visits.add(e); break;
            }
        }
        File dir = new File(args[2]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate(hosts(Path.of(args[1])), dir)));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("ready on port " + port);
    }

    /** The host names of the hosts file, for the certificate. */
    private static Set<String> hosts(Path hostsFile) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++)
                names.add(words[i]);
        }
        return names;
    }

    /** Makes a key pair and certificate for the names with keytool, and the trust store beside them. */
    private static SSLContext certificate(Set<String> names, File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12"), cert = new File(dir, "server.cer"), trustStore = new File(dir, "truststore.p12");
        keyStore.delete();
        cert.delete();
        trustStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String san = "SAN=dns:" + String.join(",dns:", names);
        run(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=facility server stand-in", "-ext", san, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "stand-in", "-keystore", keyStore.getPath(), "-storepass", PASS, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASS);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IOException(command[1] + " failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.equals("/customerlist")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><customers>");
                for (Element f : facilities) {
                    xml.append("<customer>").append(leaf("name", f.getAttribute("name")))
                            .append(leaf("visitorKioskUrl", f.getAttribute("kioskUrl")))
                            .append(leaf("authServiceUrl", f.getAttribute("authUrl"))).append("</customer>");
                }
                send(exchange, 200, "application/xml", xml.append("</customers>").toString());
            } else if (exchange.getRequestMethod().equals("POST")) {
                soap(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** One SOAP call: the operation is the body's first element, its parameters that element's children. */
    private void soap(HttpExchange exchange) throws Exception {
        Element envelope = parse(exchange.getRequestBody().readAllBytes()).getDocumentElement();
        Element operation = children(children(envelope).stream().filter(e -> e.getLocalName().equals("Body")).findFirst().orElseThrow()).get(0);
        Map<String, String> params = new LinkedHashMap<>();
        for (Element e : children(operation))
            params.put(e.getLocalName(), e.getTextContent());
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Element facility = facilityAt("https://" + host + exchange.getRequestURI().getPath());
        String op = operation.getLocalName();
        String result;
        if (facility == null) {
            fault(exchange, "No facility service at " + host + exchange.getRequestURI().getPath());
            return;
        } else if (op.equals("getVisAnywhereSettings")) {
            result = settings(facility, params.get("username"), params.get("password"));
        } else if (op.equals("getContactUsBean")) {
            result = "<return>" + leaf("facilityPhone", facility.getAttribute("facilityPhone"))
                    + leaf("facilityEmail", facility.getAttribute("facilityEmail"))
                    + leaf("techSupportPhone", facility.getAttribute("techSupportPhone"))
                    + leaf("techSupportEmail", facility.getAttribute("techSupportEmail")) + "</return>";
        } else if (op.equals("getPasswordResetEmail")) {
            result = leaf("return", resetPassword(facility, params.get("login")));
        } else {
            fault(exchange, "Unknown operation: " + op);
            return;
        }
        send(exchange, 200, "text/xml;charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><ns2:" + op
                + "Response xmlns:ns2=\"" + escape(operation.getNamespaceURI()) + "\">" + result + "</ns2:" + op
                + "Response></soap:Body></soap:Envelope>");
    }

    private void fault(HttpExchange exchange, String faultstring) throws IOException {
        send(exchange, 500, "text/xml;charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode>" + leaf("faultstring", faultstring) + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    /** The facility whose auth URL the request's address lies under. */
    private Element facilityAt(String url) {
        for (Element f : facilities) {
            if (url.startsWith(f.getAttribute("authUrl")))
                return f;
        }
        return null;
    }

    private Element visitor(Element facility, String email) {
        for (Element v : visitors) {
            if (v.getAttribute("email").equalsIgnoreCase(email) && v.getAttribute("facility").equals(facility.getAttribute("name")))
                return v;
        }
        return null;
    }

    /** The visitor's status and, while a visit of theirs has not ended, that visit. */
    private String settings(Element facility, String username, String password) {
        Element visitor = visitor(facility, username);
        if (visitor == null || !visitor.getAttribute("password").equals(password))
            return "<return>" + leaf("returnStatus", "LOGIN_FAILURE") + "</return>";
        long now = (System.currentTimeMillis() - started) / 1000;
        StringBuilder xml = new StringBuilder("<return>").append(leaf("returnStatus", "SUCCESS"));
        for (Element visit : visits) {
            long start = Long.parseLong(visit.getAttribute("start")), end = Long.parseLong(visit.getAttribute("end"));
            if (!visit.getAttribute("visitor").equalsIgnoreCase(visitor.getAttribute("email")) || end <= now)
                continue;
            String protocol = visit.getAttribute("protocol");
            xml.append("<currentVisit>").append(leaf("checkedIn", visit.getAttribute("checkedIn")))
                    .append(leaf("stopped", "false")).append(leaf("suspended", visit.getAttribute("suspended")))
                    .append(leaf("inmateStationId", visit.getAttribute("inmateStationId")))
                    .append(leaf("startOffset", String.valueOf(Math.max(0, start - now))))
                    .append(leaf("endOffset", String.valueOf(end - now))).append(leaf("protocol", protocol))
                    .append(leaf(protocol.equals("WEBRTC") ? "webRTCVisitationUrl" : "serverMrl", visit.getAttribute("url")));
            for (Element m : children(visit)) {
                xml.append("<messages>").append(leaf("message", m.getTextContent()))
                        .append(leaf("timeOffset", m.getAttribute("timeOffset")))
                        .append(leaf("fromStart", String.valueOf(Boolean.parseBoolean(m.getAttribute("fromStart"))))).append("</messages>");
            }
            xml.append("</currentVisit>");
            break;
        }
        return xml.append("</return>").toString();
    }

    /** A known login gets a new password, printed here as the mail that would carry it. */
    private String resetPassword(Element facility, String login) {
        Element visitor = visitor(facility, login);
        if (visitor == null)
            return "error: no visitor with that login at " + facility.getAttribute("name");
        String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        visitor.setAttribute("password", password);
        System.out.println("mail to " + visitor.getAttribute("email") + ": your new password is " + password);
        return "The password reset was successful; the new password is on its way by email";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String leaf(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
