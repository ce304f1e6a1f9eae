/*
 * Holds one content part as an immutable value: an index, an optional mime type, uri, text and
 * object reference, and a required attribute string and storage mode. Jackson serializes it
 * through the annotated accessors under snake_case keys. Instances can be made only through the
 * nested Builder, whose build() refuses to produce a value until partIndex, partAttributes and
 * storageMode have all been supplied. equals and hashCode cover all seven fields and treat null as
 * a value of its own.
 */
package com.google.adk.plugins.agentanalytics;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_JsonFormatter_ContentPart extends JsonFormatter.ContentPart {

  private final int partIndex;

  private final @Nullable String mimeType;

  private final @Nullable String uri;

  private final @Nullable String text;

  private final String partAttributes;

  private final String storageMode;

  private final @Nullable String objectRef;

  /**
   * Private, so the Builder is the only way in; it reaches this constructor only after its own
   * checks, so no null checks are repeated here.
   */
  private AutoValue_JsonFormatter_ContentPart(
      int partIndex,
      @Nullable String mimeType,
      @Nullable String uri,
      @Nullable String text,
      String partAttributes,
      String storageMode,
      @Nullable String objectRef) {
    this.partIndex = partIndex;
    this.mimeType = mimeType;
    this.uri = uri;
    this.text = text;
    this.partAttributes = partAttributes;
    this.storageMode = storageMode;
    this.objectRef = objectRef;
  }

  @Override
  @JsonProperty("part_index")
  int partIndex() {
    return partIndex;
  }

  @Override
  @JsonProperty("mime_type")
  @Nullable String mimeType() {
    return mimeType;
  }

  @Override
  @JsonProperty("uri")
  @Nullable String uri() {
    return uri;
  }

  @Override
  @JsonProperty("text")
  @Nullable String text() {
    return text;
  }

  @Override
  @JsonProperty("part_attributes")
  String partAttributes() {
    return partAttributes;
  }

  @Override
  @JsonProperty("storage_mode")
  String storageMode() {
    return storageMode;
  }

  @Override
  @JsonProperty("object_ref")
  @Nullable String objectRef() {
    return objectRef;
  }

  @Override
  public String toString() {
    return "ContentPart{"
        + "partIndex=" + partIndex + ", "
        + "mimeType=" + mimeType + ", "
        + "uri=" + uri + ", "
        + "text=" + text + ", "
        + "partAttributes=" + partAttributes + ", "
        + "storageMode=" + storageMode + ", "
        + "objectRef=" + objectRef
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ContentPart and reads the other side through its accessors, so a different
    // subclass with the same field values compares equal.
    if (o instanceof JsonFormatter.ContentPart) {
      JsonFormatter.ContentPart that = (JsonFormatter.ContentPart) o;
      return this.partIndex == that.partIndex()
          && (this.mimeType == null ? that.mimeType() == null : this.mimeType.equals(that.mimeType()))
          && (this.uri == null ? that.uri() == null : this.uri.equals(that.uri()))
          && (this.text == null ? that.text() == null : this.text.equals(that.text()))
          && this.partAttributes.equals(that.partAttributes())
          && this.storageMode.equals(that.storageMode())
          && (this.objectRef == null ? that.objectRef() == null : this.objectRef.equals(that.objectRef()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order, multiplying by 1000003 before each XOR. With
    // partIndex 0 the first step gives 1 * 1000003 ^ 0 = 1000003; a null field XORs in 0, so it
    // leaves the running value unchanged.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= partIndex;
    h$ *= 1000003;
    h$ ^= (mimeType == null) ? 0 : mimeType.hashCode();
    h$ *= 1000003;
    h$ ^= (uri == null) ? 0 : uri.hashCode();
    h$ *= 1000003;
    h$ ^= (text == null) ? 0 : text.hashCode();
    h$ *= 1000003;
    h$ ^= partAttributes.hashCode();
    h$ *= 1000003;
    h$ ^= storageMode.hashCode();
    h$ *= 1000003;
    h$ ^= (objectRef == null) ? 0 : objectRef.hashCode();
    return h$;
  }

  /**
   * Collects values across calls and may be reused; each setter returns this so calls can be
   * chained.
   */
  static final class Builder extends JsonFormatter.ContentPart.Builder {
    private int partIndex;
    private @Nullable String mimeType;
    private @Nullable String uri;
    private @Nullable String text;
    private @Nullable String partAttributes;
    private @Nullable String storageMode;
    private @Nullable String objectRef;
    /**
     * Bit 1 records whether setPartIndex ran, because the primitive partIndex defaults to 0 and a
     * real index of 0 would otherwise look unset.
     */
    private byte set$0;

    @Override
    JsonFormatter.ContentPart.Builder setPartIndex(int partIndex) {
      this.partIndex = partIndex;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setMimeType(@Nullable String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setUri(@Nullable String uri) {
      this.uri = uri;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setText(@Nullable String text) {
      this.text = text;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setPartAttributes(String partAttributes) {
      // Rejects null at once, so a null partAttributes seen in build() can only mean the setter
      // was never called.
      if (partAttributes == null) {
        throw new NullPointerException("Null partAttributes");
      }
      this.partAttributes = partAttributes;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setStorageMode(String storageMode) {
      if (storageMode == null) {
        throw new NullPointerException("Null storageMode");
      }
      this.storageMode = storageMode;
      return this;
    }

    @Override
    JsonFormatter.ContentPart.Builder setObjectRef(@Nullable String objectRef) {
      this.objectRef = objectRef;
      return this;
    }

    @Override
    JsonFormatter.ContentPart build() {
      // Collects every missing required property before failing. If only setStorageMode was
      // called, set$0 is 0 and partAttributes is null, so the message reads "Missing required
      // properties: partIndex partAttributes".
      if (set$0 != 1
          || partAttributes == null
          || storageMode == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" partIndex");
        }
        if (partAttributes == null) {
          missing.append(" partAttributes");
        }
        if (storageMode == null) {
          missing.append(" storageMode");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_JsonFormatter_ContentPart(
          this.partIndex,
          this.mimeType,
          this.uri,
          this.text,
          this.partAttributes,
          this.storageMode,
          this.objectRef);
    }
  }

}
