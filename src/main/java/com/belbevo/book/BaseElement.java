/*
 * Abstract page element carrying a title, an id, a content URL and a content object. Subclasses
 * implement bindContent to fill that content from parsed server data.
 */
package com.belbevo.book;

public abstract class BaseElement {

    private String _contentTitle;
    private int    _elementId;
    private String _contentURL;
    private BaseContent    _content;

    /**
     * Leaves the id at 0 and the title, URL and content null until the setters run.
     */
    public BaseElement() {
    }

    public BaseElement(int elementId, String contentURL) {
        _elementId = elementId;
        _contentURL = contentURL;
    }

    public void setContentTitle(String title){   _contentTitle = title; }
    public String getContentTitle() { return _contentTitle; }

    public void    setElementId(int ElementId){  _elementId = ElementId;    }
    public int     getElementId() {  return _elementId; }

    public void setContentURL(String contentURL){     _contentURL = contentURL; }
    public String getContentURL(){     return _contentURL; }

    public void        setContent(BaseContent content){     _content = content;       }
    public BaseContent getContent(){    return _content;   }

    public abstract void bindContent(BookServerDataParser serverDataParser);
}
