package com.torlavex.festival.generalservices.identity;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Identifiable</h1>
 * Something known by a guid.
 */
public interface Identifiable {

  /**
   * IdentifiableObjectSet keys objects by this guid's object id.
   */
  Guid getGuid();
}
