/*
 * Turns each POST into one SQLite query over an in-memory table filled from the CSV at
 * construction, and answers with the header and rows, or with status 400 and the exception's
 * message on any failure.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the data-engineering API, a BigQuery front. It takes the POST that FlightSeoUtils
 * sends, {"query": encrypted SQL, "legacySQLUsed": false}, decrypts the query with the key of the
 * setting bigquery.key, runs it on SQLite over the flight table loaded from a CSV file, and answers
 * {"header": column names, "rows": values}. It supplies the BigQuery parts that the job's SQL uses:
 * TIMESTAMP(...), FORMAT_DATETIME(format, datetime), backslash escapes and double quotes in string
 * literals, and back-quoted table names.
 *
 * <p>Start: {@code DataApiServer <csv file> <port> [table]}. The CSV's first line names the
 * columns; values are plain comma-separated, an empty one is NULL, true and false are 1 and 0.
 */
public class DataApiServer {

    public static final String TABLE = "example-project-000000.SeoData.ph_flightData";
    private static final Map<String, String> FUNCTIONS = Map.of("TIMESTAMP", "datetime", "FORMAT_DATETIME", "strftime");

    private final Connection db;
    private final HttpServer server;

    public DataApiServer(Path csv, int port, String table) throws IOException, SQLException {
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        load(csv, quote(table));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        DataApiServer server = new DataApiServer(Path.of(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : TABLE);
        System.out.println("Data API stand-in on port " + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(Path csv, String table) throws IOException, SQLException {
        List<String> lines = Files.readAllLines(csv);
        String[] columns = lines.get(0).split(",");
        StringBuilder names = new StringBuilder();
        for (String column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(quote(column.trim()));
        }
        try (Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE " + table + " (" + names + ")");
        }
        String marks = "?, ".repeat(columns.length - 1) + "?";
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (String line : lines.subList(1, lines.size())) {
                if (line.isBlank()) {
                    continue;
                }
                String[] values = line.split(",", -1);
                for (int i = 0; i < columns.length; i++) {
                    insert.setObject(i + 1, value(values[i]));
                }
                insert.executeUpdate();
            }
        }
    }

    private static Object value(String text) {
        if (text.isEmpty()) {
            return null;
        }
        if (text.equals("true") || text.equals("false")) {
            return text.equals("true") ? 1 : 0;
        }
        return text.matches("-?\\d+") ? (Object) Long.parseLong(text) : text;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = JsonParser.parseString(body).getAsJsonObject().get("query").getAsString();
            answer = new Gson().toJson(run(toSqlite(decrypt(query)))).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private Map<String, Object> run(String sql) throws SQLException {
        try (Statement statement = db.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Object> header = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                header.add(meta.getColumnLabel(i));
            }
            List<List<Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= header.size(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("header", header);
            response.put("rows", rows);
            return response;
        }
    }

    /**
     * Rewrites BigQuery's literals, back-quoted names and the two functions into SQLite's forms.
     */
    private static String toSqlite(String sql) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                StringBuilder literal = new StringBuilder();
                for (i++; sql.charAt(i) != c; i++) {
                    // A backslash only makes the next character literal, so \' yields a quote;
                    // unlike BigQuery, \n gives the letter n rather than a newline.
                    if (sql.charAt(i) == '\\') {
                        i++;
                    }
                    literal.append(sql.charAt(i));
                }
                out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
            } else if (c == '`') {
                int end = sql.indexOf('`', i + 1);
                out.append(quote(sql.substring(i + 1, end)));
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                String word = sql.substring(i, end);
                // TIMESTAMP becomes SQLite's datetime, which returns text such as 2017-05-09
                // 06:00:00 rather than a TIMESTAMP value; any word spelled this way is renamed,
                // column names included.
                out.append(FUNCTIONS.getOrDefault(word.toUpperCase(), word));
                i = end - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * The reverse of the job's BigQueryUtility.encrypt: Base64 of a 12-byte IV followed by the
     * AES-GCM sealed query, under the SHA-256 of the bigquery.key setting.
     */
    private static String decrypt(String text) throws GeneralSecurityException {
        byte[] sealed = Base64.getDecoder().decode(text);
        byte[] secret = System.getProperty("bigquery.key", "local-dev-key").getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"),
                    new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }
}
