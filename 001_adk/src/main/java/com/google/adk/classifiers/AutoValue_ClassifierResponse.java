/*
 * Immutable value for a classifier response: a required map of answers keyed by question id plus
 * an optional model version. The builder copies the answers into an ImmutableMap, toBuilder seeds
 * a new builder from an instance, and build throws IllegalStateException when answers was never
 * set. equals and hashCode cover both fields.
 */
package com.google.adk.classifiers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_ClassifierResponse extends ClassifierResponse {

  /**
   * Immutable copy in the caller's order, so later changes to the caller's map do not reach this
   * value.
   */
  private final ImmutableMap<String, Answer> answers;

  private final Optional<String> modelVersion;

  private AutoValue_ClassifierResponse(
      ImmutableMap<String, Answer> answers,
      Optional<String> modelVersion) {
    this.answers = answers;
    this.modelVersion = modelVersion;
  }

  @Override
  public ImmutableMap<String, Answer> answers() {
    return answers;
  }

  @Override
  public Optional<String> modelVersion() {
    return modelVersion;
  }

  @Override
  public String toString() {
    return "ClassifierResponse{"
         + "answers=" + answers + ", "
         + "modelVersion=" + modelVersion
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ClassifierResponse) {
      ClassifierResponse that = (ClassifierResponse) o;
      return this.answers.equals(that.answers())
          && this.modelVersion.equals(that.modelVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= answers.hashCode();
    h$ *= 1000003;
    h$ ^= modelVersion.hashCode();
    return h$;
  }

  @Override
  public ClassifierResponse.Builder toBuilder() {
    return new AutoValue_ClassifierResponse.Builder(this);
  }

  static final class Builder extends ClassifierResponse.Builder {
    private @Nullable ImmutableMap<String, Answer> answers;
    private Optional<String> modelVersion = Optional.empty();
    Builder() {
    }
    Builder(ClassifierResponse source) {
      // Shares the source's map, which is already immutable and needs no copy.
      this.answers = source.answers();
      this.modelVersion = source.modelVersion();
    }
    @Override
    public ClassifierResponse.Builder answers(Map<String, ? extends Answer> answers) {
      this.answers = ImmutableMap.copyOf(answers);
      return this;
    }
    @Override
    public ClassifierResponse.Builder modelVersion(@Nullable String modelVersion) {
      this.modelVersion = Optional.ofNullable(modelVersion);
      return this;
    }
    @Override
    public ClassifierResponse build() {
      if (answers == null) {
        String missing = " answers";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ClassifierResponse(
          this.answers,
          this.modelVersion);
    }
  }

}
