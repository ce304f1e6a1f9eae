/*
 * Defines the four kinds of answer a classifier returns: a chosen label with a probability per
 * label, a probability that a claim holds, an expected level on a scale with a probability per
 * level, and a refusal that carries no data. The three data kinds are records whose canonical
 * constructors check every probability and the optional confidence through ClassifierValidation,
 * so an out-of-range value fails with IllegalArgumentException however the answer is made. Each
 * has a builder; a required value that was never set fails build with IllegalStateException. JSON
 * mapping goes through the ClassifierJson serializers named on each type.
 */
package com.google.adk.classifiers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.adk.annotations.Experimental;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A classifier's answer to one {@link Question}. The kind of answer follows the kind of question,
 * except that any question may be refused.
 */
// The serializer is named only here: Jackson finds it from the interface for every kind, while
// each kind names its own deserializer so that reading a concrete kind accepts JSON without a
// "type" field.
@JsonSerialize(using = ClassifierJson.AnswerSerializer.class)
@JsonDeserialize(using = ClassifierJson.AnswerDeserializer.class)
@Experimental
public sealed interface Answer
    permits Answer.ChoiceAnswer, Answer.BinaryAnswer, Answer.ScoreAnswer, Answer.RefusalAnswer {

  /**
   * The answer to a {@link Question.Choice}: the chosen label and a probability for each label.
   *
   * @param choice the chosen label
   * @param probabilities the probability of each label, in the question's label order
   * @param confidence how sure the classifier is of its answer, when it says
   */
  @JsonDeserialize(using = ClassifierJson.ChoiceAnswerDeserializer.class)
  record ChoiceAnswer(
      String choice, ImmutableMap<String, Double> probabilities, Optional<Double> confidence)
      implements Answer {

    public ChoiceAnswer {
      checkNotNull(choice);
      // The choice is not required to be a key of the probabilities, and the map may be empty,
      // because the JSON reader accepts both.
      ClassifierValidation.checkProbabilities("probabilities", probabilities);
      ClassifierValidation.checkConfidence(confidence);
    }

    public static Builder builder() {
      return new Builder();
    }

    /** A {@link ChoiceAnswer} builder. */
    public static final class Builder {
      private @Nullable String choice;
      private @Nullable ImmutableMap<String, Double> probabilities;
      private Optional<Double> confidence = Optional.empty();

      private Builder() {}

      /** Sets the {@link ChoiceAnswer#choice()}. */
      @CanIgnoreReturnValue
      public Builder choice(String choice) {
        this.choice = checkNotNull(choice);
        return this;
      }

      /** Sets the {@link ChoiceAnswer#probabilities()}, keeping the map's order. */
      @CanIgnoreReturnValue
      public Builder probabilities(Map<String, Double> probabilities) {
        this.probabilities = ImmutableMap.copyOf(probabilities);
        return this;
      }

      /** Sets the {@link ChoiceAnswer#confidence()}; null leaves it empty. */
      @CanIgnoreReturnValue
      public Builder confidence(@Nullable Double confidence) {
        this.confidence = Optional.ofNullable(confidence);
        return this;
      }

      /** Builds the {@link ChoiceAnswer}, which checks the probabilities and confidence. */
      public ChoiceAnswer build() {
        checkState(choice != null, "ChoiceAnswer.Builder requires choice to be set.");
        checkState(probabilities != null, "ChoiceAnswer.Builder requires probabilities to be set.");
        return new ChoiceAnswer(choice, probabilities, confidence);
      }
    }
  }

  /**
   * The answer to a {@link Question.Binary}: the probability that the claim holds.
   *
   * @param probability the probability that the claim holds, in [0, 1]
   * @param confidence how sure the classifier is of its answer, when it says
   */
  @JsonDeserialize(using = ClassifierJson.BinaryAnswerDeserializer.class)
  record BinaryAnswer(double probability, Optional<Double> confidence) implements Answer {

    public BinaryAnswer {
      ClassifierValidation.checkProbability("probability", probability);
      ClassifierValidation.checkConfidence(confidence);
    }

    public static Builder builder() {
      return new Builder();
    }

    /** A {@link BinaryAnswer} builder. */
    public static final class Builder {
      // Boxed, so that a probability never set can be told apart from 0.
      private @Nullable Double probability;
      private Optional<Double> confidence = Optional.empty();

      private Builder() {}

      /** Sets the {@link BinaryAnswer#probability()}. */
      @CanIgnoreReturnValue
      public Builder probability(double probability) {
        this.probability = probability;
        return this;
      }

      /** Sets the {@link BinaryAnswer#confidence()}; null leaves it empty. */
      @CanIgnoreReturnValue
      public Builder confidence(@Nullable Double confidence) {
        this.confidence = Optional.ofNullable(confidence);
        return this;
      }

      /** Builds the {@link BinaryAnswer}, which checks the probability and confidence. */
      public BinaryAnswer build() {
        checkState(probability != null, "BinaryAnswer.Builder requires probability to be set.");
        return new BinaryAnswer(probability, confidence);
      }
    }
  }

  /**
   * The answer to a {@link Question.Score}: the expected level and a probability for each level.
   *
   * @param score the expected level, which need not be a whole number
   * @param probabilities the probability of each level, keyed by level
   * @param confidence how sure the classifier is of its answer, when it says
   */
  @JsonDeserialize(using = ClassifierJson.ScoreAnswerDeserializer.class)
  record ScoreAnswer(
      double score, ImmutableMap<Integer, Double> probabilities, Optional<Double> confidence)
      implements Answer {

    public ScoreAnswer {
      // JSON such as 1e400 reads as infinity, which is no level on any scale.
      checkArgument(Double.isFinite(score), "score must be a finite number.");
      ClassifierValidation.checkProbabilities("probabilities", probabilities);
      ClassifierValidation.checkConfidence(confidence);
    }

    public static Builder builder() {
      return new Builder();
    }

    /** A {@link ScoreAnswer} builder. */
    public static final class Builder {
      // Boxed, so that a score never set can be told apart from 0.
      private @Nullable Double score;
      private @Nullable ImmutableMap<Integer, Double> probabilities;
      private Optional<Double> confidence = Optional.empty();

      private Builder() {}

      /** Sets the {@link ScoreAnswer#score()}. */
      @CanIgnoreReturnValue
      public Builder score(double score) {
        this.score = score;
        return this;
      }

      /** Sets the {@link ScoreAnswer#probabilities()}, keeping the map's order. */
      @CanIgnoreReturnValue
      public Builder probabilities(Map<Integer, Double> probabilities) {
        this.probabilities = ImmutableMap.copyOf(probabilities);
        return this;
      }

      /** Sets the {@link ScoreAnswer#confidence()}; null leaves it empty. */
      @CanIgnoreReturnValue
      public Builder confidence(@Nullable Double confidence) {
        this.confidence = Optional.ofNullable(confidence);
        return this;
      }

      /** Builds the {@link ScoreAnswer}, which checks the score, probabilities and confidence. */
      public ScoreAnswer build() {
        checkState(score != null, "ScoreAnswer.Builder requires score to be set.");
        checkState(probabilities != null, "ScoreAnswer.Builder requires probabilities to be set.");
        return new ScoreAnswer(score, probabilities, confidence);
      }
    }
  }

  /** The classifier declined to answer the question. */
  @JsonDeserialize(using = ClassifierJson.RefusalAnswerDeserializer.class)
  final class RefusalAnswer implements Answer {

    /** The only refusal: a refusal carries no data, so one instance serves every question. */
    public static final RefusalAnswer INSTANCE = new RefusalAnswer();

    private RefusalAnswer() {}

    @Override
    public String toString() {
      return "RefusalAnswer";
    }
  }
}
