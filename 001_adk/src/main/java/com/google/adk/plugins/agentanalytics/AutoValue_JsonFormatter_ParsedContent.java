/*
 * Carries the outcome of parsing content: a list of JSON part nodes, the content as one JSON node,
 * and a flag telling whether it was truncated. The constructor rejects null parts and null
 * content, so both are present in every instance. equals and hashCode compare all three fields.
 */
package com.google.adk.plugins.agentanalytics;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import org.jspecify.annotations.Nullable;

final class AutoValue_JsonFormatter_ParsedContent extends JsonFormatter.ParsedContent {

  private final ImmutableList<JsonNode> parts;

  private final JsonNode content;

  private final boolean isTruncated;

  /**
   * Called directly, with no builder, so the null checks sit here; the list and node are kept by
   * reference as given.
   */
  AutoValue_JsonFormatter_ParsedContent(
      ImmutableList<JsonNode> parts,
      JsonNode content,
      boolean isTruncated) {
    if (parts == null) {
      throw new NullPointerException("Null parts");
    }
    this.parts = parts;
    if (content == null) {
      throw new NullPointerException("Null content");
    }
    this.content = content;
    this.isTruncated = isTruncated;
  }

  @Override
  ImmutableList<JsonNode> parts() {
    return parts;
  }

  @Override
  JsonNode content() {
    return content;
  }

  @Override
  boolean isTruncated() {
    return isTruncated;
  }

  @Override
  public String toString() {
    return "ParsedContent{"
        + "parts=" + parts + ", "
        + "content=" + content + ", "
        + "isTruncated=" + isTruncated
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof JsonFormatter.ParsedContent) {
      JsonFormatter.ParsedContent that = (JsonFormatter.ParsedContent) o;
      return this.parts.equals(that.parts())
          && this.content.equals(that.content())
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
    h$ ^= content.hashCode();
    h$ *= 1000003;
    // Folds the flag in as 1231 for true and 1237 for false, the same values Boolean.hashCode
    // uses.
    h$ ^= isTruncated ? 1231 : 1237;
    return h$;
  }

}
