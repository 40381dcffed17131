package com.valdador.pwfl.util.list;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Iterates over results loaded page by page, each page only when the previous one is used up.
 * A page shorter than the page size is the last one.
 */
public class LoadingPageIterator<T> implements Iterator<T> {

    private final BiFunction<Integer, Integer, List<T>> pageLoader;
    private final int pageSize;
    private int offset;
    private Iterator<T> page;
    private boolean lastPageLoaded;

    /**
     * @param pageLoader gives the results from an offset on, at most the page size of them
     */
    public LoadingPageIterator(BiFunction<Integer, Integer, List<T>> pageLoader, int pageSize) {
        this.pageLoader = pageLoader;
        this.pageSize = pageSize;
    }

    @Override
    public boolean hasNext() {
        // A null or empty page ends the iteration, since 0 is below any positive page size.
        while ((page == null || !page.hasNext()) && !lastPageLoaded) {
            List<T> results = pageLoader.apply(offset, pageSize);
            int loaded = results == null ? 0 : results.size();
            // With a page size of 50, a full page of 50 needs one more load. A total that is an
            // exact multiple of the page size costs one extra, empty call.
            lastPageLoaded = loaded < pageSize;
            // The offset advances by what was actually loaded, not by the page size.
            offset += loaded;
            page = loaded == 0 ? null : results.iterator();
        }
        return page != null && page.hasNext();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return page.next();
    }

    public Stream<T> asStream() {
        // The stream is ordered, sequential and unsized. Consuming it advances this same iterator.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
    }
}
