package com.torlavex.festival.generalservices.authentication;

import java.io.Serializable;

/**
 * \addtogroup GeneralServices
 *
 * <h1>SessionContext</h1>
 * What a suspended Session keeps, so that it can be resumed.
 */
public interface SessionContext extends Serializable {
}
