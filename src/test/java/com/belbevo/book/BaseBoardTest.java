/*
 * Checks, through the example's Board and Chapter, how BaseBoard keeps its page counter and
 * element list, and how an element binds content from a parsed page.
 */
package com.belbevo.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class BaseBoardTest {

    private static final String BOARD = "<body><a href='/1'>One</a><a href='/2'>Two</a></body>";

    /**
     * Flattens the board's elements into 'id title' strings in index order, so whole lists can be
     * compared at once.
     */
    private static List<String> titles(BaseBoard board){
        List<String> titles = new ArrayList<String>();
        board.indexAllElements(element -> titles.add(element.getElementId() + " " + element.getContentTitle()));
        return titles;
    }

    @Test
    public void nextAndPreviousSetPageAndElements(){
        BookExample.Board board = new BookExample.Board(URI.create("http://127.0.0.1/"));
        board.next(new BookServerDataParser(BOARD));
        assertEquals(1, board.getCurrentPage());
        assertEquals(Arrays.asList("1 One", "2 Two"), titles(board));

        board.previous(new BookServerDataParser("<body><a href='/3'>Three</a></body>"));
        // previous steps the counter back to 0, and the element list is replaced, not appended to,
        // with ids again starting at 1.
        assertEquals(0, board.getCurrentPage());
        assertEquals(Arrays.asList("1 Three"), titles(board));
    }

    @Test
    public void setElementClearsFirstAndStopsAtNonElement(){
        BookExample.Board board = new BookExample.Board(URI.create("http://127.0.0.1/"));
        board.next(new BookServerDataParser(BOARD));
        try{
            board.setElement(new ArrayList<Object>(Arrays.asList(new BookExample.Chapter(9, "/9"), "no element", new BookExample.Chapter(10, "/10"))));
            fail("expected ClassCastException");
        }catch( ClassCastException e ){
            // The first Chapter was stored before the String failed the cast, so the old two
            // elements are gone and only '9 null' remains; its title was never set.
            assertEquals(Arrays.asList("9 null"), titles(board));
        }
    }

    @Test
    public void bindContentFillsContentFromPage(){
        BookExample.Chapter element = new BookExample.Chapter(1, "/1");
        element.bindContent(new BookServerDataParser("<body><p>Chapter one.</p></body>"));
        assertEquals("Chapter one.", element.getContent().getRawText());
    }
}
