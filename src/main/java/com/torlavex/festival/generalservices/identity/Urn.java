package com.torlavex.festival.generalservices.identity;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Urn</h1>
 * A uniform resource name for a repository or an item in it.
 */
public interface Urn {

  /**
   * @return the id of the repository the URN belongs to
   */
  String getRepositoryId();

  /**
   * The whole URN as text, with any item part.
   */
  String toUrnString();
}
