/*
 * Contract for a data change that applies itself without a database argument.
 */
package com.torlavex.festival.datalayer.dc;

public interface StateComponentCacheUpdate
{
   public void performUpdate();
}
