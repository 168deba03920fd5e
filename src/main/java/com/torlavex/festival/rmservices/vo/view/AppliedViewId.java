package com.torlavex.festival.rmservices.vo.view;

/**
 * A view as applied to a document or tree; its serialised form is "className@state".
 */
public interface AppliedViewId {
}
