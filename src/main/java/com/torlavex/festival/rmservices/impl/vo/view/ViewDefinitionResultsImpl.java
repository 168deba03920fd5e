package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;

import java.util.List;

/**
 * The views of a document, filled in by its setter.
 */
public class ViewDefinitionResultsImpl<T> implements ViewDefinitionResults<T> {

    /**
     * Null until setDefinitions is called. The list is stored and returned as given.
     */
    private List<T> definitions;

    public List<T> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(List<T> definitions) {
        this.definitions = definitions;
    }
}
