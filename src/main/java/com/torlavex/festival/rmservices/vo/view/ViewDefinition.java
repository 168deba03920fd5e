package com.torlavex.festival.rmservices.vo.view;

/**
 * The definition of a view.
 */
public interface ViewDefinition {
}
