package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>FactoryHelper</h1>
 * Builds objects from class names given in the configuration.
 */
public final class FactoryHelper {

    private FactoryHelper() {
    }

    /**
     * @param className the fully qualified name of a class with a public no-argument constructor
     * @return a new instance of it
     */
    public static Object createInstance(String className) {
        try {
            // Any failure becomes an InternalException naming the class, such as an unknown class,
            // no no-argument constructor or a constructor that throws.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new InternalException(InternalException.Reason.ERROR_LOADING_CLASS, e, className);
        }
    }
}
