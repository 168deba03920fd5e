package com.torlavex.festival.generalservices.identity;

/**
 * \addtogroup GeneralServices
 *
 * <h1>InstanceIdentifier</h1>
 * Identifies this installation of the web server to the repository servers.
 */
public interface InstanceIdentifier {

  /**
   * The id this installation gives the repository servers to name itself.
   */
  String getInstanceId();
}
