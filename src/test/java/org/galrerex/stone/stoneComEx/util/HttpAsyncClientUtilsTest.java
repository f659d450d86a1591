/*
 * Starts a loopback JDK HttpServer with three contexts, then calls the HttpAsyncClientUtils GET
 * and POST helpers against it. Each callback completes a CompletableFuture, so the test thread can
 * wait on it with a timeout. The /echo handler stores the method, raw query and body in the static
 * lastRequest, which the assertions read once the future completes. The tests expect these result
 * codes: "7" read from the echo JSON, "0" for an empty 204 reply, and "2" for an unreadable gzip
 * body or a refused connection.
 */
package org.galrerex.stone.stoneComEx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.galrerex.stone.commmon.base.ResultVO;

class HttpAsyncClientUtilsTest {

    private static HttpServer server;

    private static String url;

    /** 最近一次请求: 方法, 原始查询串, 请求体 **/
    private static volatile String lastRequest;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // This is written before the response is sent, so it is already set when the client
            // callback fires; a POST to a URL without a query records the text "null" here.
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body;
            byte[] answer = "{\"code\":\"7\",\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/gzip", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 selects chunked transfer, because the compressed size is unknown;
            // closing the gzip stream writes its trailer and closes the response body.
            exchange.sendResponseHeaders(200, 0);
            try (GZIPOutputStream gzip = new GZIPOutputStream(exchange.getResponseBody())) {
                gzip.write("{\"code\":\"7\"}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        // The other contexts are reached by stripping "/echo" from this URL, as done in
        // bodiesWithoutContentOrUnreadableStillCallBack.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static ResultVO await(CompletableFuture<ResultVO> future) throws Exception {
        // The bounded wait means a callback that never fires makes the test fail with a
        // TimeoutException instead of hanging.
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void asynGetEncodesParametersAndReadsCode() throws Exception {
        // LinkedHashMap keeps insertion order, so the query string comes out in the fixed order q
        // then n.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("n", "1");
        CompletableFuture<ResultVO> future = new CompletableFuture<>();
        HttpAsyncClientUtils.asynGet(url, params, future::complete, true);
        ResultVO result = await(future);
        // "a b&c" is form-encoded, with the space becoming + and & becoming %26; the trailing
        // space is the empty GET body.
        assertEquals("GET q=a+b%26c&n=1 ", lastRequest);
        assertEquals("7", result.getCode());
        // getData carries the raw response text unchanged.
        assertEquals("{\"code\":\"7\",\"msg\":\"ok\"}", result.getData());
    }

    @Test
    void asynPostSendsFormFields() throws Exception {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("name", "张三");
        form.put("age", 20);
        CompletableFuture<ResultVO> future = new CompletableFuture<>();
        HttpAsyncClientUtils.asynPost(url, form, future::complete);
        assertEquals("7", await(future).getCode());
        // The body is URL-decoded before comparing so the Chinese value can be matched literally;
        // the Integer 20 is sent as "20".
        assertEquals("POST null name=张三&age=20", URLDecoder.decode(lastRequest, "UTF-8"));
    }

    @Test
    void bodiesWithoutContentOrUnreadableStillCallBack() throws Exception {
        String base = url.substring(0, url.length() - "/echo".length());
        CompletableFuture<ResultVO> empty = new CompletableFuture<>();
        HttpAsyncClientUtils.asynGet(base + "/empty", empty::complete, true);
        assertEquals("0", await(empty).getCode());
        // Content-Encoding 不是字符集, 读取失败时回调 2
        CompletableFuture<ResultVO> gzip = new CompletableFuture<>();
        HttpAsyncClientUtils.asynGet(base + "/gzip", gzip::complete, true);
        assertEquals("2", await(gzip).getCode());
    }

    @Test
    void refusedConnectionGivesCode2() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port that is most likely unused,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CompletableFuture<ResultVO> future = new CompletableFuture<>();
        HttpAsyncClientUtils.asynGet("http://127.0.0.1:" + port + "/", future::complete, true);
        assertEquals("2", await(future).getCode());
    }
}
