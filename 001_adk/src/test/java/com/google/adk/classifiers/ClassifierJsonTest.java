/*
 * Writes and reads questions, answers and responses through the shared mapper.
 */
package com.google.adk.classifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.adk.JsonBaseModel;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Round-trips a classifier response holding one answer of each kind, and a question of each kind,
 * through the mapper from JsonBaseModel, pinning the exact JSON text of the response. The second
 * test feeds malformed or mismatched JSON and expects every read to fail with a
 * JsonMappingException.
 */
class ClassifierJsonTest {
  private final ObjectMapper mapper = JsonBaseModel.getMapper();

  @Test
  void writesAndReadsTheWireForm() throws Exception {
    ClassifierResponse response = ClassifierResponse.builder()
        .answers(ImmutableMap.of(
            "topic", Answer.ChoiceAnswer.builder().choice("spam")
                .probabilities(ImmutableMap.of("spam", 0.75, "ham", 0.25)).confidence(0.5).build(),
            "polite", Answer.BinaryAnswer.builder().probability(0.25).build(),
            "quality", Answer.ScoreAnswer.builder().score(1.5)
                .probabilities(ImmutableMap.of(1, 0.5, 2, 0.5)).build(),
            "other", Answer.RefusalAnswer.INSTANCE))
        .modelVersion("v1").build();
    String json = mapper.writeValueAsString(response);
    // The expected text fixes the field order, the "type" tag on each answer, the snake_case
    // "model_version", an unset confidence written as null, integer score keys written as strings,
    // and a refusal reduced to its tag alone.
    assertEquals("{\"answers\":{"
        + "\"topic\":{\"type\":\"choice\",\"choice\":\"spam\",\"probabilities\":{\"spam\":0.75,"
        + "\"ham\":0.25},\"confidence\":0.5},"
        + "\"polite\":{\"type\":\"binary\",\"probability\":0.25,\"confidence\":null},"
        + "\"quality\":{\"type\":\"score\",\"score\":1.5,\"probabilities\":{\"1\":0.5,\"2\":0.5},"
        + "\"confidence\":null},"
        + "\"other\":{\"type\":\"refusal\"}},\"model_version\":\"v1\"}", json);
    // Reading the text back must give a response equal to the one written.
    assertEquals(response, mapper.readValue(json, ClassifierResponse.class));
    // Read as a concrete class, a binary answer needs no "type" tag and equals one built without a
    // confidence.
    assertEquals(Answer.BinaryAnswer.builder().probability(0.4).build(),
        mapper.readValue("{\"probability\":0.4}", Answer.BinaryAnswer.class));

    List<Question> questions = List.of(
        Question.Choice.builder().instructions("Sort it.").criterion("a")
            .criterion("b", ClassifierContent.parse("[1,{\"x\":true}]")).build(),
        Question.Binary.builder().build(),
        Question.Score.builder().criteria("low", "high").build());
    // Each question must come back equal when read through the Question base type, including a
    // criterion whose content is parsed JSON.
    for (Question question : questions) {
      assertEquals(question, mapper.readValue(mapper.writeValueAsString(question), Question.class));
    }
  }

  @Test
  void rejectsUnknownFieldsAndBadValues() {
    // In order: an unknown field on a refusal, a probability above 1, a numeric choice, score
    // probabilities keyed both 0 and -0, an unknown type tag, and truncated text.
    for (String answer : List.of(
        "{\"type\":\"refusal\",\"why\":\"x\"}",
        "{\"type\":\"binary\",\"probability\":1.5}",
        "{\"type\":\"choice\",\"choice\":1,\"probabilities\":{}}",
        "{\"type\":\"score\",\"score\":1,\"probabilities\":{\"0\":0.4,\"-0\":0.6}}",
        "{\"type\":\"guess\"}",
        "{\"type\":")) {
      assertThrows(JsonMappingException.class, () -> mapper.readValue(answer, Answer.class), answer);
    }
    // A "binary" tag is refused when the target class is ChoiceAnswer.
    assertThrows(JsonMappingException.class, () -> mapper.readValue(
        "{\"type\":\"binary\",\"probability\":0.5}", Answer.ChoiceAnswer.class));
    // A null criterion value in JSON is refused.
    assertThrows(JsonMappingException.class, () -> mapper.readValue(
        "{\"type\":\"choice\",\"criteria\":{\"a\":null}}", Question.class));
    // "version" is not accepted in place of "model_version".
    assertThrows(JsonMappingException.class, () -> mapper.readValue(
        "{\"answers\":{},\"version\":\"v1\"}", ClassifierResponse.class));
  }
}
