/*
 * Common link contract exposing a direction (IN or OUT), a type (INTERNAL or EXTERNAL) and an echo
 * flag, and requiring every implementation to be Comparable.
 */
package com.torlavex.festival.rmservices.vo.core;

public interface LinkContent extends Comparable<Object> {

    String ECHO = "ECHO_";

    Direction getDirection();

    LinkContent.Type getType();

    boolean isEcho();

    enum Type {
        INTERNAL, EXTERNAL
    }

    enum Direction {
        IN, OUT
    }

}
