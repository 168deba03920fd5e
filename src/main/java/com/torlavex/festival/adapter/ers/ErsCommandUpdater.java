package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * Updates the cached objects from the result of one command.
 */
interface ErsCommandUpdater {

    /**
     * Both managers are passed in, so one implementation can update data objects and type objects
     * from the same result.
     */
    void handleResult(XmlResultIterator resultIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager);
}
