package com.torlavex.festival.rmservices;

import com.torlavex.festival.rest.RestService;

/**
 * The hierarchy services of the older REST interface, which are the REST service's.
 */
public interface RmRest extends RestService {
}
