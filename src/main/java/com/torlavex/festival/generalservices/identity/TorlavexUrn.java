/*
 * Parses and holds a torlavex URN string, checking only its prefix and that something follows it,
 * and splits off the repository id; the whole string is kept as given and serves as identity, text
 * form and hash.
 */
package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.Serializable;

/**
 * \addtogroup GeneralServices
 *
 * <h1>TorlavexUrn</h1>
 * A URN of the form urn:torlavex:&lt;repository id&gt;[:&lt;item id&gt;]; the repository URN has no item part.
 */
public class TorlavexUrn implements Urn, Serializable {

  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "urn:torlavex:";

  private final String urn;
  private final String repositoryId;

  public TorlavexUrn(String urn) {
    // A string that is null, has another prefix, or is only the prefix is refused with
    // INVALID_URN, the string as its context.
    if (urn == null || !urn.startsWith(PREFIX) || urn.length() == PREFIX.length()) {
      throw new InternalException(InternalException.Reason.INVALID_URN, urn);
    }
    this.urn = urn;
    // The repository id runs from the prefix to the next colon, or to the end:
    // "urn:torlavex:repo1:item7" and "urn:torlavex:repo1" both give "repo1".
    int end = urn.indexOf(':', PREFIX.length());
    this.repositoryId = end < 0 ? urn.substring(PREFIX.length()) : urn.substring(PREFIX.length(), end);
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String toUrnString() {
    return urn;
  }

  @Override
  public String toString() {
    return urn;
  }

  @Override
  public boolean equals(Object other) {
    // Equality compares the exact strings, case included, so it agrees with hashCode.
    return other instanceof TorlavexUrn && ((TorlavexUrn) other).urn.equals(urn);
  }

  @Override
  public int hashCode() {
    return urn.hashCode();
  }
}
