package com.belbevo.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jsoup.nodes.Element;
import org.junit.Test;

public class BaseBoardTest {

    /** A board as the library's caller writes one: each link of the page is an element. */
    static class LinkBoard extends BaseBoard {
        public void next(BookServerDataParser serverDataParser){      _move(serverDataParser, 1);  }
        public void previous(BookServerDataParser serverDataParser){  _move(serverDataParser, -1); }

        private void _move(BookServerDataParser serverDataParser, int step){
            setCurrentPage(getCurrentPage() + step);
            ArrayList<BaseElement> elements = new ArrayList<BaseElement>();
            for( Element link : serverDataParser.getBody().select("a[href]") ){
                TextElement element = new TextElement(elements.size() + 1, link.attr("href"));
                element.setContentTitle(link.text());
                elements.add(element);
            }
            setElement(elements);
        }
    }

    static class TextElement extends BaseElement {
        TextElement(int elementId, String contentURL){  super(elementId, contentURL);  }

        public void bindContent(BookServerDataParser serverDataParser){
            setContent(new TextContent(serverDataParser.getBody().text()));
        }
    }

    static class TextContent extends BaseContent {
        TextContent(String rawText){  super(rawText);  }
    }

    private static final String BOARD = "<body><a href='/1'>One</a><a href='/2'>Two</a></body>";

    private static List<String> titles(BaseBoard board){
        List<String> titles = new ArrayList<String>();
        board.indexAllElements(element -> titles.add(element.getElementId() + " " + element.getContentTitle()));
        return titles;
    }

    @Test
    public void nextAndPreviousSetPageAndElements(){
        LinkBoard board = new LinkBoard();
        board.next(new BookServerDataParser(BOARD));
        assertEquals(1, board.getCurrentPage());
        assertEquals(Arrays.asList("1 One", "2 Two"), titles(board));

        board.previous(new BookServerDataParser("<body><a href='/3'>Three</a></body>"));
        assertEquals(0, board.getCurrentPage());
        assertEquals(Arrays.asList("1 Three"), titles(board));
    }

    @Test
    public void setElementClearsFirstAndStopsAtNonElement(){
        LinkBoard board = new LinkBoard();
        board.next(new BookServerDataParser(BOARD));
        try{
            board.setElement(new ArrayList<Object>(Arrays.asList(new TextElement(9, "/9"), "no element", new TextElement(10, "/10"))));
            fail("expected ClassCastException");
        }catch( ClassCastException e ){
            assertEquals(Arrays.asList("9 null"), titles(board));
        }
    }

    @Test
    public void bindContentFillsContentFromPage(){
        TextElement element = new TextElement(1, "/1");
        element.bindContent(new BookServerDataParser("<body><p>Chapter one.</p></body>"));
        assertEquals("Chapter one.", element.getContent().getRawText());
    }
}
