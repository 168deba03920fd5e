package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * Formal description of an updater function for Drx objects
 */
public interface DrxCommandUpdater {

    /**
     * Update an object (or a collection of thereof) from a result-set
     *
     * @param resultIterator Result set iterator
     * @param objectManager Object cache
     * @param typeSystemManager Metadata cache
     */
    void handleResult(XmlResultIterator resultIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager);
}
