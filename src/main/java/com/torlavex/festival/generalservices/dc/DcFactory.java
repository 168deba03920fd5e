package com.torlavex.festival.generalservices.dc;

/**
 * \addtogroup GeneralServices
 *
 * <h1>DcFactory</h1>
 * Makes data changes from the invalidations of a data change message.
 */
public interface DcFactory {

    /**
     * @param uri the guid of the container the change was reported under, or null
     * @param localUri the guid, or absolute number within the container, of the changed item, or null
     * @param name the state component the change is to, or null
     */
    boolean canCreateDataChange(String uri, String localUri, String name);

    /**
     * The parser calls this only after canCreateDataChange accepted the same uri, localUri and
     * name; returning null adds no change.
     */
    BaseDataChange createDataChange(String uri, String ersSequence, String localUri, String name);
}
