/*
 * Holds parsed content objects as a Jackson array of parts, a summary string and a truncation
 * flag. The constructor rejects null parts and a null summary, so both are present in every
 * instance. equals and hashCode compare all three fields.
 */
package com.google.adk.plugins.agentanalytics;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.jspecify.annotations.Nullable;

final class AutoValue_JsonFormatter_ParsedContentObject extends JsonFormatter.ParsedContentObject {

  private final ArrayNode parts;

  private final String summary;

  private final boolean isTruncated;

  /**
   * Keeps the ArrayNode it is given by reference; ArrayNode can be changed, so adding parts to it
   * later also changes this object's equals and hashCode results.
   */
  AutoValue_JsonFormatter_ParsedContentObject(
      ArrayNode parts,
      String summary,
      boolean isTruncated) {
    if (parts == null) {
      throw new NullPointerException("Null parts");
    }
    this.parts = parts;
    if (summary == null) {
      throw new NullPointerException("Null summary");
    }
    this.summary = summary;
    this.isTruncated = isTruncated;
  }

  @Override
  ArrayNode parts() {
    return parts;
  }

  @Override
  String summary() {
    return summary;
  }

  @Override
  boolean isTruncated() {
    return isTruncated;
  }

  @Override
  public String toString() {
    return "ParsedContentObject{"
        + "parts=" + parts + ", "
        + "summary=" + summary + ", "
        + "isTruncated=" + isTruncated
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof JsonFormatter.ParsedContentObject) {
      JsonFormatter.ParsedContentObject that = (JsonFormatter.ParsedContentObject) o;
      // ArrayNode equality compares its elements, so two objects built from separate arrays with
      // the same contents are equal.
      return this.parts.equals(that.parts())
          && this.summary.equals(that.summary())
          && this.isTruncated == that.isTruncated();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= parts.hashCode();
    h$ *= 1000003;
    h$ ^= summary.hashCode();
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, matching Boolean.hashCode.
    h$ ^= isTruncated ? 1231 : 1237;
    return h$;
  }

}
