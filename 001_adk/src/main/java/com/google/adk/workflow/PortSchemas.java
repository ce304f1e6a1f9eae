/*
 * Infers the schema of a port from its declared Java type, for PortCodec.schema(). infer walks the
 * Jackson type: untyped, Content and Event ports and polymorphic types get no schema, Optional
 * becomes a nullable value, arrays and collections become ARRAY with their element schema, maps
 * and generated messages become an OBJECT without properties, and an enum becomes a STRING listing
 * the names it writes. Any other type is judged by the serializer Jackson writes it with. A bean
 * serializer makes an OBJECT whose properties are the ones written (for an output port) or read
 * (for an input port). Any other serializer reports its JSON shape through Jackson's format
 * visitor, which gives STRING, INTEGER, NUMBER or BOOLEAN for scalars such as String, int,
 * BigDecimal, UUID or a @JsonValue type.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonBooleanFormatVisitor;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatVisitorWrapper;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonIntegerFormatVisitor;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonNumberFormatVisitor;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonStringFormatVisitor;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.google.adk.events.Event;
import com.google.genai.JsonSerializable;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Schemas inferred from declared port types.
 *
 * <p>A {@code String} port gets a {@code STRING} schema, so message text such as {@code 42} reaches
 * it as text rather than as a number. A record {@code Point(int x, int y)} gets an {@code OBJECT}
 * schema with integer properties {@code x} and {@code y}, both required on an input port.
 */
final class PortSchemas {

  private PortSchemas() {}

  /**
   * The schema of values of {@code type}, as written when {@code output} is set and as read
   * otherwise; {@code null} when the type admits any value or its shape cannot be told. Never
   * throws.
   */
  static @Nullable Schema infer(JavaType type, boolean output) {
    try {
      return schemaOf(type, output, new HashSet<>());
    } catch (RuntimeException | LinkageError e) {
      // A schema only guides reading and edge checks, so a type Jackson cannot introspect simply
      // goes without one; the codec reports unusable types itself.
      return null;
    }
  }

  /**
   * The schema of {@code type}; {@code open} holds the bean types being described, so a type that
   * contains itself ends as an OBJECT without properties.
   */
  private static @Nullable Schema schemaOf(JavaType type, boolean output, Set<JavaType> open) {
    Class<?> raw = type.getRawClass();
    // Content and Event travel as themselves, and a polymorphic value carries type ids whose shape
    // depends on the subtype, so none of them has one schema.
    if (raw == Object.class
        || raw == Void.class
        || raw == void.class
        || raw == Content.class
        || raw == Event.class
        || PortCodec.findTypeSerializer(type) != null) {
      return null;
    }
    // An Optional property reads and writes its value, or null when empty.
    if (type.isReferenceType()) {
      Schema value = schemaOf(type.getContentType(), output, open);
      return value == null ? null : value.toBuilder().nullable(true).build();
    }
    // Jackson writes these arrays as one string (base64 or the characters), not as an array.
    if (raw == byte[].class || raw == char[].class) {
      return typed(Type.Known.STRING);
    }
    if (type.isArrayType() || type.isCollectionLikeType()) {
      Schema items = schemaOf(type.getContentType(), output, open);
      Schema.Builder array = Schema.builder().type(Type.Known.ARRAY);
      return (items == null ? array : array.items(items)).build();
    }
    // Map keys are free, and a generated message has its own JSON form, so neither lists
    // properties.
    if (type.isMapLikeType() || JsonSerializable.class.isAssignableFrom(raw)) {
      return typed(Type.Known.OBJECT);
    }
    // Not left to the format visitor, which reports an enum with an int @JsonValue as a string.
    return type.isEnumType() ? enumSchema(raw) : leafSchema(type, output, open);
  }

  /**
   * A STRING schema listing the names the enum's constants are written as, or null when some
   * constant is written as something other than text.
   */
  private static @Nullable Schema enumSchema(Class<?> enumClass) {
    List<String> names = new ArrayList<>();
    // Writing each constant honours @JsonProperty, @JsonValue and the mapper's enum settings,
    // which is what a reader must match.
    for (Object constant : enumClass.getEnumConstants()) {
      JsonNode written = PortCodec.MAPPER.valueToTree(constant);
      if (!written.isTextual()) {
        return null;
      }
      names.add(written.textValue());
    }
    return Schema.builder().type(Type.Known.STRING).enum_(names).build();
  }

  /**
   * The schema of a type that is neither a container nor an enum: an OBJECT for a type written as
   * a bean, and otherwise the scalar shape its serializer reports.
   */
  private static @Nullable Schema leafSchema(JavaType type, boolean output, Set<JavaType> open) {
    ObjectMapper mapper = PortCodec.mapperFor(type);
    try {
      JsonSerializer<?> serializer =
          mapper.getSerializerProviderInstance().findValueSerializer(type);
      if (serializer instanceof BeanSerializerBase bean) {
        // A type already being described contains itself; its inner occurrence stays open
        // instead of recursing forever.
        if (!open.add(type)) {
          return typed(Type.Known.OBJECT);
        }
        try {
          return output ? writtenObject(bean, open) : readObject(type, mapper, open);
        } finally {
          open.remove(type);
        }
      }
      return scalarSchema(type, mapper);
    } catch (JsonMappingException | RuntimeException e) {
      // Only this value goes untyped; the rest of an enclosing bean keeps its schema.
      return null;
    }
  }

  /**
   * The bean as its serializer writes it: every written property, required unless the writer
   * leaves it out when null.
   */
  private static Schema writtenObject(BeanSerializerBase bean, Set<JavaType> open) {
    Map<String, Schema> properties = new LinkedHashMap<>();
    List<String> required = new ArrayList<>();
    bean.properties()
        .forEachRemaining(
            property -> {
              properties.put(property.getName(), orAny(schemaOf(property.getType(), true, open)));
              // Marked required so an edge into an input that requires the key can be judged to
              // fit; a writer that suppresses nulls (or empties) may omit the key.
              if (!(property instanceof BeanPropertyWriter writer) || !writer.willSuppressNulls()) {
                required.add(property.getName());
              }
            });
    return object(properties, required);
  }

  /**
   * The bean as its deserializer reads it: every settable property, required when {@link
   * RequiredProperties} enforces it.
   */
  private static Schema readObject(JavaType type, ObjectMapper mapper, Set<JavaType> open)
      throws JsonMappingException {
    JsonDeserializer<?> deserializer =
        PortCodec.deserializationContext(mapper).findRootValueDeserializer(type);
    // A custom deserializer reads an object of keys this cannot list.
    if (!(deserializer instanceof BeanDeserializerBase bean)) {
      return typed(Type.Known.OBJECT);
    }
    Map<String, Schema> properties = new LinkedHashMap<>();
    List<String> required = new ArrayList<>();
    bean.properties()
        .forEachRemaining(
            property -> {
              Schema value = orAny(schemaOf(property.getType(), false, open));
              properties.put(property.getName(), value);
            });
    // Only creator arguments can be enforced; a setter property is simply left unset.
    bean.creatorProperties()
        .forEachRemaining(
            property -> {
              if (RequiredProperties.enforced(property)) {
                required.add(property.getName());
              }
            });
    return object(properties, required);
  }

  /**
   * The scalar type the serializer reports to Jackson's format visitor, or null for any other
   * shape.
   */
  private static @Nullable Schema scalarSchema(JavaType type, ObjectMapper mapper)
      throws JsonMappingException {
    // Each expect method records its type and declines the detailed visit by returning null,
    // which Jackson's serializers accept.
    Type.Known[] shape = new Type.Known[1];
    mapper.acceptJsonFormatVisitor(
        type,
        new JsonFormatVisitorWrapper.Base() {
          @Override
          public @Nullable JsonStringFormatVisitor expectStringFormat(JavaType visited) {
            shape[0] = Type.Known.STRING;
            return null;
          }

          @Override
          public @Nullable JsonIntegerFormatVisitor expectIntegerFormat(JavaType visited) {
            shape[0] = Type.Known.INTEGER;
            return null;
          }

          @Override
          public @Nullable JsonNumberFormatVisitor expectNumberFormat(JavaType visited) {
            shape[0] = Type.Known.NUMBER;
            return null;
          }

          @Override
          public @Nullable JsonBooleanFormatVisitor expectBooleanFormat(JavaType visited) {
            shape[0] = Type.Known.BOOLEAN;
            return null;
          }
        });
    return shape[0] == null ? null : typed(shape[0]);
  }

  private static Schema object(Map<String, Schema> properties, List<String> required) {
    Schema.Builder object = Schema.builder().type(Type.Known.OBJECT).properties(properties);
    return (required.isEmpty() ? object : object.required(required)).build();
  }

  /** A property whose value has no schema is described by the empty schema, which admits all. */
  private static Schema orAny(@Nullable Schema schema) {
    return schema == null ? Schema.builder().build() : schema;
  }

  private static Schema typed(Type.Known type) {
    return Schema.builder().type(type).build();
  }
}
