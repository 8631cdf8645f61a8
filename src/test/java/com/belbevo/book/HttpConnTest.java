/*
 * Runs HttpConn against a local HttpServer on a free port and checks what it sends and which of
 * the three listener callbacks it reaches. The server handler writes the method, query,
 * User-Agent, Cookie and body of each request into static volatile fields. A test reads those
 * fields only after awaiting that request's Outcome, and because every request overwrites them,
 * each check must follow the request it belongs to. Each request goes through a fresh HttpConn
 * built by send, and the cookie test exercises the shared CookieStorage on its own.
 */
package com.belbevo.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpConnTest {

    private static HttpServer      _server;
    private static volatile String _method;
    private static volatile String _query;
    private static volatile String _userAgent;
    private static volatile String _cookie;
    /**
     * Request body decoded as EUC-KR, so the POST tests can compare Korean text directly.
     */
    private static volatile String _body;

    /** Records each request; "/status/N" answers N with no body, any other path 200 with Korean text in EUC-KR. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            _method    = exchange.getRequestMethod();
            _query     = exchange.getRequestURI().getRawQuery();
            _userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            _cookie    = exchange.getRequestHeaders().getFirst("Cookie");
            _body      = new String(exchange.getRequestBody().readAllBytes(), Charset.forName("EUC-KR"));

            String path = exchange.getRequestURI().getPath();
            if( path.startsWith("/status/") ){
                // substring(8) skips the eight characters of '/status/', so '/status/404' answers
                // 404; a length of -1 sends no body.
                exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
            }else{
                byte[] page = "안녕\n하세요".getBytes(Charset.forName("EUC-KR"));
                // EUC-KR takes two bytes per Hangul syllable, so five syllables plus the newline
                // make 11 bytes, the Content-length checked later.
                exchange.sendResponseHeaders(200, page.length);
                try( OutputStream out = exchange.getResponseBody() ){ out.write(page); }
            }
            exchange.close();
        });
        _server.start();
    }

    @AfterClass
    public static void stopServer(){  _server.stop(0);  }

    private static URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + _server.getAddress().getPort() + path);
    }

    /** Keeps the one outcome that reaches the listener. */
    private static class Outcome implements HttpConn.CallbackListener {
        final CompletableFuture<String> _kind = new CompletableFuture<String>();
        volatile int                    _code;
        volatile Map<String, String>    _header;
        volatile String                 _response;

        public void requestSuccess(HttpConn me, int responseCode, Map<String, String> header, String response){
            _finish("success", responseCode, header, response);
        }
        public void requestError(HttpConn me, int responseCode, Map<String, String> header, String response){
            _finish("error", responseCode, header, response);
        }
        public void requestTimeout(HttpConn me){  _finish("timeout", 0, null, null);  }

        private void _finish(String kind, int code, Map<String, String> header, String response){
            // Fields are set before the future completes, so once await() returns they hold this
            // outcome.
            _code = code;  _header = header;  _response = response;
            _kind.complete(kind);
        }
        /**
         * Fails with TimeoutException if no callback arrives within 5 seconds, instead of hanging
         * the test.
         */
        String await() throws Exception {  return _kind.get(5, TimeUnit.SECONDS);  }
    }

    private interface Request {  void sendWith(HttpConn conn) throws Exception;  }

    /** Sends one request through a new HttpConn; await() gives its outcome. */
    private static Outcome send(Request request) throws Exception {
        Outcome  outcome = new Outcome();
        HttpConn conn    = new HttpConn();
        conn.setUserAgent("BookTest/1.0");
        conn.setPrefixHeaderFields(Map.of("Cookie", "sid=7"));
        conn.setCallBackListener(outcome);
        request.sendWith(conn);
        return outcome;
    }

    private static Outcome get(String path) throws Exception {
        return send(conn -> conn.sendRequest(HttpConn.Method.GET, url(path), Map.of()));
    }

    private static Map<String, String> params(){
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("k1", "v1");
        params.put("k2", "v 2=&한");
        return params;
    }

    @Test
    public void getSendsQueryAndHeadersAndDecodesEucKr() throws Exception {
        Outcome outcome = send(conn -> conn.sendRequest(HttpConn.Method.GET, url("/board"), params()));
        assertEquals("success", outcome.await());
        assertEquals(200, outcome._code);
        // The newline the server sent is absent from the expected response, so HttpConn is
        // expected to join lines without a separator.
        assertEquals("안녕하세요", outcome._response);
        assertEquals("11", outcome._header.get("Content-length"));
        assertEquals("GET", _method);
        // Parameters go out in insertion order, form-encoded in EUC-KR, with the space as '+' and
        // with '=' and '&' escaped.
        assertEquals("k1=v1&k2=v+2%3D%26%C7%D1", _query);
        assertEquals("BookTest/1.0", _userAgent);
        assertEquals("sid=7", _cookie);
    }

    @Test
    public void postSendsEncodedParamsOrBody() throws Exception {
        assertEquals("success", send(conn -> conn.sendRequest(HttpConn.Method.POST, url("/post"), params())).await());
        assertEquals("POST", _method);
        // POST with a map sends the same encoded string as the GET query, now as the body.
        assertEquals("k1=v1&k2=v+2%3D%26%C7%D1", _body);

        assertEquals("success", send(conn -> conn.sendPOSTRequest(url("/post"), "a=1&b=%20한")).await());
        // A ready body is sent unchanged, with no further encoding.
        assertEquals("a=1&b=%20한", _body);

        Outcome empty = send(conn -> conn.sendPOSTRequest(url("/post"), ""));
        assertEquals("error", empty.await());
        // An empty body is reported as an error with code 0 rather than a server status.
        assertEquals(0, empty._code);
    }

    @Test
    public void outcomeFollowsStatus() throws Exception {
        for( int code : new int[]{ 400, 404, 405, 409 } ){
            Outcome outcome = get("/status/" + code);
            assertEquals("error", outcome.await());
            assertEquals(code, outcome._code);
            // Error statuses come with a 'No Response: ' text, passed as the assertion message so
            // a mismatch shows it.
            assertTrue(outcome._response, outcome._response.startsWith("No Response: "));
        }
        // 408 is reported through requestTimeout, not requestError, and a 204 with no body still
        // counts as success.
        assertEquals("timeout", get("/status/408").await());
        assertEquals("success", get("/status/204").await());

        int closedPort;
        // Binds and then closes a socket to get a port with nothing listening, so the connection
        // is refused and reported as an error with code 0.
        try( ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) ){
            closedPort = socket.getLocalPort();
        }
        URL     closed  = new URL("http://127.0.0.1:" + closedPort + "/");
        Outcome refused = send(conn -> conn.sendRequest(HttpConn.Method.GET, closed, Map.of()));
        assertEquals("error", refused.await());
        assertEquals(0, refused._code);
    }

    @Test
    public void cookieStorageIsSharedAndAppendsAsGiven(){
        HttpConn.CookieStorage storage = HttpConn.CookieStorage.sharedStorage();
        assertSame(storage, HttpConn.CookieStorage.sharedStorage());
        storage.setCookie("a=1");
        storage.appendCookie("; b=2");
        // appendCookie adds the text as given, so the caller supplies the '; ' separator;
        // setCookie then replaces the whole value.
        assertEquals("a=1; b=2", storage.getCookie());
        storage.setCookie("c=3");
        assertEquals("c=3", HttpConn.CookieStorage.sharedStorage().getCookie());
    }
}
