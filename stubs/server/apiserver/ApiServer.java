// Stand-in for the app's lottery API server, which can't be had: a small HTTP server on this
// machine that serves the endpoints the app's loaders call, in the paths of the old DAOs, and
// computes each answer from the request and the data files in stubs/server/data. Runs and tests
// point the app at it through the remote config values api_path1 (thai/) and api_path2 (api/).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiServer {
    /** Each push-token registration received (merge_api_config.php), as its query parameters. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final File data;

    public ApiServer(File data) throws IOException {
        this(data, 0);
    }

    /** Serves on this port of the loopback address (0: any free port). */
    public ApiServer(File data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        int status = 200;
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath(), query).toString();
        } catch (Exception e) {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray answer(String path, Map<String, String> query) throws Exception {
        switch (path) {
            case "/thai/merge_api_config.php":
                registrations.add(query);
                System.out.println("ApiServer: registered " + query);
                return merged(read("thai.json"), "date", "id");
            case "/thai/merge_api.php":
                return merged(read("thai.json"), "date", "id");
            case "/thai/apibyid.php":
                return find(read("thai.json"), "id", query.get("id"));
            case "/thai/apibydraw.php":
                return find(read("thai.json"), "draw", query.get("draw"));
            case "/thai/merge_apimalaymagnum.php":
                return merged(read("malay.json"), "Malaylotto_date", "Malaylotto_id");
            case "/thai/apimalaymagnum.php":
                return find(read("malay.json"), "Malaylotto_id", query.get("id"));
            case "/thai/apilao.php":
                return page(read("lao.json"), query, 5);
            case "/api/api_app.php":
                return read("apps.json");
            case "/thai/api_news.php":
                return page(read("news.json"), query, 8);
            case "/thai/api_zong.php":
                return page(read("zong.json"), query, 8);
            case "/thai/api_video.php":
                return page(read("videos.json"), query, 8);
            case "/thai/apinewsbyid.php":
                JSONArray found = find(read("news.json"), "id", query.get("id"));
                return found.length() > 0 ? found : find(read("zong.json"), "id", query.get("id"));
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private JSONArray read(String name) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** [[the latest row], the list of every row's date and id, newest first]; rows are oldest first. */
    private static JSONArray merged(JSONArray rows, String dateKey, String idKey) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            list.put(new JSONObject().put(dateKey, row.getString(dateKey)).put(idKey, row.getString(idKey)));
        }
        return new JSONArray().put(new JSONArray().put(rows.getJSONObject(rows.length() - 1))).put(list);
    }

    private static JSONArray find(JSONArray rows, String key, String value) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    /** The rows from the offset in the query, at most size of them. */
    private static JSONArray page(JSONArray rows, Map<String, String> query, int size) throws JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.length(), offset + size); i++) {
            page.put(rows.getJSONObject(i));
        }
        return page;
    }
}
