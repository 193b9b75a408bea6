/*
 * get either builds a URL-encoded query from a Map or sends a String as a JSON body, while post
 * serializes its map with Gson. Both funnel into send, which runs on the executor. Only a 2xx
 * status reaches onResponse, with the body decoded as UTF-8. Any other status reaches onError with
 * that status, and an IOException reaches it with -1.
 */
package app.sdk.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/**
 * SDK 的 HTTP 请求：在 SdkClient.executor 中执行，结果在该工作线程回调 ResponseListener。
 * 系统属性 media.service.url（如 http://127.0.0.1:8089）设置时替换服务地址。
 */
public class HttpClient {

    public static final String SERVICE_ORIGIN = "https://api.media-service.example";

    public interface ResponseListener {
        void onResponse(String response);

        void onError(int errorCode, Exception exception);
    }

    /**
     * @param params Map 作为 URL 查询参数；String 为 JSON 文本，作为请求体发送；或 null
     */
    public static void get(String url, Object params, Map<String, String> headers, ResponseListener listener) {
        if (params instanceof Map) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                // Keys and values are URL-encoded as UTF-8, and a null key or value becomes an
                // empty string. For example, {a=1, b=x y} gives a=1&b=x+y, in the map's iteration
                // order.
                query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            // Adds & if the URL already has a query and ? otherwise. An empty map still adds a
            // bare ? or &.
            send("GET", url + (url.contains("?") ? "&" : "?") + query, null, headers, listener);
        } else {
            // Any params that is not a Map is cast to String, so another type throws
            // ClassCastException on the calling thread. A null params sends no body.
            send("GET", url, (String) params, headers, listener);
        }
    }

    /**
     * @param params 作为 JSON 对象请求体发送；null 时请求体为空
     */
    public static void post(String url, Map<String, String> params, Map<String, String> headers, ResponseListener listener) {
        // A null map becomes an empty string, which still counts as a body: doOutput and the JSON
        // content type are set and zero bytes are written.
        send("POST", url, params == null ? "" : new Gson().toJson(params), headers, listener);
    }

    private static String encode(Object value) {
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }

    private static void send(String method, String url, String body, Map<String, String> headers, ResponseListener listener) {
        SdkClient.executor.execute(() -> {
            String response;
            try {
                String serviceUrl = System.getProperty("media.service.url");
                // String.replace swaps every occurrence of the origin. URLs on any other origin
                // are sent unchanged.
                String target = serviceUrl == null ? url : url.replace(SERVICE_ORIGIN, serviceUrl);
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod(method);
                // The default Content-Type is set before the header loop, so a Content-Type in
                // headers replaces it. headers must be non-null.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                }
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // The body is written only after every request property is set, because properties
                // cannot be changed once the output stream has opened the connection.
                if (body != null) {
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Any status outside 200–299, for example 404 or 503, goes to onError with that
                // number, and the response body is not read.
                if (status / 100 != 2) {
                    connection.disconnect();
                    listener.onError(status, new IOException("HTTP " + status + " from " + target));
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // -1 marks a failure that raised IOException, as opposed to a non-2xx status.
                listener.onError(-1, e);
                return;
            }
            // onResponse is called outside the try, so an exception thrown by the listener is not
            // turned into onError.
            listener.onResponse(response);
        });
    }
}
