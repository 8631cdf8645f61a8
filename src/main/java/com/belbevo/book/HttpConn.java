/*
 * Sends an HTTP GET or POST request on a background thread and reports the outcome to a
 * CallbackListener. The user agent and prefix header fields are copied onto the connection when a
 * request is sent, and the listener is captured by the worker at that point, so all three must be
 * set first. sendRequest and sendPOSTRequest configure an HttpURLConnection, then hand it to a
 * BackgroundHTTPNetworking runnable. That runnable writes any body, reads the EUC-KR response and
 * maps the status code to requestSuccess, requestError or requestTimeout. _backgroundWorkThread is
 * set once and not reset here, so only the first request per instance starts a thread.
 */
package com.belbevo.book;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HttpConn {
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each phase may wait up
     * to 10 seconds.
     */
    private final int TIMEOUT_CONST = 10000;

    private static final String GET_METHOD  = "GET";
    private static final String POST_METHOD = "POST";

    /**
     * Chooses the request path in sendRequest and the body-writing path in
     * BackgroundHTTPNetworking.run.
     */
    public  enum  Method                           { POST, GET }

    private Thread             _backgroundWorkThread;
    private HttpConn.CallbackListener  _listener;
    private String             _userAgent;
    private Map<String, String> _prefixHeaderFields;

    public HttpConn() {}

    public  void setUserAgent(String userAgent){   _userAgent = userAgent;    }
    public  void setPrefixHeaderFields(Map<String, String> headerFields){
        _prefixHeaderFields = headerFields;
    }
    public  void setCallBackListener(HttpConn.CallbackListener listener) {
        _listener = listener;
    }

    /**
     * Opens the connection on the caller's thread, so a failure to open it is thrown to the caller
     * before any worker starts.
     */
    public void sendPOSTRequest(URL url, String HTTPbodyContent) throws Exception{

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        _sendPOSTRequest(con, null, HTTPbodyContent);
    }

    /**
     * For GET, params are appended to the URL before opening, and they must be non-null because
     * _attachGETParam iterates them. For POST, they are form-encoded later on the worker thread.
     */
    public void sendRequest(HttpConn.Method method, URL url, Map<String, String> params) throws Exception {

        HttpURLConnection con = null;
        switch( method ) {
        case POST:
            con = (HttpURLConnection) url.openConnection();
            _sendPOSTRequest(con, params, null);

            break;

        case GET:
            url = _attachGETParam(url, params);
            con = (HttpURLConnection) url.openConnection();
            _sendGETRequest(con);

            break;
        }
    }

    /**
     * Sets the method, headers, caching and timeouts before the worker connects, because
     * HttpURLConnection rejects these settings once connected.
     */
    private void _sendGETRequest(HttpURLConnection con) throws Exception {

        con.setRequestMethod(HttpConn.GET_METHOD);
        _attachUserAgentToHeader(con);
        _attachPrefixHeaderFields(con);

        con.setUseCaches(false);
        con.setConnectTimeout(TIMEOUT_CONST);
        con.setReadTimeout(TIMEOUT_CONST);

        // If a worker thread already exists, this connection is configured but never sent.
        if( _backgroundWorkThread == null ){
            _backgroundWorkThread = new Thread( new BackgroundHTTPNetworking(this, con, _listener) );
            _backgroundWorkThread.start();
        }
    }
    private void _sendPOSTRequest(HttpURLConnection con, Map<String, String> params, String bodyContent) throws Exception{

        con.setRequestMethod(HttpConn.POST_METHOD);
        // Required so that run() can call getOutputStream to write the body.
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(TIMEOUT_CONST);
        con.setReadTimeout(TIMEOUT_CONST);

        _attachUserAgentToHeader(con);
        _attachPrefixHeaderFields(con);

        // A non-empty body string takes precedence; otherwise the params map is form-encoded on
        // the worker thread.
        if( bodyContent == null || bodyContent.length() == 0 ){
            _connectWithPOSTParam(con, params);
        }else{
            _connectWithBodyContent(con, bodyContent);
        }
    }

    /**
     * Keys and values are URL-encoded as EUC-KR, in the map's iteration order. {a=1, b=2}
     * gives "...?a=1&b=2", and an empty map leaves a trailing "?".
     */
    private URL _attachGETParam(URL url, Map<String, String> params) throws Exception {

        String  newUrl       = url.toString();
        boolean isFirst      = true;

        // The '?' is added unconditionally, so url is expected to carry no query string of its
        // own.
        newUrl += "?";
        for( Entry<String, String> param : params.entrySet() ){
            if( !isFirst ){    newUrl += "&";}
            else{              isFirst = false;}

            newUrl += URLEncoder.encode(param.getKey(), "EUC-KR") + "=" + URLEncoder.encode(param.getValue(), "EUC-KR");
        }

        return new URL(newUrl);
    }

    private void _connectWithBodyContent(HttpURLConnection con, String bodyContent) throws Exception {

        if( _backgroundWorkThread == null ){
            // params is passed as null, so run() writes the body string as EUC-KR bytes.
            _backgroundWorkThread = new Thread( new BackgroundHTTPNetworking(this, con, _listener, null, bodyContent) );
            _backgroundWorkThread.start();
        }
    }

    private void _connectWithPOSTParam(HttpURLConnection con, Map<String, String> params) throws Exception {

        if( _backgroundWorkThread == null ){
            // bodyContent is passed as null, so run() builds a form-encoded string from params.
            _backgroundWorkThread = new Thread( new BackgroundHTTPNetworking(this, con, _listener, params, null) );
            _backgroundWorkThread.start();
        }
    }

    private void _attachUserAgentToHeader(HttpURLConnection con){
        con.setRequestProperty("User-Agent", _userAgent);
    }
    /**
     * Runs after the User-Agent is attached, so a User-Agent entry in these fields replaces that
     * value.
     */
    private void _attachPrefixHeaderFields(HttpURLConnection con) {

        // With no prefix fields set, User-Agent is the only header added here.
        if( _prefixHeaderFields == null ){  return;   }

        for( Entry<String, String> headerField : _prefixHeaderFields.entrySet() ){
            con.setRequestProperty(headerField.getKey(), headerField.getValue());
        }
    }

    /**
     * Performs the blocking I/O for one prepared connection off the caller's thread. Listener
     * callbacks are invoked on this worker thread, not on the thread that sent the request.
     */
    public class BackgroundHTTPNetworking implements Runnable {

        private HttpURLConnection          _con;
        /**
         * Set by the constructor used: the three-argument form means GET and the five-argument
         * form means POST.
         */
        private Method                     _method;
        private HttpConn                   _httpConn;   // a HttpConn Object Parent
        private HttpConn.CallbackListener  _listener;
        private Map<String, String>        _params;
        private String                     _bodyContent;

        public BackgroundHTTPNetworking(HttpConn httpConn, HttpURLConnection con, HttpConn.CallbackListener listener) {

            _httpConn  = httpConn;
            _con       = con;
            _listener  = listener;
            _method    = Method.GET;
        }

        public BackgroundHTTPNetworking(HttpConn httpConn, HttpURLConnection con, HttpConn.CallbackListener listener, Map<String, String> params, String bodyContent) {
            _httpConn     = httpConn;
            _con          = con;
            _listener     = listener;
            _params       = params;
            _bodyContent  = bodyContent;
            _method       = Method.POST;
        }

        @Override
        public void run() {

            try{
                // send the request body (POST) or connect (GET)
                switch( _method ){

                case POST:
                    // Opening the output stream connects and sends the request headers.
                    DataOutputStream wr = new DataOutputStream(_con.getOutputStream());

                    if( _params == null ) {
                        // Sent as EUC-KR, the charset the responses are read in.
                        wr.write(_bodyContent.getBytes("EUC-KR"));

                    } else if( _bodyContent == null ) {

                        // Builds "k1=v1&k2=v2" in map order, URL-encoded as EUC-KR.
                        String result  = "";
                        boolean isFirst =  true;

                        for( Entry<String, String> param : _params.entrySet() ){

                            if( !isFirst ){    result += "&";}
                            else{              isFirst = false;}

                            result += URLEncoder.encode(param.getKey(), "EUC-KR") + "=" + URLEncoder.encode(param.getValue(), "EUC-KR");
                        }
                        // writeBytes keeps only the low byte of each char, which is enough because
                        // URLEncoder output is ASCII.
                        wr.writeBytes(result);
                    }
                    wr.flush();
                    // Closing the stream completes the request body before the status code is
                    // read.
                    wr.close();

                    break;

                case GET:
                    _con.connect();

                    break;
                }

                // Blocks until the status line arrives. A connect or read timeout throws here and
                // reaches the outer catch.
                int responseCode = _con.getResponseCode();
                Map<String, List<String>> header = _con.getHeaderFields();

                InputStream streamForInput = null;
                StringBuffer       response = null;

                try {
                    // HttpURLConnection throws here for error statuses such as 404, so their
                    // bodies are replaced by the 'No Response' text below.
                    streamForInput = _con.getInputStream();
                    response = _readResponseFromStream(streamForInput);

                } catch(Exception e) {
                    // response is always null at this point, because both throwing calls come
                    // before its assignment.
                    if( response == null) { response = new StringBuffer(); }
                    response.append("No Response: " + e.toString());

                } finally {
                    // Runs whether reading succeeded or not, so the listener gets a result once
                    // the status code is known; disconnect releases the socket and any error stream.
                    _con.disconnect();
                    _responseCodeBindListener(responseCode, header.size() == 0 ? null : header, response.toString());
                }

            } catch (Exception e) {
                // Failures before the status is known are reported as code 0 with an empty header
                // map and the exception text.
                _listener.requestError(_httpConn, 0, new HashMap<String, String>(), e.toString());
            }
        }

        /**
         * Joins lines with no separator, so line breaks are dropped: a body of "a\nb" comes back
         * as "ab".
         */
        private StringBuffer _readResponseFromStream(InputStream stream) throws IOException {

            BufferedReader in        = new BufferedReader( new InputStreamReader(stream, "EUC-KR") );
            StringBuffer   response  = new StringBuffer();

            String inputLine;
            while( (inputLine = in.readLine()) != null ) {
                response.append(inputLine);
            }
            in.close();

            return response;
        }

        private void _responseCodeBindListener(int responseCode, Map<String, List<String>> header, String response) {

            Map<String, String> resultHeader = _headerParser(header);

            // Status codes not listed here, such as 404 or 500, are reported as errors.
            switch( responseCode ){

                // 202, 200, 201 and 204 count as success.
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    _listener.requestSuccess(_httpConn, responseCode, resultHeader, response);
                break;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_CONFLICT:
                case HttpURLConnection.HTTP_BAD_METHOD:
                // The listed 400, 409 and 405 cases fall through to default, so they behave like
                // any other unlisted code.
                default:
                    _listener.requestError(_httpConn, responseCode, resultHeader, response);
                break;

                // 408 is the only status sent to requestTimeout; socket timeouts arrive as
                // exceptions instead and are reported through requestError.
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    _listener.requestTimeout(_httpConn);
                break;

            }
        }

        /**
         * Concatenates the values of one field with no separator, so two Set-Cookie values "a=1"
         * and "b=2" become "a=1b=2". The status line, which HttpURLConnection keys by null, is
         * stored under a null key.
         */
        private Map<String, String> _headerParser(Map<String, List<String>> rawHeader) {

            Map<String, String> result = new HashMap<String, String>();
            for( Entry<String, List<String>> field : rawHeader.entrySet() ){

                String fieldValue = "";
                for( String value : field.getValue() ) {
                    fieldValue += value;
                }

                result.put(field.getKey(), fieldValue);
            }

            return result;
        }

    }

    // Callbacks for request results
    public interface CallbackListener {
        /**
         * response is the EUC-KR-decoded body with line breaks removed, or "No Response: " plus
         * the exception text when the body could not be read.
         */
        public void requestSuccess  (HttpConn me, int responseCode, Map<String, String> header , String response);
        /**
         * A responseCode of 0 means the request failed before any status was received.
         */
        public void requestError    (HttpConn me, int responseCode, Map<String, String> header , String response);
        public void requestTimeout  (HttpConn me);
    }

    /**
     * A single lazily created instance holds one process-wide cookie string. appendCookie
     * concatenates with no separator, so callers must supply any delimiter themselves.
     */
    public static class CookieStorage {

        private String _cookie = "";
        private static CookieStorage _instance;

        public static CookieStorage sharedStorage(){
            if( _instance == null ){
                _instance = new CookieStorage();
            }
            return _instance;
        }
        private CookieStorage(){}

        public String getCookie(){   return _cookie;    }
        public void   appendCookie(String cookieVal) {  _cookie += cookieVal;   }
        public void   setCookie(String cookieVal) {     _cookie = cookieVal;    }
    }
}
