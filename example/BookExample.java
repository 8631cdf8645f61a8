/*
 * Fetches a board page with page=1, turns each of its links into a numbered chapter, prints every
 * chapter's number, title and absolute URL, then fetches the first chapter and prints its title
 * with the page's text. Board and Chapter build their data from a BookServerDataParser wrapping
 * the fetched HTML. _get does the fetching through HttpConn and blocks on a future that the
 * success callback completes. An error, a timeout or a missing answer ends the process through
 * _fail.
 */
package com.belbevo.book;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.jsoup.nodes.Element;

/**
 * The caller's part: reads the board page given as the argument, prints its elements, then reads
 * the first element's page and prints its text.
 */
public class BookExample {

    /** Each link of a board page is one element. */
    static class Board extends BaseBoard {
        /**
         * Base against which relative link targets are resolved into absolute chapter URLs.
         */
        private final URI _boardURI;

        Board(URI boardURI){  _boardURI = boardURI;  }

        public void next(BookServerDataParser serverDataParser){      _move(serverDataParser, 1);  }
        public void previous(BookServerDataParser serverDataParser){  _move(serverDataParser, -1); }

        /**
         * Moves the page counter by step, then rebuilds the element list from the links of the
         * page the parser already holds; nothing is fetched here, so the page number plays no part
         * in which links are read.
         */
        private void _move(BookServerDataParser serverDataParser, int step){
            setCurrentPage(getCurrentPage() + step);
            ArrayList<BaseElement> elements = new ArrayList<BaseElement>();
            for( Element link : serverDataParser.getBody().select("a[href]") ){
                Chapter chapter = new Chapter(elements.size() + 1, _boardURI.resolve(link.attr("href")).toString());
                chapter.setContentTitle(link.text());
                elements.add(chapter);
            }
            setElement(elements);
        }
    }

    static class Chapter extends BaseElement {
        Chapter(int elementId, String contentURL){  super(elementId, contentURL);  }

        public void bindContent(BookServerDataParser serverDataParser){
            setContent(new ChapterText(serverDataParser.getBody().text()));
        }
    }

    static class ChapterText extends BaseContent {
        ChapterText(String rawText){  super(rawText);  }
    }

    public static void main(String[] args) throws Exception {
        URL   boardURL = new URL(args[0]);
        Board board    = new Board(boardURL.toURI());

        // The page=1 query goes out with the fetch, while next separately advances the board's own
        // counter by one.
        board.next(new BookServerDataParser(_get(boardURL, Map.of("page", "1"))));
        board.indexAllElements(element -> System.out.println(
            element.getElementId() + "\t" + element.getContentTitle() + "\t" + element.getContentURL()));

        // Needs the board page to have had at least one link.
        BaseElement first = (BaseElement) board.getElement().get(0);
        first.bindContent(new BookServerDataParser(_get(new URL(first.getContentURL()), Map.of())));
        System.out.println(first.getContentTitle() + ": " + first.getContent().getRawText());
    }

    /** Sends one GET with a new HttpConn (each sends a single request) and gives the body of a success. */
    private static String _get(URL url, Map<String, String> params) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<String>();
        HttpConn                  conn = new HttpConn();

        conn.setUserAgent("BookExample/1.0");
        // Sends whatever the shared cookie storage holds as the Cookie header.
        conn.setPrefixHeaderFields(Map.of("Cookie", HttpConn.CookieStorage.sharedStorage().getCookie()));
        conn.setCallBackListener(new HttpConn.CallbackListener(){
            public void requestSuccess(HttpConn me, int responseCode, Map<String, String> header, String response){
                body.complete(response);
            }
            public void requestError(HttpConn me, int responseCode, Map<String, String> header, String response){
                _fail("error " + responseCode + ": " + response);
            }
            public void requestTimeout(HttpConn me){  _fail("timeout 408: the site timed out the request");  }
        });
        conn.sendRequest(HttpConn.Method.GET, url, params);

        try{
            // Blocks up to 5 seconds for the success callback; the error and timeout callbacks
            // never complete the future and end the process instead.
            return body.get(5, TimeUnit.SECONDS);
        }catch( TimeoutException e ){
            _fail("no answer from " + url + " within 5 seconds");
            // Not reached, since _fail exits; it only satisfies the return type.
            return null;
        }
    }

    private static void _fail(String message){
        System.err.println(message);
        System.exit(1);
    }
}
