/*
 * Parses an HTML string with Jsoup once, at construction, and keeps its head and body elements for
 * callers to query.
 */
package com.belbevo.book;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BookServerDataParser {

    private Element _head;
    private Element _body;

    public BookServerDataParser(String inputData) {
        Document doc = Jsoup.parse(inputData);

        _head = doc.head();
        _body = doc.body();
    }

    public Element getHead() {  return _head;   }
    public Element getBody() {  return _body;   }
}
