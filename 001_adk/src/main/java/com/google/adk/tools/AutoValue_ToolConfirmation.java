/*
 * Holds an immutable tool confirmation made of an optional hint, a required confirmed flag and an
 * optional payload, with equals, hashCode and toString based on the values of all three. The
 * nested builder collects the values and records in a bit flag whether confirmed was set, and
 * build() throws IllegalStateException if it was not. toBuilder() starts a builder from an
 * existing instance with that flag already set.
 */
package com.google.adk.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ToolConfirmation extends ToolConfirmation {
  @Nullable
  private final String hint;
  private final boolean confirmed;
  @Nullable
  private final Object payload;

  private AutoValue_ToolConfirmation(@Nullable String hint, boolean confirmed, @Nullable Object payload) {
    this.hint = hint;
    this.confirmed = confirmed;
    this.payload = payload;
  }

  @Override
  @JsonProperty("hint")
  @Nullable
  public String hint() {
    return hint;
  }

  @Override
  @JsonProperty("confirmed")
  public boolean confirmed() {
    return confirmed;
  }

  @Override
  @JsonProperty("payload")
  @Nullable
  public Object payload() {
    return payload;
  }

  @Override
  public String toString() {
    return "ToolConfirmation{hint=" + hint + ", confirmed=" + confirmed + ", payload=" + payload + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any ToolConfirmation, so an instance of another subclass
    // holding the same three values counts as equal; a null field matches only null.
    if (o instanceof ToolConfirmation that) {
      return (hint == null ? that.hint() == null : hint.equals(that.hint()))
          && confirmed == that.confirmed()
          && (payload == null ? that.payload() == null : payload.equals(that.payload()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= hint == null ? 0 : hint.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= confirmed ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= payload == null ? 0 : payload.hashCode();
    return h$;
  }

  @Override
  public ToolConfirmation.Builder toBuilder() {
    return new AutoValue_ToolConfirmation.Builder(this);
  }

  static final class Builder extends ToolConfirmation.Builder {
    private String hint;
    private boolean confirmed;
    private Object payload;
    /**
     * Bit 0 records whether confirmed was given; hint and payload may stay null, so they need no
     * bit.
     */
    private byte set$0;

    Builder() {}

    Builder(ToolConfirmation source) {
      this.hint = source.hint();
      this.confirmed = source.confirmed();
      this.payload = source.payload();
      set$0 = 1;
    }

    @Override
    public ToolConfirmation.Builder hint(@Nullable String hint) {
      this.hint = hint;
      return this;
    }

    @Override
    public ToolConfirmation.Builder confirmed(boolean confirmed) {
      this.confirmed = confirmed;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ToolConfirmation.Builder payload(@Nullable Object payload) {
      this.payload = payload;
      return this;
    }

    @Override
    public ToolConfirmation build() {
      // Example: new Builder() given only hint("x") leaves set$0 at 0, so build fails with
      // "Missing required properties: confirmed".
      if (set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" confirmed");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ToolConfirmation(
          this.hint, this.confirmed, this.payload);
    }
  }

}
