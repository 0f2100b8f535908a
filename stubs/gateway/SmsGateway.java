/*
 * Stand-in for the SMS gateway's SOAP web service (bsws.asmx), which can't be had here. It keeps the
 * accounts read from accounts.txt beside it, changes them in memory, and answers the SOAP 1.1 calls
 * that the app makes at http://<host>/webservice/bsws.asmx.
 * Start it from the project's root: java stubs/gateway/SmsGateway.java 8080 [accounts file]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SmsGateway {
    static final String NS = "http://smsgateway.example/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final List<String> METHODS = List.of("BSAcBalance", "BSAcBalanceExp", "BSAcIsDynamicSenderID",
            "BSChangePwd", "BSSentItems", "SubmitSMSI");

    static class Account {
        String password, expiry;
        BigDecimal balance;
        boolean active, dynamicSenderId;
        final List<String> sent = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    public SmsGateway(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length != 6) continue;
            Account a = new Account();
            a.password = f[1].trim();
            a.balance = new BigDecimal(f[2].trim());
            a.expiry = f[3].trim();
            a.active = f[4].trim().equals("1");
            a.dynamicSenderId = f[5].trim().equals("1");
            accounts.put(f[0].trim(), a);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webservice/bsws.asmx", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "", reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
            Map<String, String> params = new LinkedHashMap<>();
            Element call = null;
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) { call = (Element) n; break; }
            method = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
            String result;
            synchronized (this) { result = answer(method, params); }
            reply = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result><BSWS><Response>"
                    + escape(result) + "</Response></BSWS></" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(e instanceof IllegalArgumentException ? e.getMessage() : "Request can not be read: " + e)
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    String answer(String method, Map<String, String> p) {
        if (!METHODS.contains(method)) throw new IllegalArgumentException("Unknown method " + method);
        Account a = accounts.get(p.get("strID"));
        if (a == null || !a.password.equals(p.get("strPwd"))) return "Authentication Failed.";
        if (!a.active) return "Account is not active. Please contact support.";
        switch (method) {
            case "BSAcBalance": return a.balance.toPlainString();
            case "BSAcBalanceExp": return a.balance.toPlainString() + " Expires on " + a.expiry;
            case "BSAcIsDynamicSenderID": return a.dynamicSenderId ? "1" : "0";
            case "BSChangePwd":
                a.password = p.get("strNewPwd");
                return "Password changed successfully.";
            case "BSSentItems":
                return a.sent.isEmpty() ? "No sent items." : String.join("\n", a.sent);
            default: return submit(a, p);
        }
    }

    private String submit(Account a, Map<String, String> p) {
        List<String> numbers = new ArrayList<>();
        for (String n : p.getOrDefault("strPhNo", "").split(",")) {
            if (n.isEmpty()) continue;
            if (!n.matches("\\d{12}")) return "Invalid mobile number " + n + ". Submit Failed.";
            numbers.add(n);
        }
        String text = p.getOrDefault("strText", "");
        if (numbers.isEmpty() || text.isEmpty()) return "Mobile numbers and SMS text are required. Submit Failed.";
        String schedule = p.getOrDefault("strSchedule", "").trim();
        if (!schedule.isEmpty() && parse(schedule, "dd/MM/yyyy hh:mm a") == null && parse(schedule, "dd/MM/yyyy") == null)
            return "Invalid schedule date / time " + schedule + ". Submit Failed.";
        boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(text);
        int single = ascii ? 160 : 70, segment = ascii ? 152 : 67;
        long parts = text.length() <= single ? 1 : (text.length() + segment - 1) / segment;
        BigDecimal charge = BigDecimal.valueOf(parts * numbers.size());
        if (a.balance.compareTo(charge) < 0)
            return "Insufficient SMS balance: " + charge + " needed, " + a.balance.toPlainString() + " left. Submit Failed.";
        a.balance = a.balance.subtract(charge);
        String when = schedule.isEmpty() ? new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date()) : schedule;
        a.sent.add(when + " | " + numbers.size() + " number(s) | " + text);
        return schedule.isEmpty()
                ? "Message Submitted to " + numbers.size() + " number(s), " + charge + " SMS charged."
                : "Message Scheduled Successfully for " + schedule + ", " + charge + " SMS charged.";
    }

    private static Date parse(String s, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        f.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = f.parse(s, position);
        return position.getIndex() == s.length() ? date : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/gateway/accounts.txt");
        SmsGateway gateway = new SmsGateway(port, file);
        System.out.println("SMS gateway stand-in on http://localhost:" + gateway.port() + "/webservice/bsws.asmx");
    }
}
