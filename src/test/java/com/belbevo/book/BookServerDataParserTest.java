/*
 * Checks that BookServerDataParser splits an HTML string into head and body elements, and that
 * empty input still yields both, each with no children.
 */
package com.belbevo.book;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BookServerDataParserTest {

    @Test
    public void parsesHeadAndBody(){
        BookServerDataParser parser = new BookServerDataParser(
            "<html><head><title>Board</title></head><body><p>first</p><p>second</p></body></html>");
        assertEquals("Board", parser.getHead().selectFirst("title").text());
        // The body's text joins the two paragraphs with a single space.
        assertEquals("first second", parser.getBody().text());
    }

    @Test
    public void emptyInputGivesEmptyHeadAndBody(){
        BookServerDataParser parser = new BookServerDataParser("");
        assertEquals(0, parser.getHead().childrenSize());
        assertEquals(0, parser.getBody().childrenSize());
    }
}
