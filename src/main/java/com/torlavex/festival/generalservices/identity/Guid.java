package com.torlavex.festival.generalservices.identity;

import java.io.Serializable;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Guid</h1>
 * The identity of a repository item: an object id that names the item, and a version. toString() gives the full
 * string form, which GuidFactory parses back.
 */
public interface Guid extends Serializable {

  /**
   * The name of the query parameter that carries a guid in a URL.
   */
  String GUID_QUERY_PARAMETER_FIELD_NAME = "objectGuid";

  /**
   * @return the guid less its version information
   */
  String getObjectId();

  /**
   * Together with getObjectId(), the version completes the identity that toString() gives.
   */
  long getVersion();

  boolean isVersioned();

  /**
   * @return true if the other guid names the same item, whatever its version
   */
  boolean isEqualId(Guid guid);

  /**
   * @return true if the other guid is a version of the item this guid names
   */
  boolean isVersionOf(Guid guid);

  boolean isLaterThan(Guid guid);

  boolean isEarlierThan(Guid guid);

  boolean isModule();
}
