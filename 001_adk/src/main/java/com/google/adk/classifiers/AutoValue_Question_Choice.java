/*
 * Immutable value for a choice question: optional instructions plus a required map of named
 * criteria whose values may be null. The builder collects fields, toBuilder seeds a builder from
 * an existing instance, and autoBuild refuses to build until criteria has been set. equals and
 * hashCode compare both fields, so instances with equal instructions and equal maps are
 * interchangeable as keys.
 */
package com.google.adk.classifiers;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_Question_Choice extends Question.Choice {

  private final Optional<ClassifierContent> instructions;

  /**
   * Held as passed to the builder; the map reference is stored without copying.
   */
  private final Map<String, @Nullable ClassifierContent> criteria;

  private AutoValue_Question_Choice(
      Optional<ClassifierContent> instructions,
      Map<String, @Nullable ClassifierContent> criteria) {
    this.instructions = instructions;
    this.criteria = criteria;
  }

  @Override
  public Optional<ClassifierContent> instructions() {
    return instructions;
  }

  @Override
  public Map<String, @Nullable ClassifierContent> criteria() {
    return criteria;
  }

  @Override
  public String toString() {
    return "Choice{"
         + "instructions=" + instructions + ", "
         + "criteria=" + criteria
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Question.Choice, reading the other side through its accessors rather than its
    // fields.
    if (o instanceof Question.Choice) {
      Question.Choice that = (Question.Choice) o;
      return this.instructions.equals(that.instructions())
          && this.criteria.equals(that.criteria());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes field hashes in the same order equals compares them: multiply by 1000003, then XOR, so
    // both instructions and criteria affect the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= instructions.hashCode();
    h$ *= 1000003;
    h$ ^= criteria.hashCode();
    return h$;
  }

  @Override
  public Question.Choice.Builder toBuilder() {
    return new AutoValue_Question_Choice.Builder(this);
  }

  static final class Builder extends Question.Choice.Builder {
    private Optional<ClassifierContent> instructions = Optional.empty();
    private @Nullable Map<String, @Nullable ClassifierContent> criteria;
    Builder() {
    }
    Builder(Question.Choice source) {
      this.instructions = source.instructions();
      this.criteria = source.criteria();
    }
    @Override
    Question.Choice.Builder setInstructions(@Nullable ClassifierContent instructions) {
      // Passing null clears instructions to Optional.empty rather than failing.
      this.instructions = Optional.ofNullable(instructions);
      return this;
    }
    @Override
    Question.Choice.Builder setCriteria(Map<String, @Nullable ClassifierContent> criteria) {
      if (criteria == null) {
        throw new NullPointerException("Null criteria");
      }
      this.criteria = criteria;
      return this;
    }
    @Override
    Optional<Map<String, @Nullable ClassifierContent>> criteria() {
      if (criteria == null) {
        return Optional.empty();
      }
      return Optional.of(criteria);
    }
    @Override
    Question.Choice autoBuild() {
      if (criteria == null) {
        String missing = " criteria";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Question_Choice(
          this.instructions,
          this.criteria);
    }
  }

}
