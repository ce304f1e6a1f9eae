/*
 * Checks a value against a schema and converts it to the form a session stores. `check` first
 * brings the value into JSON form: plain maps, lists and leaves. `toJson` recurses through maps
 * and collections and hands anything else to the shared object port. The JSON form goes to
 * `ValueCoercer` with the schema, and a non-Event result is encoded again through the same port.
 * `what` is only a label for error messages.
 */
package com.google.adk.workflow;

import com.google.adk.events.Event;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Checks values against declared schemas and converts them to the form a session stores. Events
 * are passed through unconverted.
 */
final class SchemaValues {
  /**
   * One shared port encodes both the top-level results and the map or collection elements that are
   * not JSON leaves.
   */
  private static final PortCodec<Object> OBJECT_PORT =
      PortCodec.output(PortCodec.javaType(Object.class), "a value of type Object");

  /** Checks a value against a declared schema and returns the value a consumer should see. */
  static @Nullable Object check(@Nullable Object value, Schema schema, String what) {
    Object checked = ValueCoercer.coerceValue(jsonForm(value, what), schema, what);
    // The top-level result goes through `encode`, not `encodeNullable`, unlike elements reached
    // inside `toJson`.
    return checked instanceof Event ? checked : sessionForm(checked, what, false);
  }

  /**
   * The value as {@link ValueCoercer} reads it: events and values already in JSON form stay as
   * they are, and any other value is converted.
   */
  private static @Nullable Object jsonForm(@Nullable Object value, String what) {
    // A value already in JSON form reaches the coercer as the same instance rather than a rebuilt
    // copy.
    return value instanceof Event || isJsonForm(value) ? value : toJson(value, what, false);
  }

  /** Whether the value consists only of JSON leaves, string-keyed maps and collections. */
  static boolean isJsonForm(@Nullable Object value) {
    // One non-string key or one non-JSON element anywhere makes the whole value non-JSON: a map
    // with Integer keys is sent to `toJson`.
    return isJsonLeaf(value)
        || (value instanceof Map<?, ?> map
            && map.entrySet().stream()
                .allMatch(entry -> entry.getKey() instanceof String && isJsonForm(entry.getValue())))
        || (value instanceof Collection<?> items && items.stream().allMatch(SchemaValues::isJsonForm));
  }

  /** A leaf value Jackson reads as a value of its own. */
  private static boolean isJsonLeaf(@Nullable Object value) {
    // Content counts as a leaf and is passed on unconverted; other Number types such as BigDecimal
    // are not leaves and go through the port.
    return value == null
        || value instanceof String
        || value instanceof Boolean
        || value instanceof Content
        || value instanceof Integer
        || value instanceof Long
        || value instanceof Short
        || value instanceof Byte
        || value instanceof BigInteger
        || value instanceof Double
        || value instanceof Float;
  }

  /**
   * Converts a value to JSON form: maps with string keys become maps, collections become lists,
   * and anything else is encoded through the object port.
   */
  private static @Nullable Object toJson(@Nullable Object value, String what, boolean isPart) {
    if (isJsonLeaf(value)) {
      return value;
    }
    // A map with any non-string key is not a Collection, so it falls through and is encoded whole
    // by the port; the LinkedHashMap keeps the source's iteration order.
    if (value instanceof Map<?, ?> map && map.keySet().stream().allMatch(key -> key instanceof String)) {
      Map<String, @Nullable Object> json = new LinkedHashMap<>();
      map.forEach((key, item) -> json.put((String) key, partToJson(item, what)));
      return json;
    }
    if (value instanceof Collection<?> items) {
      List<@Nullable Object> json = new ArrayList<>(items.size());
      items.forEach(item -> json.add(partToJson(item, what)));
      return json;
    }
    return sessionForm(value, what, isPart);
  }

  /** Converts an element of a map or collection, unwrapping optionals. */
  private static @Nullable Object partToJson(@Nullable Object part, String what) {
    // Nested optionals are unwrapped fully, so Optional.of(Optional.of(1)) becomes 1 and an empty
    // optional becomes null.
    return part instanceof Optional<?> optional ? partToJson(optional.orElse(null), what) : toJson(part, what, true);
  }

  /** The value as the object port encodes it; encoding failures are reported as validation errors. */
  private static @Nullable Object sessionForm(@Nullable Object value, String what, boolean nullable) {
    try {
      // Elements inside maps and collections arrive with `nullable` true and use `encodeNullable`.
      return nullable ? OBJECT_PORT.encodeNullable(value, what) : OBJECT_PORT.encode(value, what);
    } catch (IllegalArgumentException e) {
      // The cause is kept and only the message gains the prefix, so callers see one exception type
      // with the port's detail.
      throw new IllegalArgumentException("validation error: " + e.getMessage(), e);
    }
  }

  private SchemaValues() {}
}
