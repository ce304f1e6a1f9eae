/*
 * A person's answer to a tool or node confirmation request: whether it is confirmed, with an
 * optional hint and payload. The value class is the checked-in AutoValue_ToolConfirmation.
 */
package com.google.adk.tools;

import com.google.adk.annotations.Experimental;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import org.jspecify.annotations.Nullable;

/** The answer to a confirmation request. */
@Experimental
public abstract class ToolConfirmation {

  public abstract @Nullable String hint();

  public abstract boolean confirmed();

  public abstract @Nullable Object payload();

  public static Builder builder() {
    return new AutoValue_ToolConfirmation.Builder();
  }

  public abstract Builder toBuilder();

  /** Builder for {@link ToolConfirmation}; {@code confirmed} must be set. */
  public abstract static class Builder {
    @CanIgnoreReturnValue
    public abstract Builder hint(@Nullable String hint);

    @CanIgnoreReturnValue
    public abstract Builder confirmed(boolean confirmed);

    @CanIgnoreReturnValue
    public abstract Builder payload(@Nullable Object payload);

    public abstract ToolConfirmation build();
  }
}
