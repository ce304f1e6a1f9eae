/*
 * Immutable response from a language model: the content it produced, why it stopped, an error
 * code when it failed, and the version of the model that answered. Every part is optional, since a
 * partial or failed response may lack any of them. Built through a builder, so that any model,
 * including a stand-in, can make one.
 */
package com.google.adk.models;

import com.google.adk.annotations.Experimental;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.FinishReason;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** What a {@link BaseLlm} returns. */
@Experimental
public final class LlmResponse {

  private final Optional<Content> content;
  private final Optional<FinishReason> finishReason;
  private final Optional<FinishReason> errorCode;
  private final Optional<String> modelVersion;

  private LlmResponse(Builder builder) {
    this.content = Optional.ofNullable(builder.content);
    this.finishReason = Optional.ofNullable(builder.finishReason);
    this.errorCode = Optional.ofNullable(builder.errorCode);
    this.modelVersion = Optional.ofNullable(builder.modelVersion);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The content the model produced. */
  public Optional<Content> content() {
    return content;
  }

  /** Why the model stopped, for example because it finished or ran out of output tokens. */
  public Optional<FinishReason> finishReason() {
    return finishReason;
  }

  /** Present when the model failed; callers treat any value as a failure. */
  public Optional<FinishReason> errorCode() {
    return errorCode;
  }

  /** The version of the model that answered, when the model reports it. */
  public Optional<String> modelVersion() {
    return modelVersion;
  }

  /** A {@link LlmResponse} builder; every part is empty unless set. */
  public static final class Builder {
    private @Nullable Content content;
    private @Nullable FinishReason finishReason;
    private @Nullable FinishReason errorCode;
    private @Nullable String modelVersion;

    private Builder() {}

    /** Sets the {@link LlmResponse#content()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder content(@Nullable Content content) {
      this.content = content;
      return this;
    }

    /** Sets the {@link LlmResponse#finishReason()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder finishReason(@Nullable FinishReason finishReason) {
      this.finishReason = finishReason;
      return this;
    }

    /** Sets the {@link LlmResponse#errorCode()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder errorCode(@Nullable FinishReason errorCode) {
      this.errorCode = errorCode;
      return this;
    }

    /** Sets the {@link LlmResponse#modelVersion()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder modelVersion(@Nullable String modelVersion) {
      this.modelVersion = modelVersion;
      return this;
    }

    public LlmResponse build() {
      return new LlmResponse(this);
    }
  }
}
