package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A run of a view's objects that an edit changed.
 */
public interface ViewFragment {

    /**
     * Together with getLast, this bounds the run of objects the edit changed.
     */
    ViewElement getFirst();

    ViewElement getLast();

    ViewElement getAfter(Guid object);

    int getCount();

    boolean isFirstInView(Guid object);

    boolean isLastInView(Guid object);

    int getNumberOfObjects();
}
