package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online spreadsheet service that holds the machine registry's worksheet: the
 * account login (ClientLogin at www.google.com, over TLS) and the spreadsheets, worksheets and
 * list (row) feeds at spreadsheets.google.com, with list queries ("sq": col = "v" && col != "v")
 * and row updates. It holds one spreadsheet with one worksheet, read from a CSV file (first line:
 * column names). Clients reach it as their HTTP(S) proxy; see {@link #clientJvmOptions()}.
 *
 * Run: java standin.SpreadsheetStandIn port username password spreadsheetName worksheetName rows.csv keystoreFile
 */
public class SpreadsheetStandIn extends StandInHttpServer {

    private static final String FEEDS = "http://spreadsheets.google.com/feeds";
    private static final String KEY = "sheet1";
    private static final String WORKSHEET_ID = "od6";

    private final String username;
    private final String password;
    private final String spreadsheetName;
    private final String worksheetName;
    private final TlsKeystore keystore;
    private final String authToken = UUID.randomUUID().toString();
    private final List<String> columns = new ArrayList<String>();
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private final List<Integer> versions = new ArrayList<Integer>();

    public SpreadsheetStandIn(int port, String username, String password, String spreadsheetName, String worksheetName, List<String> csvLines, TlsKeystore keystore) throws Exception {
        super(port, keystore.serverSocketFactory());
        this.username = username;
        this.password = password;
        this.spreadsheetName = spreadsheetName;
        this.worksheetName = worksheetName;
        this.keystore = keystore;
        // Headers are only trimmed and lower-cased here, while the real list feed also drops
        // spaces and other non-alphanumeric characters from column names.
        for (String column : csvLines.get(0).split(",")) columns.add(column.trim().toLowerCase(Locale.ROOT));
        for (String line : csvLines.subList(1, csvLines.size())) {
            // Blank lines are skipped and the rows after them are still served, while the real
            // list feed ends at the first empty row.
            if (line.trim().isEmpty()) continue;
            String[] cells = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), i < cells.length ? cells[i].trim() : "");
            rows.add(row);
            versions.add(1);
        }
    }

    /** The JVM options that point a client at this stand-in. */
    public String clientJvmOptions() {
        return "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + getPort() + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + getPort()
                + " -Djavax.net.ssl.trustStore=" + keystore.file.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + TlsKeystore.PASSWORD;
    }

    /** A copy of the rows as they are now, keyed by lower-case column name. */
    public synchronized List<Map<String, String>> getRows() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : rows) result.add(new LinkedHashMap<String, String>(row));
        return result;
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        if ("www.google.com".equals(request.host) && "/accounts/ClientLogin".equals(request.path)) {
            Map<String, String> params = request.params();
            if (username.equals(params.get("Email")) && password.equals(params.get("Passwd"))) {
                // One random token serves as SID, LSID and Auth, where the real login issues three
                // different values.
                return new Response(200, "text/plain", "SID=" + authToken + "\nLSID=" + authToken + "\nAuth=" + authToken + "\n");
            }
            return new Response(403, "text/plain", "Error=BadAuthentication\n");
        }
        if (!"spreadsheets.google.com".equals(request.host)) {
            return new Response(404, "text/plain", "Unknown host " + request.host);
        }
        if (!("GoogleLogin auth=" + authToken).equals(request.header("authorization"))) {
            return new Response(401, "text/plain", "Token invalid");
        }
        String method = request.header("x-http-method-override") != null ? request.header("x-http-method-override") : request.method;
        String listFeed = "/feeds/list/" + KEY + "/" + WORKSHEET_ID + "/private/full";
        if ("GET".equals(method) && "/feeds/spreadsheets/private/full".equals(request.path)) {
            return atom(feed(FEEDS + "/spreadsheets/private/full", "Available Spreadsheets",
                    "<entry><id>" + FEEDS + "/spreadsheets/private/full/" + KEY + "</id><updated>2010-01-01T00:00:00.000Z</updated>"
                    + "<title type='text'>" + xml(spreadsheetName) + "</title>"
                    + "<content type='application/atom+xml;type=feed' src='" + FEEDS + "/worksheets/" + KEY + "/private/full'/>"
                    + "<link rel='http://schemas.google.com/spreadsheets/2006#worksheetsfeed' type='application/atom+xml' href='" + FEEDS + "/worksheets/" + KEY + "/private/full'/>"
                    + "</entry>"));
        }
        if ("GET".equals(method) && ("/feeds/worksheets/" + KEY + "/private/full").equals(request.path)) {
            return atom(feed(FEEDS + "/worksheets/" + KEY + "/private/full", spreadsheetName,
                    "<entry><id>" + FEEDS + "/worksheets/" + KEY + "/private/full/" + WORKSHEET_ID + "</id><updated>2010-01-01T00:00:00.000Z</updated>"
                    + "<title type='text'>" + xml(worksheetName) + "</title>"
                    + "<content type='application/atom+xml;type=feed' src='" + "http://spreadsheets.google.com" + listFeed + "'/>"
                    + "<link rel='http://schemas.google.com/spreadsheets/2006#listfeed' type='application/atom+xml' href='" + "http://spreadsheets.google.com" + listFeed + "'/>"
                    + "</entry>"));
        }
        if ("GET".equals(method) && listFeed.equals(request.path)) {
            String query = request.params().get("sq");
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                if (query == null || matches(rows.get(i), query)) entries.append(entry(i));
            }
            return atom(feed("http://spreadsheets.google.com" + listFeed, worksheetName, entries.toString()));
        }
        if ("PUT".equals(method) && request.path.startsWith(listFeed + "/")) {
            String[] idAndVersion = request.path.substring(listFeed.length() + 1).split("/");
            int index = Integer.parseInt(idAndVersion[0]) - 1;
            if (index < 0 || index >= rows.size()) return new Response(404, "text/plain", "No such row");
            if (idAndVersion.length > 1 && Integer.parseInt(idAndVersion[1]) != versions.get(index)) {
                return new Response(409, "text/plain", "Version mismatch: row was changed by another client");
            }
            Matcher cell = Pattern.compile("<gsx:(\\w+)(?:\\s*/>|>([^<]*)</gsx:\\1>)").matcher(request.bodyText());
            while (cell.find()) {
                String column = cell.group(1).toLowerCase(Locale.ROOT);
                if (rows.get(index).containsKey(column)) rows.get(index).put(column, unxml(cell.group(2) != null ? cell.group(2) : ""));
            }
            versions.set(index, versions.get(index) + 1);
            return atom("<?xml version='1.0' encoding='UTF-8'?>" + entry(index).replaceFirst("<entry", "<entry " + NAMESPACES));
        }
        return new Response(400, "text/plain", "Unsupported request " + method + " " + request.path);
    }

    /** "col = \"v\" && col != \"v\"": every condition must hold; columns compare lower-case. */
    private static boolean matches(Map<String, String> row, String query) {
        // Only = and != on quoted strings, joined by && or and, are understood here; the real sq
        // language also has or, <, > and unquoted numbers, which in this stub throw and give a
        // 500.
        for (String condition : query.split("&&|\\band\\b")) {
            Matcher m = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*\"([^\"]*)\"\\s*").matcher(condition);
            if (!m.matches()) throw new IllegalArgumentException("Unsupported query condition: " + condition);
            String value = row.get(m.group(1).toLowerCase(Locale.ROOT));
            boolean equal = (value == null ? "" : value).equals(m.group(3));
            if (equal != "=".equals(m.group(2))) return false;
        }
        return true;
    }

    private static final String NAMESPACES = "xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'"
            + " xmlns:gsx='http://schemas.google.com/spreadsheets/2006/extended' xmlns:gd='http://schemas.google.com/g/2005'";

    private String feed(String id, String title, String entries) {
        return "<?xml version='1.0' encoding='UTF-8'?><feed " + NAMESPACES + "><id>" + id + "</id><updated>2010-01-01T00:00:00.000Z</updated>"
                + "<title type='text'>" + xml(title) + "</title><link rel='self' type='application/atom+xml' href='" + id + "'/>" + entries + "</feed>";
    }

    private String entry(int index) {
        String id = FEEDS + "/list/" + KEY + "/" + WORKSHEET_ID + "/private/full/" + (index + 1);
        StringBuilder cells = new StringBuilder();
        for (Map.Entry<String, String> cell : rows.get(index).entrySet()) {
            cells.append("<gsx:").append(cell.getKey()).append(">").append(xml(cell.getValue())).append("</gsx:").append(cell.getKey()).append(">");
        }
        return "<entry gd:etag='&quot;" + versions.get(index) + "&quot;'><id>" + id + "</id><updated>2010-01-01T00:00:00.000Z</updated>"
                + "<title type='text'>" + (index + 1) + "</title><content type='text'></content>"
                + "<link rel='self' type='application/atom+xml' href='" + id + "'/>"
                + "<link rel='edit' type='application/atom+xml' href='" + id + "/" + versions.get(index) + "'/>"
                + cells + "</entry>";
    }

    private static Response atom(String body) {
        return new Response(200, "application/atom+xml; charset=UTF-8", body);
    }

    private static String unxml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(new File(args[5]).toPath(), StandardCharsets.UTF_8);
        SpreadsheetStandIn standIn = new SpreadsheetStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], lines,
                new TlsKeystore(new File(args[6]), "www.google.com", "spreadsheets.google.com"));
        System.out.println("Spreadsheet stand-in on 127.0.0.1:" + standIn.getPort() + " serving " + Arrays.asList(args[3], args[4]) + "; clients use: " + standIn.clientJvmOptions());
        Thread.currentThread().join();
    }
}
