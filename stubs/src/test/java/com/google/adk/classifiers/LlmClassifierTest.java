/*
 * Classifies through LlmClassifier: with the stand-in model, and with models made here for the
 * replies it never gives.
 */
package com.google.adk.classifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.adk.models.BaseLlm;
import com.google.adk.models.LlmRegistry;
import com.google.adk.models.LlmRequest;
import com.google.adk.models.LlmResponse;
import com.google.adk.stubs.StandInLlm;
import com.google.common.collect.ImmutableMap;
import com.google.genai.types.Content;
import com.google.genai.types.FinishReason;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Part;

import io.reactivex.rxjava3.core.Flowable;

import org.junit.jupiter.api.Test;

class LlmClassifierTest {
  private static final ImmutableMap<String, Question> QUESTIONS = ImmutableMap.of(
      "intent", Question.Choice.builder().criterion("question", "asks how something works")
          .criterion("refund", "wants money back").build(),
      "broken", Question.Binary.builder().criteria("The parcel arrived broken or damaged.").build(),
      "urgency", Question.Score.builder().criteria("no hurry", "soon", "needs money back now")
          .build());

  @Test
  void answersEveryQuestionInOneCall() {
    LlmRegistry.registerLlm("stand-in", StandInLlm::new);
    ClassifierResponse response = LlmClassifier.builder().model("stand-in").build()
        .classify(new ClassifierRequest("My parcel arrived broken, I want my money back now.",
            QUESTIONS))
        .blockingGet();

    Answer.ChoiceAnswer intent = (Answer.ChoiceAnswer) response.answers().get("intent");
    assertEquals("refund", intent.choice());
    assertTrue(intent.probabilities().get("refund") > intent.probabilities().get("question"));
    assertTrue(((Answer.BinaryAnswer) response.answers().get("broken")).probability() > 0.5);
    Answer.ScoreAnswer urgency = (Answer.ScoreAnswer) response.answers().get("urgency");
    assertEquals(urgency.probabilities().entrySet().stream()
        .mapToDouble(level -> level.getKey() * level.getValue()).sum(), urgency.score(), 1e-9);
    assertTrue(urgency.score() > 1);
    assertEquals("stand-in", response.modelVersion().orElseThrow());
  }

  @Test
  void failsOnRepliesItCannotUse() {
    assertEquals("Model cut ran out of output tokens before finishing its answer.",
        failure(reply("{").finishReason(new FinishReason(FinishReason.Known.MAX_TOKENS))));
    assertEquals("Model cut failed to classify: SAFETY",
        failure(reply("{}").errorCode(new FinishReason(FinishReason.Known.SAFETY))));
    assertEquals("Model cut did not return valid JSON.", failure(reply("It is a refund.")));
    assertEquals("Model cut did not return a JSON object.", failure(reply("[1]")));
    assertEquals("The model left an option of question 'intent' unanswered.",
        failure(reply("{\"intent\":{\"refund\":1}}")));
    assertThrows(IllegalArgumentException.class, () -> LlmClassifier.builder().model("stand-in")
        .generateContentConfig(GenerateContentConfig.builder()
            .systemInstruction(Content.fromParts(Part.fromText("Be brief."))).build())
        .build());
  }

  private static LlmResponse.Builder reply(String text) {
    return LlmResponse.builder().content(Content.fromParts(Part.fromText(text)));
  }

  private static String failure(LlmResponse.Builder reply) {
    BaseLlm model = new BaseLlm("cut") {
      @Override
      public Flowable<LlmResponse> generateContent(LlmRequest request, boolean stream) {
        return Flowable.just(reply.build());
      }
    };
    return assertThrows(IllegalStateException.class,
        () -> LlmClassifier.builder().model(model).build()
            .classify(new ClassifierRequest("text", QUESTIONS)).blockingGet())
        .getMessage();
  }
}
