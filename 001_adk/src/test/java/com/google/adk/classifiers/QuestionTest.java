/*
 * Builds questions through their builders, as a caller does.
 */
package com.google.adk.classifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Builds each question kind through its builder, checks the criteria it stores, and checks that
 * the builders refuse empty or single-criterion setups.
 */
class QuestionTest {

  @Test
  void buildersBuildValidatedQuestions() {
    ClassifierContent json = ClassifierContent.parse("{\"kind\":\"misc\"}");
    Question.Choice choice =
        Question.Choice.builder().criterion("spam", "unwanted mail").criterion("ham")
            .criterion("other", json).build();
    // Criteria keep the order they were added in; a criterion given text, nothing, or parsed
    // content stores Text, null, or that content.
    assertEquals(List.of("spam", "ham", "other"), List.copyOf(choice.criteria().keySet()));
    // Arrays.asList is used because List.of refuses the null stored for "ham".
    assertEquals(Arrays.asList(new ClassifierContent.Text("unwanted mail"), null, json),
        new ArrayList<>(choice.criteria().values()));

    Question.Binary binary = Question.Binary.builder().criteria("The text is polite.").build();
    assertEquals(Optional.of(new ClassifierContent.Text("The text is polite.")), binary.criteria());

    Question.Score score = Question.Score.builder().criteria("bad", "good").build();
    assertEquals(2, score.criteria().size());

    // No criteria at all throws IllegalStateException, while a single criterion throws
    // IllegalArgumentException, for both Choice and Score.
    assertThrows(IllegalStateException.class, () -> Question.Choice.builder().build());
    assertThrows(IllegalArgumentException.class,
        () -> Question.Choice.builder().criterion("only").build());
    assertThrows(IllegalStateException.class, () -> Question.Score.builder().build());
    assertThrows(IllegalArgumentException.class,
        () -> Question.Score.builder().criteria(List.of(ClassifierContent.of("one"))).build());
  }
}
