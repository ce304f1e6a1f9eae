/*
 * Immutable value for a score question: optional instructions plus a required list of criteria.
 * The builder copies the list into an ImmutableList, toBuilder seeds a new builder from an
 * instance, and autoBuild throws IllegalStateException when criteria was never set. equals and
 * hashCode cover both fields.
 */
package com.google.adk.classifiers;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_Question_Score extends Question.Score {

  private final Optional<ClassifierContent> instructions;

  /**
   * Immutable copy, so later changes to the caller's list do not reach this value.
   */
  private final ImmutableList<ClassifierContent> criteria;

  private AutoValue_Question_Score(
      Optional<ClassifierContent> instructions,
      ImmutableList<ClassifierContent> criteria) {
    this.instructions = instructions;
    this.criteria = criteria;
  }

  @Override
  public Optional<ClassifierContent> instructions() {
    return instructions;
  }

  @Override
  public ImmutableList<ClassifierContent> criteria() {
    return criteria;
  }

  @Override
  public String toString() {
    return "Score{"
         + "instructions=" + instructions + ", "
         + "criteria=" + criteria
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Question.Score) {
      Question.Score that = (Question.Score) o;
      return this.instructions.equals(that.instructions())
          && this.criteria.equals(that.criteria());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as for choices: start at 1, then for each field multiply by 1000003 and XOR its
    // hash in turn.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= instructions.hashCode();
    h$ *= 1000003;
    h$ ^= criteria.hashCode();
    return h$;
  }

  @Override
  public Question.Score.Builder toBuilder() {
    return new AutoValue_Question_Score.Builder(this);
  }

  static final class Builder extends Question.Score.Builder {
    private Optional<ClassifierContent> instructions = Optional.empty();
    private @Nullable ImmutableList<ClassifierContent> criteria;
    Builder() {
    }
    Builder(Question.Score source) {
      this.instructions = source.instructions();
      // Shares the source's list, which is already immutable and needs no copy.
      this.criteria = source.criteria();
    }
    @Override
    public Question.Score.Builder instructions(@Nullable ClassifierContent instructions) {
      this.instructions = Optional.ofNullable(instructions);
      return this;
    }
    @Override
    public Question.Score.Builder criteria(List<? extends ClassifierContent> criteria) {
      // copyOf detaches the list from the caller; Guava rejects a null list or null elements with
      // NullPointerException.
      this.criteria = ImmutableList.copyOf(criteria);
      return this;
    }
    @Override
    Optional<ImmutableList<ClassifierContent>> criteria() {
      if (criteria == null) {
        return Optional.empty();
      }
      return Optional.of(criteria);
    }
    @Override
    Question.Score autoBuild() {
      // criteria has no default, unlike instructions, which starts as Optional.empty.
      if (criteria == null) {
        String missing = " criteria";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Question_Score(
          this.instructions,
          this.criteria);
    }
  }

}
