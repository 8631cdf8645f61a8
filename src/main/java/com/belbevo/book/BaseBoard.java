/*
 * Holds a paged list of elements: a current page index, an element list that setElement replaces
 * as a whole, and visitor-style traversal through Iterator. Subclasses define next and previous
 * page navigation from parsed server data.
 */
package com.belbevo.book;

import java.util.ArrayList;

public abstract class BaseBoard {

    private int                 _currentPage = 0;
    private ArrayList<BaseElement> _elements = new ArrayList<BaseElement>();

    public BaseBoard(){  }

    public  int          getCurrentPage(){     return _currentPage; }
    public  void         setCurrentPage(int page){     _currentPage = page; }

    /**
     * Clears first, then casts each item to BaseElement. A list holding any other type throws
     * ClassCastException partway through, and the items before it stay added.
     */
    public  void         setElement(ArrayList<?> elements){
        
        _elements.clear();
        for( Object element : elements ){
            _elements.add((BaseElement) element);
        }
    }
    public  ArrayList<?> getElement(){
        return _elements;
    }

    public void indexAllElements(Iterator iter){
        for( BaseElement element : _elements ){
            iter.eachElement(element);
        }
    }

    public abstract void next(BookServerDataParser serverDataParser);
    public abstract void previous(BookServerDataParser serverDataParser);

    public int getNumOfElement(){
        return _elements.size();
    }

    public interface Iterator {
        public void eachElement(BaseElement element);
    }
}
