package com.valdador.pwfl.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import org.springframework.stereotype.Component;

/**
 * Builds the search form model from the fields of the advanced search form. The fields are read
 * up to the first empty entry, as the search reads them.
 */
@Component
public class SearchFormModelBuilder {

    private static final String ON = "on";

    public SearchFormModelDto buildSearchFormModel(AdvanceVariableForm[] searchVariables) {
        SearchFormModelDto model = new SearchFormModelDto();
        // A null array throws NullPointerException; an empty one gives a model without fields.
        for (AdvanceVariableForm variable : searchVariables) {
            // A null entry ends the fields; any entries after it are ignored, as the search
            // ignores them.
            if (variable == null) {
                break;
            }
            model.getFields().add(SearchFormModelDto.Field.builder()
                    .name(variable.getName())
                    .label(variable.getViewname())
                    .value(variable.getValue())
                    .value2(variable.getValue2())
                    .shown(ON.equalsIgnoreCase(variable.getActive()))
                    .upperCase(ON.equalsIgnoreCase(variable.getUpperCase()))
                    .sortType(variable.getSortType())
                    .position(variable.getPosition())
                    .build());
        }
        return model;
    }
}
