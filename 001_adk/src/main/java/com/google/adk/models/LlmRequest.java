/*
 * Immutable request to a language model: the model name, the conversation contents, the generation
 * settings (including any system instruction) and an optional schema that the reply's JSON must
 * follow. Built through a builder; the contents are copied into an ImmutableList.
 */
package com.google.adk.models;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Schema;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** What is sent to a {@link BaseLlm}. */
@Experimental
public final class LlmRequest {

  private final Optional<String> model;
  private final ImmutableList<Content> contents;
  private final Optional<GenerateContentConfig> config;
  private final Optional<Schema> outputSchema;

  private LlmRequest(Builder builder) {
    this.model = Optional.ofNullable(builder.model);
    this.contents = builder.contents;
    this.config = Optional.ofNullable(builder.config);
    this.outputSchema = Optional.ofNullable(builder.outputSchema);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The name of the model the request is for. */
  public Optional<String> model() {
    return model;
  }

  /** The conversation so far, oldest first. */
  public ImmutableList<Content> contents() {
    return contents;
  }

  /** Generation settings, including the system instruction. */
  public Optional<GenerateContentConfig> config() {
    return config;
  }

  /**
   * When present, the reply must be JSON text that follows this schema.
   *
   * <p>Kept apart from the config's response schema so that a model is told the shape in one
   * place; a model that needs it in its own settings copies it there.
   */
  public Optional<Schema> outputSchema() {
    return outputSchema;
  }

  /** A {@link LlmRequest} builder. */
  public static final class Builder {
    private @Nullable String model;
    private ImmutableList<Content> contents = ImmutableList.of();
    private @Nullable GenerateContentConfig config;
    private @Nullable Schema outputSchema;

    private Builder() {}

    /** Sets the {@link LlmRequest#model()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder model(@Nullable String model) {
      this.model = model;
      return this;
    }

    /** Sets the {@link LlmRequest#contents()}; empty unless set. */
    @CanIgnoreReturnValue
    public Builder contents(List<Content> contents) {
      this.contents = ImmutableList.copyOf(Preconditions.checkNotNull(contents));
      return this;
    }

    /** Sets the {@link LlmRequest#config()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder config(@Nullable GenerateContentConfig config) {
      this.config = config;
      return this;
    }

    /** Sets the {@link LlmRequest#outputSchema()}; null leaves it empty. */
    @CanIgnoreReturnValue
    public Builder outputSchema(@Nullable Schema outputSchema) {
      this.outputSchema = outputSchema;
      return this;
    }

    public LlmRequest build() {
      return new LlmRequest(this);
    }
  }
}
