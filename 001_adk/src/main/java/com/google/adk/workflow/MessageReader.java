/*
 * Turns a message's content into the value a node body receives. readValue first counts and logs
 * parts that carry no text, then joins the text through textOf and picks one of two paths. If the
 * input schema declares a string type, the text stays text or becomes a matching enum constant.
 * Otherwise readJson parses it strictly and plainValue converts the tree into maps, lists,
 * numbers, booleans, strings or null. The NOT_JSON sentinel passes back from any depth to signal
 * that the raw text should be used instead.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.adk.JsonBaseModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.genai.types.Content;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads message content as the value a node body receives: the message's text, parsed as JSON when
 * it parses as a single JSON value, and returned as text otherwise. When the input schema accepts
 * a string, the text is kept as text, or normalized to an enum constant (see {@link
 * #enumValueOrText}).
 */
final class MessageReader {
  private static final Logger logger = LoggerFactory.getLogger(MessageReader.class);

  /** Sentinel for text that is not a JSON value, distinct from a parsed {@code "null"}. */
  static final Object NOT_JSON = new Object();

  /** JSON reader that fails on trailing content after the value, shared across reads. */
  private static final ObjectReader STRICT_JSON =
      JsonBaseModel.getMapper().reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private MessageReader() {}

  /**
   * Returns the message's {@linkplain #textOf(Content) text}: when {@code inputSchema} accepts a
   * string, the text or its matching enum constant; otherwise the parsed JSON value, or the text
   * if it is not JSON. Non-text parts are dropped with a warning; {@code kind} names the message in
   * that warning.
   */
  static @Nullable Object readValue(Content content, @Nullable Schema inputSchema, String kind) {
    // Counts parts with no text at all, such as inline data or function calls, only so the warning
    // can report them; the value is built from textOf.
    long droppedParts =
        content.parts().orElse(ImmutableList.of()).stream()
            .filter(part -> part.text().isEmpty())
            .count();
    if (droppedParts > 0) {
      logger.warn("Reading a message as {} dropped {} non-text parts.", kind, droppedParts);
    }
    String text = textOf(content);
    // A null schema always takes the JSON path, so the text 42 becomes the Long 42, while a schema
    // declaring STRING keeps it as the text 42.
    return inputSchema != null && acceptsString(inputSchema)
        ? enumValueOrText(inputSchema, text)
        : jsonOrText(text);
  }

  /**
   * Normalizes {@code text} to {@code inputSchema}'s enum constant when the schema does not accept
   * any string and the text is the JSON string form of a listed constant; returns the text
   * otherwise.
   */
  static String enumValueOrText(Schema inputSchema, String text) {
    // Each call starts with a fresh identity map, so cycle tracking never leaks between calls.
    if (allowsAnyString(inputSchema, null, new IdentityHashMap<>())) {
      return text;
    }
    ImmutableSet<String> listed = enumValues(inputSchema);
    // With no listed constants there is nothing to normalize to, and text that already equals a
    // constant needs no parsing.
    if (listed.isEmpty() || listed.contains(text)) {
      return text;
    }
    // Accepts the quoted JSON form: the text "red" with its quotes parses to the String red, which
    // is returned if red is listed; a parsed number or object never matches.
    return readJson(text) instanceof String value && listed.contains(value) ? value : text;
  }

  /**
   * Whether {@code schema} can accept an unconstrained string, walking only {@code anyOf} unions.
   */
  private static boolean allowsAnyString(
      Schema schema,
      Type.@Nullable Known inherited,
      Map<Schema, Set<Type.@Nullable Known>> visited) {
    // The effective type is the declared type, or else the type inherited from the enclosing
    // schema, so an untyped anyOf branch under a STRING parent counts as a string.
    Type.Known declared = SchemaFit.declaredType(schema);
    Type.Known effective = declared != null ? declared : inherited;
    // A schema is revisited only under a different effective type; repeating a pair returns false,
    // which ends recursion through cyclic anyOf references.
    if (!visited.computeIfAbsent(schema, unused -> new HashSet<>()).add(effective)) {
      return false;
    }
    if (schema.enum_().isPresent()) {
      return false; // a closed enum admits only its listed constants
    }
    if (effective != null && effective != Type.Known.STRING) {
      return false; // a non-string declared type, at any depth, rejects plain text
    }
    Optional<List<Schema>> branches = schema.anyOf();
    if (branches.isPresent()) {
      for (Schema branch : branches.get()) {
        if (allowsAnyString(branch, effective, visited)) {
          return true;
        }
      }
      return false;
    }
    // Reached only for a node without anyOf, where an effective STRING or no implied type from
    // SchemaFit means any text fits.
    return effective == Type.Known.STRING
        || SchemaFit.impliedType(schema) == null; // a schema with no implied type accepts any string
  }

  /** The union of every enum constant declared anywhere in {@code schema}'s subtree. */
  private static ImmutableSet<String> enumValues(Schema schema) {
    Set<String> constants = new HashSet<>();
    collectEnumValues(schema, null, new IdentityHashMap<>(), constants);
    return ImmutableSet.copyOf(constants);
  }

  /** Adds the enum constants of {@code schema}'s union, skipping already visited nodes. */
  private static void collectEnumValues(
      Schema schema,
      Type.@Nullable Known inherited,
      Map<Schema, Set<Type.@Nullable Known>> visited,
      Set<String> out) {
    Type.Known declared = SchemaFit.declaredType(schema);
    Type.Known effective = declared != null ? declared : inherited;
    // Uses the same schema and effective-type pairing as allowsAnyString, so shared or cyclic
    // subschemas add their constants once per inherited type.
    if (!visited.computeIfAbsent(schema, unused -> new HashSet<>()).add(effective)) {
      return;
    }
    // Collect the enum of a string-effective leaf, and of a node with no effective type; a typed
    // non-string leaf cannot match a string.
    Optional<List<String>> enumValues = schema.enum_();
    if (enumValues.isPresent()) {
      if (effective == Type.Known.STRING || effective == null) {
        out.addAll(enumValues.get());
      }
      return;
    }
    // Only anyOf branches are walked; properties and items are never searched for constants.
    for (Schema branch : schema.anyOf().orElse(ImmutableList.of())) {
      collectEnumValues(branch, effective, visited, out);
    }
  }

  /** Whether {@code schema} declares {@code STRING} itself or under some {@code anyOf} branch. */
  static boolean acceptsString(Schema schema) {
    // Looks only at declared types through anyOf, ignoring enums, so a STRING enum still counts
    // and sends readValue to enumValueOrText.
    return schema.type().map(Type::knownEnum).orElse(null) == Type.Known.STRING
        || schema.anyOf().orElse(ImmutableList.of()).stream().anyMatch(MessageReader::acceptsString);
  }

  /**
   * The content's text, concatenating its non-thought text parts in order; parts without text are
   * skipped, as are parts flagged as thoughts.
   */
  static String textOf(Content content) {
    StringBuilder text = new StringBuilder();
    for (Part part : content.parts().orElse(ImmutableList.of())) {
      // Thought parts are excluded even when they carry text, so reasoning text never reaches the
      // node input.
      if (!part.thought().orElse(false)) {
        part.text().ifPresent(text::append);
      }
    }
    return text.toString();
  }

  /**
   * Returns the parsed JSON value when {@code text} is well-formed JSON, or {@code text} itself if
   * it is not.
   */
  static @Nullable Object jsonOrText(String text) {
    Object parsed = readJson(text);
    // A JSON null returns null rather than the text, because only the NOT_JSON sentinel means the
    // parse failed.
    return parsed == NOT_JSON ? text : parsed;
  }

  /**
   * Returns the parsed JSON value ({@code null} for JSON {@code null}), or {@link #NOT_JSON} when
   * {@code text} is not strict JSON.
   */
  static @Nullable Object readJson(String text) {
    JsonNode node;
    try {
      // Trailing content fails the read, so the text 1 2 gives NOT_JSON instead of the Long 1.
      node = STRICT_JSON.readTree(text);
    } catch (JsonProcessingException e) {
      return NOT_JSON;
    }
    // Empty or whitespace-only text reads as a missing node rather than throwing, so it is mapped
    // here.
    if (node.isMissingNode()) {
      return NOT_JSON; // Empty text, nothing to read but not JSON null.
    }
    return plainValue(node);
  }

  /** Whether {@code text} is strict JSON for an object. */
  static boolean isJsonObject(String text) {
    try {
      // Uses the same strict reader, so an object followed by more content is not an object; empty
      // text yields a missing node and false.
      return STRICT_JSON.readTree(text).isObject();
    } catch (JsonProcessingException e) {
      return false;
    }
  }

  /**
   * Rebuilds the tree as plain Java values, keeping object field order with a LinkedHashMap; any
   * NOT_JSON from a child cancels the whole value.
   */
  private static @Nullable Object plainValue(JsonNode node) {
    if (node.isObject()) {
      Map<String, @Nullable Object> values = new LinkedHashMap<>();
      for (Map.Entry<String, JsonNode> field : node.properties()) {
        Object value = plainValue(field.getValue());
        if (value == NOT_JSON) {
          return NOT_JSON;
        }
        values.put(field.getKey(), value);
      }
      return values;
    }
    if (node.isArray()) {
      List<@Nullable Object> values = new ArrayList<>(node.size());
      for (JsonNode element : node) {
        Object value = plainValue(element);
        if (value == NOT_JSON) {
          return NOT_JSON; // A non-finite number nested inside makes the whole value non-JSON.
        }
        values.add(value);
      }
      return values;
    }
    if (node.isIntegralNumber()) {
      // 9223372036854775807 fits and becomes a Long, while 9223372036854775808 becomes a
      // BigInteger.
      return node.canConvertToLong() ? node.longValue() : node.bigIntegerValue();
    }
    if (node.isNumber()) {
      // An out-of-range exponent (e.g. `1e999`) overflows `double` to Infinity; treat it as
      // non-JSON so the text is used instead.
      double value = node.doubleValue();
      return Double.isFinite(value) ? value : NOT_JSON;
    }
    if (node.isBoolean()) {
      return node.booleanValue();
    }
    // Every other node kind reaching here is returned through asText, which for a parsed tree
    // means a JSON string.
    return node.isNull() ? null : node.asText();
  }
}
