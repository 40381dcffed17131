package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of search results together with the number of all results found.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResult<T> {

    /**
     * Counts all results found, so it can be larger than the size of data.
     */
    private long total;

    private List<T> data;
}
