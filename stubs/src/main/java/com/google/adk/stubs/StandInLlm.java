/*
 * Stands in for a hosted language model, which cannot be reached from here. It computes each reply
 * from the request it is given, with no canned answers. With an output schema (an object of
 * numbers bounded to [0, 1]) it returns that JSON: in an object of several numbers, each key's
 * probability is weighted by how many words of the key, and of its list line in the system
 * instruction, occur in the last user text; a lone number is the probability that the
 * instruction's claim holds, by the same word match. Without a schema it echoes the last user text
 * with the first line of the system instruction.
 */
package com.google.adk.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.adk.JsonBaseModel;
import com.google.adk.models.BaseLlm;
import com.google.adk.models.LlmRequest;
import com.google.adk.models.LlmResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.genai.types.Content;
import com.google.genai.types.FinishReason;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A model that answers from the words of its request. Register it under a model name with
 * {@code LlmRegistry.registerLlm(name, StandInLlm::new)}.
 */
public final class StandInLlm extends BaseLlm {

  private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

  /** Words too common to tell one label or claim from another. */
  private static final ImmutableSet<String> COMMON_WORDS = ImmutableSet.of("the", "and", "for",
      "are", "was", "with", "that", "this", "not", "any", "has", "have", "from", "about", "you");

  public StandInLlm(String model) {
    super(model);
  }

  @Override
  public Flowable<LlmResponse> generateContent(LlmRequest llmRequest, boolean stream) {
    // One complete response whether or not streaming was asked for, computed on subscription.
    return Flowable.fromCallable(() -> reply(llmRequest));
  }

  private LlmResponse reply(LlmRequest request) {
    // Content without a role counts as the user's, as a hosted model treats it.
    String input = request.contents().reverse().stream()
        .filter(content -> content.role().orElse("user").equals("user"))
        .map(StandInLlm::textOf).filter(text -> !text.isBlank()).findFirst().orElse("");
    String instruction = request.config().flatMap(GenerateContentConfig::systemInstruction)
        .map(StandInLlm::textOf).orElse("");
    String firstLine = instruction.strip().lines().findFirst().orElse("");
    String echo = "You said: " + (input.length() > 200 ? input.substring(0, 200) + "..." : input);
    String text = request.outputSchema()
        .map(schema -> JsonBaseModel.toJsonString(valueOf(schema, instruction, input)))
        .orElse(firstLine.isEmpty() ? echo : echo + " (Instruction: " + firstLine + ")");
    return LlmResponse.builder()
        .content(Content.builder().role("model").parts(ImmutableList.of(Part.fromText(text)))
            .build())
        .finishReason(new FinishReason(FinishReason.Known.STOP))
        .modelVersion(model())
        .build();
  }

  /** The value a schema asks for; context is the part of the instruction that describes it. */
  private static JsonNode valueOf(Schema schema, String context, String input) {
    Map<String, Schema> properties = schema.properties().orElse(ImmutableMap.of());
    Type.Known type = schema.type().map(Type::knownEnum).orElse(Type.Known.TYPE_UNSPECIFIED);
    switch (type) {
      case OBJECT:
        ObjectNode object = JSON.objectNode();
        if (properties.size() > 1 && properties.values().stream().allMatch(StandInLlm::bounded)) {
          // Options weighed against each other. The floor keeps every weight above zero, so a text
          // that matches no option spreads evenly instead of giving nothing to normalise.
          Map<String, Double> weights = new LinkedHashMap<>();
          properties.keySet().forEach(
              key -> weights.put(key, 0.1 + hits(key + " " + optionLine(context, key), input)));
          double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
          weights.forEach((key, weight) -> object.put(key, weight / total));
        } else {
          properties.forEach(
              (key, property) -> object.set(key, valueOf(property, section(context, key), input)));
        }
        return object;
      case NUMBER:
        // A probability: leans towards true once any of the claim's words is found, and grows
        // with their share; an unstated claim is even odds.
        String claim = claim(context);
        double words = words(claim).size();
        double hits = hits(claim, input);
        return JSON.numberNode(
            words == 0 ? 0.5 : hits == 0 ? 0.1 : Math.min(0.95, 0.55 + 0.4 * hits / words));
      default:
        return JSON.nullNode();
    }
  }

  /** Whether a schema is a number bounded to [0, 1], the shape of a probability. */
  private static boolean bounded(Schema schema) {
    return schema.type().map(Type::knownEnum).orElse(null) == Type.Known.NUMBER
        && schema.minimum().orElse(-1.0) >= 0.0
        && schema.maximum().orElse(2.0) <= 1.0;
  }

  /** The paragraph of the text that names the key in quotes, or the whole text if none does. */
  private static String section(String text, String key) {
    String quoted = JsonBaseModel.toJsonString(key);
    return Arrays.stream(text.split("\n\\s*\n"))
        .filter(part -> part.contains(quoted)).findFirst().orElse(text);
  }

  /** What the text's list line for a key says, e.g. {@code - "refund": wants money back}. */
  private static String optionLine(String text, String key) {
    String quoted = "- " + JsonBaseModel.toJsonString(key) + ":";
    String plain = "- " + key + ":";
    return text.lines()
        .filter(line -> line.startsWith(quoted) || line.startsWith(plain))
        .map(line -> line.substring(line.startsWith(quoted) ? quoted.length() : plain.length()))
        .collect(Collectors.joining(" "));
  }

  /** What the labelled lines under the text's heading say, e.g. {@code True means: ...}. */
  private static String claim(String text) {
    return text.lines().skip(1).filter(line -> !line.startsWith("- ") && line.contains(":"))
        .map(line -> line.substring(line.indexOf(':') + 1)).collect(Collectors.joining(" "));
  }

  /** How many of the hint's words, cut to five letters, begin a word of the input. */
  private static int hits(String hint, String input) {
    Set<String> inputWords = words(input);
    return (int) words(hint).stream()
        .map(word -> word.substring(0, Math.min(word.length(), 5)))
        .filter(stem -> inputWords.stream().anyMatch(word -> word.startsWith(stem)))
        .count();
  }

  private static Set<String> words(String text) {
    return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
        .filter(word -> word.length() >= 3 && !COMMON_WORDS.contains(word))
        .collect(Collectors.toSet());
  }

  private static String textOf(Content content) {
    // Content.text() gives null when there are no parts.
    String text = content.text();
    return text == null ? "" : text;
  }
}
