/*
 * Package-private helpers that the classifier types call to check their inputs. JSON content is
 * either parsed from text with trailing tokens rejected, or deep-copied from an existing tree by
 * normalized. That copy caps nesting, turns every integral number into a long and every other
 * number into a finite double. Choice criteria and probabilities are checked with Preconditions,
 * so every failure here is an IllegalArgumentException.
 */
package com.google.adk.classifiers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.adk.JsonBaseModel;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Shared checks for classifier content, criteria and probabilities.
 */
final class ClassifierValidation {
  /**
   * The root container is at depth 0, so 200 nested levels are allowed and a container at depth
   * 200 fails.
   */
  static final int MAX_JSON_CONTENT_DEPTH = 200;
  private static final ObjectReader JSON_READER =
      JsonBaseModel.getMapper()
          .reader()
          .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private ClassifierValidation() {}

  /** Verifies and deep-copies structured JSON content. */
  static JsonNode normalizedJson(JsonNode json) {
    return normalized(json, 0);
  }

  /** Parses and verifies JSON text as content. */
  static ClassifierContent parseContent(String json) {
    JsonNode node;
    try {
      // FAIL_ON_TRAILING_TOKENS makes text such as "{} {}" fail instead of reading only the first
      // value.
      node = JSON_READER.readTree(json);
    } catch (JsonProcessingException unused) {
      throw new IllegalArgumentException("ClassifierContent must be valid JSON.");
    }
    if (node instanceof ObjectNode object) {
      return new ClassifierContent.JsonObject(object);
    }
    if (node instanceof ArrayNode array) {
      return new ClassifierContent.JsonArray(array);
    }
    // Scalars such as a bare number or string parse successfully but are refused here.
    throw new IllegalArgumentException("ClassifierContent must be a JSON object or array.");
  }

  /** Rejects criteria that do not define a choice, then preserves their order for callers. */
  static Map<String, @Nullable ClassifierContent> choiceCriteria(
      Map<String, @Nullable ClassifierContent> criteria) {
    Preconditions.checkArgument(
        criteria.size() >= 2, "Choice requires at least 2 criteria labels, got %s.", criteria.size());
    Preconditions.checkArgument(!criteria.containsKey(null), "Choice criteria labels must not be null.");
    // The LinkedHashMap copy keeps the caller's label order and is unaffected by later changes to
    // the caller's map.
    return Collections.unmodifiableMap(new LinkedHashMap<>(criteria));
  }

  static void checkProbability(String name, double value) {
    // Written as a range check so that NaN fails it; infinities fall outside [0, 1] as well.
    Preconditions.checkArgument(value >= 0 && value <= 1, "%s must be a finite number in [0, 1].", name);
  }

  static void checkProbabilities(String name, Map<?, Double> values) {
    values.values().forEach(value -> checkProbability(name, value));
  }

  static void checkConfidence(Optional<Double> value) {
    value.ifPresent(confidence -> checkProbability("confidence", confidence));
  }

  // Deep-copies the tree, rejecting deep nesting, non-finite numbers and integers beyond a long.
  private static JsonNode normalized(JsonNode node, int depth) {
    if (node.isObject()) {
      checkDepth(depth);
      ObjectNode copy = JsonNodeFactory.instance.objectNode();
      for (Map.Entry<String, JsonNode> field : node.properties()) {
        copy.set(field.getKey(), normalized(field.getValue(), depth + 1));
      }
      return copy;
    }
    if (node.isArray()) {
      checkDepth(depth);
      ArrayNode copy = JsonNodeFactory.instance.arrayNode(node.size());
      for (JsonNode element : node) {
        copy.add(normalized(element, depth + 1));
      }
      return copy;
    }
    if (node.isTextual() || node.isBoolean() || node.isNull()) {
      // Leaf nodes of these kinds are immutable in Jackson, so they are shared rather than copied.
      return node;
    }
    // A BigDecimal with scale zero counts as an integer. For example, 5 becomes LongNode 5, while
    // 5.0 has scale 1 and is handled as a double below.
    if (node.isIntegralNumber() || (node.isBigDecimal() && node.decimalValue().scale() == 0)) {
      // An integer beyond the long range, such as a BigInteger above Long.MAX_VALUE, fails rather
      // than being truncated.
      Preconditions.checkArgument(node.canConvertToLong(), "JSON content integers must fit in a long.");
      return LongNode.valueOf(node.longValue());
    }
    if (node.isFloatingPointNumber()) {
      // A float is reparsed from its text, so 0.1f becomes 0.1 instead of the widened
      // 0.10000000149011612.
      double value = node.isFloat() ? Double.parseDouble(node.asText()) : node.doubleValue();
      Preconditions.checkArgument(Double.isFinite(value), "JSON content numbers must be finite.");
      return DoubleNode.valueOf(value);
    }
    // Reached for node types with no JSON text form, such as binary, POJO or missing nodes.
    throw new IllegalArgumentException("JSON content contains a value that is not JSON: "
        + node.getNodeType()
        + ".");
  }

  private static void checkDepth(int depth) {
    Preconditions.checkArgument(
        depth < MAX_JSON_CONTENT_DEPTH,
        "JSON content exceeds maximum nesting depth of %s.",
        MAX_JSON_CONTENT_DEPTH);
  }
}
