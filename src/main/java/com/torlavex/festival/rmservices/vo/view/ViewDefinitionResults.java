package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * The views of a document.
 */
public interface ViewDefinitionResults<T> {

    /**
     * Each definition is listed after the standard view in the view list.
     */
    List<T> getDefinitions();
}
