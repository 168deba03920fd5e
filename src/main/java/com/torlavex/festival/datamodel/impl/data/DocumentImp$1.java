/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlavex.festival.datamodel.impl.data;

class DocumentImp$1 {}
