/*
 * Holds the answers a classifier returned, keyed by the ids the request used, plus an optional
 * model version. AutoValue generates the implementation and its builder, and JSON goes through the
 * custom serializer and deserializer in ClassifierJson.
 */
package com.google.adk.classifiers;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.adk.annotations.Experimental;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Result of classifying a request. */
@Experimental
@JsonSerialize(using = ClassifierJson.ResponseSerializer.class)
@JsonDeserialize(using = ClassifierJson.ResponseDeserializer.class)
@AutoValue
public abstract class ClassifierResponse {
  /**
   * Package-private, so only classes in this package, such as the generated subclass, can extend
   * it.
   */
  ClassifierResponse() {}

  /** Answers to the questions, keyed by question id. */
  public abstract ImmutableMap<String, Answer> answers();

  /** Model version, when an implementation provides it. */
  public abstract Optional<String> modelVersion();

  public static Builder builder() {
    return new AutoValue_ClassifierResponse.Builder();
  }

  public abstract Builder toBuilder();

  /** Builder for {@link ClassifierResponse}. */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * Accepts a map of any Answer subtype; the generated builder stores it as an ImmutableMap.
     */
    @CanIgnoreReturnValue
    public abstract Builder answers(
        Map<String, ? extends Answer> answers);

    /**
     * Passing null leaves modelVersion empty.
     */
    @CanIgnoreReturnValue
    public abstract Builder modelVersion(@Nullable String modelVersion);

    public abstract ClassifierResponse build();
  }
}
