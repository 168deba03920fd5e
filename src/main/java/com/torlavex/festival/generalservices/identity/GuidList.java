package com.torlavex.festival.generalservices.identity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * \addtogroup GeneralServices
 *
 * <h1>GuidList</h1>
 * An ordered list of guids.
 */
public class GuidList extends ArrayList<Guid> {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by every caller that has no guids to return, so it must never be added to.
   */
  public static final GuidList EMPTY_LIST = new GuidList(0);

  public GuidList() {
    super();
  }

  public GuidList(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * The elements are copied into the list, so later changes to the array don't reach it. A null
   * array throws NullPointerException.
   */
  public GuidList(Guid[] guids) {
    super(Arrays.asList(guids));
  }
}
