package com.valdador.pwfl.web.search.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The advanced process search form as the web layer sends it: its fields in form order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchFormModelDto {

    /**
     * Starts empty rather than null, so a form without fields serializes as an empty list. The
     * all-arguments constructor takes the given list as it is, null included.
     */
    private List<Field> fields = new ArrayList<>();

    /**
     * One field of the form: a built-in process or task field or a process variable, by name;
     * whether it is shown in the results and compared in upper case, the values searched (value2
     * is the upper bound of a range), its sort order ("ASC", "DESC" or none) and its column
     * position.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Field {

        private String name;
        private String label;
        private String value;
        private String value2;
        private boolean shown;
        private boolean upperCase;
        private String sortType;
        private String position;
    }
}
