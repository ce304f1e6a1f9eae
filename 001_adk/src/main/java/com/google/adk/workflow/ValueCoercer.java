/*
 * Checks a value in JSON form against a schema and brings it to the schema's types, for
 * SchemaValues.check. coerceValue walks the value and the schema together. An Event passes through
 * unchecked, and a message (Content) is first read into plain data by MessageReader, guided by the
 * schema it must meet. A union takes its first branch that accepts the value. Otherwise null is
 * admitted only where the schema admits it, scalars are read through PortScalars (so the text "5"
 * meets an INTEGER as 5), arrays coerce their items, and objects check their required keys and
 * coerce their declared properties while keeping the rest. A mismatch throws an
 * IllegalArgumentException whose message starts "validation error: " followed by the caller's
 * label.
 */
package com.google.adk.workflow;

import com.google.adk.events.Event;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Coerces values in JSON form to a schema.
 *
 * <p>Against {@code {type: OBJECT, properties: {n: {type: INTEGER}}, required: [n]}}, the value
 * {@code {"n": "5", "note": "x"}} becomes {@code {"n": 5, "note": "x"}}, while {@code {"note":
 * "x"}} is refused because {@code n} is missing.
 */
final class ValueCoercer {

  private ValueCoercer() {}

  /**
   * The value as the schema types it: numbers and booleans read from their JSON text, integers as
   * {@code Long} (or {@code BigInteger} when too large), and maps and lists rebuilt with coerced
   * contents. {@code what} names the value in error messages.
   *
   * @throws IllegalArgumentException if the value does not meet the schema
   */
  static @Nullable Object coerceValue(@Nullable Object jsonForm, Schema schema, String what) {
    Preconditions.checkNotNull(schema, "schema");
    Preconditions.checkNotNull(what, "what");
    return coerce(jsonForm, schema, what, "");
  }

  /** Coerces the value found at {@code path} inside the value labelled {@code what}. */
  private static @Nullable Object coerce(
      @Nullable Object value, Schema schema, String what, String path) {
    // An event is the node's own output record, not data to reshape; the caller stores it as is.
    if (value instanceof Event) {
      return value;
    }
    // The message is read with the schema so that text meets a STRING schema as text, and is
    // parsed as JSON otherwise; the result, possibly null for the text "null", is then checked.
    if (value instanceof Content content) {
      return coerce(MessageReader.readValue(content, schema, what), schema, what, path);
    }
    if (schema.anyOf().isPresent()) {
      return coerceUnion(value, schema, what, path);
    }
    Type.@Nullable Known type = SchemaFit.declaredType(schema);
    if (value == null) {
      // An untyped schema without an enum admits anything, null included.
      if (schema.nullable().orElse(false)
          || type == Type.Known.NULL
          || (type == null && schema.enum_().isEmpty())) {
        return null;
      }
      throw mismatch(
          what, path, "expected " + (type == null ? "a listed value" : type) + ", but got null");
    }
    Object coerced =
        type == null
            ? coerceUntyped(value, schema, what, path)
            : coerceTyped(value, type, schema, what, path);
    if (schema.enum_().isPresent() && !isListed(coerced, schema.enum_().get())) {
      throw mismatch(what, path, "is not one of " + schema.enum_().get());
    }
    return coerced;
  }

  /**
   * A value against {@code anyOf}: the schema's own constraints first, then the first branch that
   * accepts the result.
   */
  private static @Nullable Object coerceUnion(
      @Nullable Object value, Schema schema, String what, String path) {
    if (value == null && schema.nullable().orElse(false)) {
      return null;
    }
    // The constraints stated beside anyOf hold for every branch; with none, this returns the value
    // unchanged.
    @Nullable Object own = coerce(value, schema.toBuilder().clearAnyOf().build(), what, path);
    Type.@Nullable Known ownType = SchemaFit.declaredType(schema);
    List<Schema> branches = schema.anyOf().orElse(ImmutableList.of());
    @Nullable IllegalArgumentException last = null;
    for (Schema branch : branches) {
      // A branch without a type of its own takes the union's, as SchemaFit reads it.
      Schema member =
          ownType == null || SchemaFit.declaredType(branch) != null
              ? branch
              : branch.toBuilder().type(ownType).build();
      try {
        return coerce(own, member, what, path);
      } catch (IllegalArgumentException e) {
        last = e;
      }
    }
    IllegalArgumentException failure =
        mismatch(what, path, "matches none of its " + branches.size() + " alternatives");
    // The last branch's reason is kept as the cause, so a single-branch mismatch stays readable.
    if (last != null) {
      failure.initCause(last);
    }
    throw failure;
  }

  /**
   * A value against a schema without a type: objects and arrays are still checked against the
   * keys or items the schema declares, and anything else passes.
   */
  private static Object coerceUntyped(Object value, Schema schema, String what, String path) {
    if (value instanceof Map<?, ?> map && SchemaFit.declaresKeys(schema)) {
      return coerceObject(map, schema, what, path);
    }
    if (value instanceof Collection<?> items && schema.items().isPresent()) {
      return coerceArray(items, schema, what, path);
    }
    return value;
  }

  private static Object coerceTyped(
      Object value, Type.Known type, Schema schema, String what, String path) {
    Object coerced =
        switch (type) {
          case STRING -> value instanceof String ? value : null;
          // A BigInteger is already a whole JSON number that a long cannot hold.
          case INTEGER -> value instanceof BigInteger ? value : PortScalars.integerLiteral(value);
          case NUMBER -> number(value);
          case BOOLEAN -> PortScalars.booleanLiteral(value);
          case ARRAY ->
              value instanceof Collection<?> items ? coerceArray(items, schema, what, path) : null;
          case OBJECT -> object(value, schema, what, path);
          // Null was admitted earlier, so any value reaching a NULL schema is a mismatch.
          case NULL -> null;
          default -> value;
        };
    if (coerced == null) {
      throw mismatch(what, path, "expected " + type + ", but got " + kind(value));
    }
    return coerced;
  }

  /**
   * A number in the form it is stored: whole Java integers stay whole, and anything else is read
   * by PortScalars.
   */
  private static @Nullable Object number(Object value) {
    // numberLiteral widens an Integer to a Double, which would store 5 as 5.0.
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    return value instanceof BigInteger ? value : PortScalars.numberLiteral(value);
  }

  /**
   * A map as an object of the schema, or text holding a JSON object read as one; null for any
   * other value.
   */
  private static @Nullable Object object(Object value, Schema schema, String what, String path) {
    // Model replies often carry an object as its JSON text, which is accepted like the numeric
    // text of a number.
    if (value instanceof String text && MessageReader.isJsonObject(text)) {
      value = MessageReader.readJson(text);
    }
    return value instanceof Map<?, ?> map ? coerceObject(map, schema, what, path) : null;
  }

  private static List<@Nullable Object> coerceArray(
      Collection<?> items, Schema schema, String what, String path) {
    Schema itemSchema = schema.items().orElse(null);
    List<@Nullable Object> coerced = new ArrayList<>(items.size());
    for (Object item : items) {
      String itemPath = path + "[" + coerced.size() + "]";
      coerced.add(itemSchema == null ? item : coerce(item, itemSchema, what, itemPath));
    }
    return coerced;
  }

  /**
   * The object with every required key present and every declared property coerced; keys the
   * schema does not declare are kept as they are.
   */
  private static Map<String, @Nullable Object> coerceObject(
      Map<?, ?> map, Schema schema, String what, String path) {
    for (String key : schema.required().orElse(ImmutableList.of())) {
      if (!map.containsKey(key)) {
        throw mismatch(what, path, "is missing the required property '" + key + "'");
      }
    }
    Map<String, Schema> declared = schema.properties().orElse(Map.of());
    Map<String, @Nullable Object> coerced = new LinkedHashMap<>();
    map.forEach(
        (key, item) -> {
          String name = String.valueOf(key);
          Schema property = declared.get(name);
          String itemPath = path.isEmpty() ? name : path + "." + name;
          coerced.put(name, property == null ? item : coerce(item, property, what, itemPath));
        });
    return coerced;
  }

  /**
   * Whether the value is listed: enum constants are strings, so the value's text is compared, and
   * a number also matches a constant with the same numeric value, such as 2.0 against "2".
   */
  private static boolean isListed(Object value, List<String> constants) {
    if (constants.contains(String.valueOf(value))) {
      return true;
    }
    if (!(value instanceof Number n)) {
      return false;
    }
    return constants.stream()
        .map(PortScalars::numberLiteral)
        .anyMatch(constant -> constant != null && constant.doubleValue() == n.doubleValue());
  }

  /** The JSON kind of a value, for messages that should not echo the value itself. */
  private static String kind(Object value) {
    if (value instanceof String) {
      return "a string";
    }
    if (value instanceof Boolean) {
      return "a boolean";
    }
    if (value instanceof Number) {
      return "a number";
    }
    if (value instanceof Map) {
      return "an object";
    }
    return value instanceof Collection ? "an array" : value.getClass().getSimpleName();
  }

  private static IllegalArgumentException mismatch(String what, String path, String problem) {
    // The path locates the offending part inside the value, e.g. items[2].name.
    String where = path.isEmpty() ? "" : " at '" + path + "'";
    return new IllegalArgumentException(
        "validation error: " + what + where + " " + problem + ".");
  }
}
