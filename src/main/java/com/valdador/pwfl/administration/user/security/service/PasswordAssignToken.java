/*
 * Immutable value that pairs a user id with a creation timestamp. equals, hashCode and toString
 * are all based on both fields. ConstructorProperties lets bean-aware tools map the two named
 * properties onto the constructor.
 */
package com.valdador.pwfl.administration.user.security.service;

import java.beans.ConstructorProperties;

public final class PasswordAssignToken {
  private final long userId;
  
  private final long creationDateTimestamp;

  @ConstructorProperties({"userId", "creationDateTimestamp"})
  public PasswordAssignToken(final long userId, final long creationDateTimestamp) {
    this.userId = userId;
    this.creationDateTimestamp = creationDateTimestamp;
  }

  public long getUserId() {
    return userId;
  }

  public long getCreationDateTimestamp() {
    return creationDateTimestamp;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof PasswordAssignToken)) {
      return false;
    }
    final PasswordAssignToken other = (PasswordAssignToken) o;
    if (this.getUserId() != other.getUserId()) {
      return false;
    }
    if (this.getCreationDateTimestamp() != other.getCreationDateTimestamp()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final long $userId = this.getUserId();
    // Each long is folded to an int by XOR-ing its high and low 32 bits and then mixed in with the
    // prime 59, so equal tokens get equal hashes.
    result = result * PRIME + (int) ($userId >>> 32 ^ $userId);
    final long $creationDateTimestamp = this.getCreationDateTimestamp();
    result = result * PRIME + (int) ($creationDateTimestamp >>> 32 ^ $creationDateTimestamp);
    return result;
  }

  @Override
  public String toString() {
    return "PasswordAssignToken(userId=" + this.getUserId() + ", creationDateTimestamp=" + this.getCreationDateTimestamp() + ")";
  }
}
