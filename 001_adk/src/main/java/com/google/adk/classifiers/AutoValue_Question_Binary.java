/*
 * Immutable value for a binary question: optional instructions plus optional criteria saying what
 * makes the claim true. Both fields start empty in the builder, so build never fails, and
 * toBuilder seeds a new builder from an instance. equals and hashCode cover both fields.
 */
package com.google.adk.classifiers;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_Question_Binary extends Question.Binary {

  private final Optional<ClassifierContent> instructions;

  /**
   * Empty when the claim describes itself.
   */
  private final Optional<ClassifierContent> criteria;

  private AutoValue_Question_Binary(
      Optional<ClassifierContent> instructions,
      Optional<ClassifierContent> criteria) {
    this.instructions = instructions;
    this.criteria = criteria;
  }

  @Override
  public Optional<ClassifierContent> instructions() {
    return instructions;
  }

  @Override
  public Optional<ClassifierContent> criteria() {
    return criteria;
  }

  @Override
  public String toString() {
    return "Binary{"
         + "instructions=" + instructions + ", "
         + "criteria=" + criteria
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Question.Binary) {
      Question.Binary that = (Question.Binary) o;
      return this.instructions.equals(that.instructions())
          && this.criteria.equals(that.criteria());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= instructions.hashCode();
    h$ *= 1000003;
    h$ ^= criteria.hashCode();
    return h$;
  }

  @Override
  public Question.Binary.Builder toBuilder() {
    return new AutoValue_Question_Binary.Builder(this);
  }

  static final class Builder extends Question.Binary.Builder {
    private Optional<ClassifierContent> instructions = Optional.empty();
    private Optional<ClassifierContent> criteria = Optional.empty();
    Builder() {
    }
    Builder(Question.Binary source) {
      this.instructions = source.instructions();
      this.criteria = source.criteria();
    }
    @Override
    public Question.Binary.Builder instructions(@Nullable ClassifierContent instructions) {
      this.instructions = Optional.ofNullable(instructions);
      return this;
    }
    @Override
    public Question.Binary.Builder criteria(@Nullable ClassifierContent criteria) {
      // Null clears the criteria, which the JSON reader relies on for a missing or null field.
      this.criteria = Optional.ofNullable(criteria);
      return this;
    }
    @Override
    public Question.Binary build() {
      return new AutoValue_Question_Binary(
          this.instructions,
          this.criteria);
    }
  }

}
