/*
 * Defines the three kinds of question a classifier can ask, each an immutable AutoValue class with
 * a builder. Choice picks one label, Binary gives the probability that a claim holds, and Score
 * rates on levels 0 to n-1. Each builder's String overloads wrap text in ClassifierContent.Text
 * and delegate to the content setters. For Choice and Score, a public build first checks that
 * criteria were set; Choice also passes them through ClassifierValidation.choiceCriteria, and
 * Score requires at least two levels. JSON mapping goes through the ClassifierJson serializers
 * named on each type.
 */
package com.google.adk.classifiers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.adk.annotations.Experimental;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A question asked of the input, to which the model answers. A question's kind determines the
 * shape of the model's structured response.
 */
@JsonSerialize(using = ClassifierJson.QuestionSerializer.class)
@JsonDeserialize(using = ClassifierJson.QuestionDeserializer.class)
@Experimental
public sealed interface Question permits Question.Choice, Question.Binary, Question.Score {

  /** Instructions for the classifier, applying to the question as a whole. */
  Optional<ClassifierContent> instructions();

  /** Choose exactly one of the labeled {@link #criteria}. */
  @JsonDeserialize(using = ClassifierJson.ChoiceDeserializer.class)
  @AutoValue
  abstract non-sealed class Choice implements Question {

    // Package-private, so subclasses stay within this package, where the generated AutoValue
    // implementation lives.
    Choice() {}

    /** Instructions about the criteria. */
    @Override
    public abstract Optional<ClassifierContent> instructions();

    /** The labels to choose from, each with an optional description. */
    public abstract Map<String, @Nullable ClassifierContent> criteria();

    public static Builder builder() {
      return new AutoValue_Question_Choice.Builder();
    }

    public abstract Builder toBuilder();

    /** A {@link Choice} builder. */
    @AutoValue.Builder
    public abstract static class Builder {

      /** Sets the {@link Choice#instructions()}. */
      @CanIgnoreReturnValue
      public final Builder instructions(@Nullable ClassifierContent instructions) {
        return setInstructions(instructions);
      }

      /** Sets the {@link Choice#instructions()} to the given text. */
      @CanIgnoreReturnValue
      public final Builder instructions(String instructions) {
        return setInstructions(new ClassifierContent.Text(instructions));
      }

      /**
       * The labeled criteria, mapping each label to the criterion it names, or to {@code null}
       * where a label speaks for itself.
       */
      @CanIgnoreReturnValue
      public final Builder criteria(Map<String, ? extends @Nullable ClassifierContent> criteria) {
        // The map is copied into a LinkedHashMap that keeps the caller's order, which becomes the
        // order of labels in the prompt, the schema and tie-breaking. It replaces any criteria
        // added earlier through criterion.
        return setCriteria(new LinkedHashMap<>(criteria));
      }

      /**
       * Read back by criterion and build to extend or check what has been set so far; empty until
       * criteria or criterion is first called.
       */
      abstract Optional<Map<String, @Nullable ClassifierContent>> criteria();

      /** Adds a self-describing label as a criterion. */
      @CanIgnoreReturnValue
      public final Builder criterion(String label) {
        // The cast selects the ClassifierContent overload over the String one, storing null for a
        // label that describes itself.
        return criterion(label, (ClassifierContent) null);
      }

      /** Adds a criterion for the named label. */
      @CanIgnoreReturnValue
      public final Builder criterion(String label, @Nullable ClassifierContent criterion) {
        // Each call copies the current map and sets a new one rather than mutating earlier state.
        // Re-adding a label replaces its criterion but keeps its first position, as
        // LinkedHashMap.put does.
        Map<String, @Nullable ClassifierContent> criteria = new LinkedHashMap<>(criteria().orElse(ImmutableMap.of()));
        // A null label fails at once; a null criterion is allowed.
        criteria.put(checkNotNull(label), criterion);
        return setCriteria(criteria);
      }

      /** Adds a text criterion for the named label. */
      @CanIgnoreReturnValue
      public final Builder criterion(String label, String criterion) {
        return criterion(label, new ClassifierContent.Text(criterion));
      }

      abstract Builder setInstructions(@Nullable ClassifierContent instructions);

      abstract Builder setCriteria(Map<String, @Nullable ClassifierContent> criteria);

      abstract Choice autoBuild();

      /** Validates, and builds the {@link Choice}. */
      public final Choice build() {
        // Fails with a named message instead of the generated builder's own missing-property
        // error.
        checkState(criteria().isPresent(), "Choice.Builder requires criteria to be set.");
        // The validated result replaces the criteria before the generated build reads them.
        setCriteria(ClassifierValidation.choiceCriteria(criteria().get()));
        return autoBuild();
      }
    }
  }

  /** Is the claim made in the question correct? Answer with a probability that it is. */
  @JsonDeserialize(using = ClassifierJson.BinaryDeserializer.class)
  @AutoValue
  abstract non-sealed class Binary implements Question {

    Binary() {}

    /** Instructions about the criteria. */
    @Override
    public abstract Optional<ClassifierContent> instructions();

    // Empty when the claim describes itself, in which case LlmClassifier adds no "True means" line
    // to the prompt.
    public abstract Optional<ClassifierContent> criteria();

    public static Builder builder() {
      return new AutoValue_Question_Binary.Builder();
    }

    public abstract Builder toBuilder();

    /** A {@link Binary} builder. */
    @AutoValue.Builder
    public abstract static class Builder {

      /** Sets the {@link Binary#instructions()}. */
      @CanIgnoreReturnValue
      public abstract Builder instructions(@Nullable ClassifierContent instructions);

      /** Sets the {@link Binary#instructions()} to the given text. */
      @CanIgnoreReturnValue
      public final Builder instructions(String instructions) {
        // Wraps the text and delegates to the generated setter.
        return instructions(new ClassifierContent.Text(instructions));
      }

      /** What must be true for the claim to hold, if it isn't self-describing. */
      @CanIgnoreReturnValue
      public abstract Builder criteria(@Nullable ClassifierContent criteria);

      /** What must be true for the claim to hold, if it isn't self-describing. */
      @CanIgnoreReturnValue
      public final Builder criteria(String criteria) {
        // Wraps the text and delegates to the generated setter, so the criteria are always stored
        // as content.
        return criteria(new ClassifierContent.Text(criteria));
      }

      /** Builds the {@link Binary}. */
      public abstract Binary build();
    }
  }

  /** Rates the input on an ordinal scale, with one criterion per level. */
  @JsonDeserialize(using = ClassifierJson.ScoreDeserializer.class)
  @AutoValue
  abstract non-sealed class Score implements Question {

    Score() {}

    /** Instructions about the criteria. */
    @Override
    public abstract Optional<ClassifierContent> instructions();

    /** The level criteria; the levels run from 0 to n - 1. */
    public abstract ImmutableList<ClassifierContent> criteria();

    public static Builder builder() {
      return new AutoValue_Question_Score.Builder();
    }

    public abstract Builder toBuilder();

    /** A {@link Score} builder. */
    @AutoValue.Builder
    public abstract static class Builder {

      /** Sets the {@link Score#instructions()}. */
      @CanIgnoreReturnValue
      public abstract Builder instructions(@Nullable ClassifierContent instructions);

      /** Sets the {@link Score#instructions()} to the given text. */
      @CanIgnoreReturnValue
      public final Builder instructions(String instructions) {
        // Wraps the text and delegates to the generated setter.
        return instructions(new ClassifierContent.Text(instructions));
      }

      /** One criterion for each level, ordered from the lowest level of the scale to the highest. */
      @CanIgnoreReturnValue
      public abstract Builder criteria(List<? extends ClassifierContent> criteria);

      /** Sets the {@link Score#criteria()} to the strings given, in order, as criteria. */
      @CanIgnoreReturnValue
      public final Builder criteria(String first, String second, String... rest) {
        // The signature demands two strings at compile time, matching the two-level minimum that
        // build enforces for the list overload.
        ImmutableList.Builder<ClassifierContent> builder = ImmutableList.builder();
        builder.add(new ClassifierContent.Text(first)).add(new ClassifierContent.Text(second));
        for (String criterion : rest) {
          builder.add(new ClassifierContent.Text(criterion));
        }
        return criteria(builder.build());
      }

      /**
       * Empty until criteria is called; build reads it to check presence and size.
       */
      abstract Optional<ImmutableList<ClassifierContent>> criteria();

      abstract Score autoBuild();

      /** Validates, and builds the {@link Score}. */
      public final Score build() {
        // Fails with a named message instead of the generated builder's own missing-property
        // error.
        checkState(criteria().isPresent(), "Score.Builder requires criteria to be set.");
        // A scale needs at least two levels; for example, two criteria give levels 0 and 1, and
        // LlmClassifier then asks for a rating from 0 to 1.
        checkArgument(
            criteria().get().size() >= 2,
            "Score requires at least 2 criteria levels, got %s.",
            criteria().get().size());
        return autoBuild();
      }
    }
  }
}
