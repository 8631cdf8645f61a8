/*
 * Abstract holder for a raw text string, which stays null under the no-argument constructor.
 */
package com.belbevo.book;

public abstract class BaseContent {
     
    private String _rawText;

    public BaseContent() {}

    public BaseContent(String rawText) {
        _rawText = rawText;
    }

    public String getRawText() {
        return _rawText;
    }

}
