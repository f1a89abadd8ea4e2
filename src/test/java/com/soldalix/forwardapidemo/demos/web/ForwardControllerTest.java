/*
 * Spring Boot integration test that runs the application on a random port in front of a local JDK
 * HttpServer acting as the upstream, and drives it with java.net.http requests. Before the context
 * starts, settings boots the upstream, writes an allow list and a forward list into a temp
 * directory, and registers their paths as properties. Forwarding tests set the shared
 * upstreamStatus and upstreamBody first, then compare the response and the upstream's received
 * record.
 */
package com.soldalix.forwardapidemo.demos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ForwardControllerTest {
    /**
     * Static, so one directory and its files are shared by every test in the class; the update
     * test writes into the same forward_list.json the other tests use.
     */
    @TempDir
    static Path dir;
    static HttpServer upstream;
    static volatile int upstreamStatus;   // 上游返回的状态码
    static volatile String upstreamBody;  // 上游返回的body
    static volatile String received;      // 上游收到的请求：方法 路径?参数 头 body

    @LocalServerPort
    int port;

    // 启动前：上游服务器、白名单（名字两侧带空格）和一个已有token的forward list
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS pick a free port, read back below to build the forward URL.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // A missing X-Custom header would appear as the text null in this record.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Custom") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = upstreamBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty upstreamBody yields an
            // empty response rather than a zero-length chunked one.
            exchange.sendResponseHeaders(upstreamStatus, answer.length == 0 ? -1 : answer.length);
            // Closing the response stream completes the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        upstream.start();
        Files.writeString(dir.resolve("allow_user.txt"), "  alice  \n");
        // The forward entry's path is /ignored, yet the first test expects the upstream to see
        // /api/v1/message, so only its scheme, host and port matter.
        Files.writeString(dir.resolve("forward_list.json"), "[{\"user\":\"bob\",\"token\":\"t-bob\",\"forward\":\"http://127.0.0.1:"
                + upstream.getAddress().getPort() + "/ignored\"}]");
        registry.add("file.path", () -> dir.resolve("forward_list.json").toString());
        registry.add("allow.user.file.path", () -> dir.resolve("allow_user.txt").toString());
    }

    @AfterAll
    static void stopUpstream() {
        upstream.stop(0);
    }

    private HttpResponse<String> post(String token) throws Exception {
        // The x=1 parameter and X-Custom header let the test check that the query string and
        // headers pass through unchanged.
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/message?token=" + token + "&x=1"))
                .header("X-Custom", "kept").POST(HttpRequest.BodyPublishers.ofString("{\"q\":1}")));
    }

    private String update(String user, String token) throws Exception {
        // No method is set, so the builder sends a GET; port 9 is only stored in the list, never
        // contacted here.
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/api/update_forward?user=" + user + "&token=" + token + "&forward=http://127.0.0.1:9"))).body();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // 启动时加载的token转发到其主机，同路径同参数，带上请求头和body，返回上游的状态码和body
    @Test
    void tokenLoadedAtStartForwardsRequest() throws Exception {
        upstreamStatus = 201;
        upstreamBody = "{\n    \"created\": true\n}\n";
        HttpResponse<String> response = post("t-bob");
        // Expected record: method, path with query, header value, then the body.
        assertEquals("POST /api/v1/message?token=t-bob&x=1 kept {\"q\":1}", received);
        assertEquals(201, response.statusCode());
        assertEquals(upstreamBody, response.body());
    }

    @Test
    void upstreamErrorStatusAndBodyReachClient() throws Exception {
        upstreamStatus = 400;
        upstreamBody = "{\"error\":\"bad request\"}";
        HttpResponse<String> response = post("t-bob");
        assertEquals(400, response.statusCode());
        assertEquals(upstreamBody, response.body());

        // Second round checks the no-body case set up by the -1 length above.
        upstreamStatus = 404;
        upstreamBody = "";
        response = post("t-bob");
        assertEquals(404, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void unknownTokenGets401() throws Exception {
        HttpResponse<String> response = post("nobody");
        assertEquals(401, response.statusCode());
        assertEquals("Invalid token.", response.body());
    }

    @Test
    void allowedUserUpdatesListOthersAreRefused() throws Exception {
        // Accepted although the allow file holds the name with surrounding spaces.
        assertEquals("Forward list updated successfully for user: alice", update("alice", "t-alice"));
        assertTrue(Files.readString(dir.resolve("forward_list.json")).contains("t-alice"));

        assertEquals("User not allowed: eve", update("eve", "t-eve"));
        // A refused user must leave the list file without any entry for that name.
        assertFalse(Files.readString(dir.resolve("forward_list.json")).contains("eve"));
    }

    // 格式错误的forward list被重写为[]，不存在的被新建为[]
    @Test
    void malformedListIsRewrittenAndMissingListCreated() throws IOException {
        Path malformed = dir.resolve("malformed.json");
        Files.writeString(malformed, "{not a list");
        // Built without Spring, so loadForwardList runs only when called here.
        new ForwardController(malformed.toString(), "").loadForwardList();
        assertEquals("[]", Files.readString(malformed));

        Path missing = dir.resolve("missing.json");
        new ForwardController(missing.toString(), "").loadForwardList();
        assertEquals("[]", Files.readString(missing));
    }
}
