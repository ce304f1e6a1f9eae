/*
 * Converts values on a node's declared ports between Java objects and the plain maps, lists,
 * numbers, booleans and strings that edges carry, and vets each port type once when a codec is
 * built. The input and output factories walk the declared type through requireUsable, which asks
 * the Jackson mappers for deserializers, serializers and key handlers and throws a configuration
 * error naming the port when one is missing or does not round-trip. A built codec then decodes
 * edge values with decode, passing through values that already have the type, and encodes with
 * encode, which converts if needed, writes a JSON tree and flattens it with jsonNative. All codecs
 * share the static mappers and readers, whose module adds strict boolean, enum, whole-number and
 * generated-message handling.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.cfg.MutableCoercionConfig;
import com.fasterxml.jackson.databind.deser.AbstractDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.impl.UnsupportedTypeDeserializer;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.deser.std.EnumDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdKeyDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.BigIntegerNode;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;
import com.fasterxml.jackson.databind.ser.impl.UnsupportedTypeSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.StdKeySerializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.adk.events.Event;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;
import com.google.genai.JsonSerializable;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The conversion between a node's port value and its wire form, for one declared port.
 *
 * <p>Edges carry plain data (maps, lists, numbers, booleans, strings), so a Java value on a port is
 * written to that form and read back into the declared type. Use {@link #input} for a port a node
 * reads and {@link #output} for a port it writes, so a declaration Jackson cannot read or write is
 * rejected at build time, where the port is named. An {@code Optional} port, a polymorphic type and
 * an abstract type without a Jackson creator are rejected the same way.
 *
 * @param <T> the declared port type
 */
final class PortCodec<T> {

  /** The Jackson mapper that reads and writes port values. */
  static final ObjectMapper MAPPER = buildMapper();

  /** Reads generated messages through a copy of their own mapper. */
  private static final ObjectReader GENAI_READER = genaiReader();

  /**
   * The same reader failing on unknown properties; GenaiDeserializer picks it when the calling
   * context has that feature on, which is the case under STRICT_MAPPER.
   */
  private static final ObjectReader STRICT_GENAI_READER =
      GENAI_READER.with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /** MAPPER failing on unknown properties; see {@link #rejectsUnknownKeys()}. */
  private static final ObjectMapper STRICT_MAPPER =
      MAPPER.copy().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /**
   * The type values are converted to: the declared type, or its wrapper class when the declared
   * type is primitive.
   */
  private final JavaType type;
  /**
   * Computed at most once, on the first call to schema(); an Event output port always yields null
   * without inferring anything.
   */
  private final Supplier<@Nullable Schema> schema;

  /** Whether the declared type is primitive, and so does not accept null. */
  private final boolean primitive;

  /** The mapper to convert with: the strict one for a type that rejects unknown keys. */
  private final ObjectMapper mapper;

  /**
   * Runs after the static checks in input or output; output selects output-side schema inference
   * and the Event exception. For a declared int, type becomes Integer and primitive is true.
   */
  private PortCodec(JavaType declared, boolean output) {
    // Read from the declared type before it is replaced by its wrapper, since the wrapper type is
    // never primitive.
    this.primitive = declared.isPrimitive();
    // A primitive is handled through its wrapper type; `primitive` keeps that null is refused.
    this.type =
        primitive
            ? MAPPER.constructType(
                MethodType.methodType(declared.getRawClass()).wrap().returnType())
            : declared;
    // An Event output port has no schema; any other schema is inferred lazily, once.
    this.schema =
        output && type.getRawClass() == Event.class
            ? () -> null
            : Suppliers.memoize(() -> PortSchemas.infer(type, output));
    // Must run after type is set, because rejectsUnknownKeys inspects it; a List<Event> port, for
    // example, unwraps to Event and gets STRICT_MAPPER.
    this.mapper = rejectsUnknownKeys() ? STRICT_MAPPER : MAPPER;
  }

  /** The Jackson type of a class. */
  static JavaType javaType(Class<?> type) {
    // Unlike the TypeReference overload, no type variable or wildcard check runs here.
    return MAPPER.constructType(type);
  }

  /**
   * The Jackson type of a reference token, after checking that it holds no type variable or
   * wildcard.
   */
  static JavaType javaType(TypeReference<?> type) {
    // Checked before Jackson sees the type, so a token built inside a generic method, such as a
    // TypeReference of List<T>, fails with a message naming T.
    requireFullyKnown(type.getType(), type.getType());
    return MAPPER.getTypeFactory().constructType(type);
  }

  /** Rejects a type variable or a wildcard anywhere in a token type. */
  private static void requireFullyKnown(Type part, Type whole) {
    // The whole type is carried through the recursion only so each message can name the full
    // declared port type.
    if (part instanceof TypeVariable) {
      throw new WorkflowConfigurationException(
          "The port type "
              + whole.getTypeName()
              + " holds "
              + part.getTypeName()
              + ", which a TypeReference cannot capture. Create the TypeReference where "
              + part.getTypeName()
              + " is known, or use Object.class.");
    }
    if (part instanceof WildcardType) {
      throw new WorkflowConfigurationException(
          "The port type "
              + whole.getTypeName()
              + " holds the wildcard "
              + part.getTypeName()
              + ". Declare the port without it, for example with its bound.");
    }
    // Recurses into every argument, so Map<String, List<T>> reaches T two levels down; a plain
    // Class ends the walk with no error.
    if (part instanceof ParameterizedType parameterized) {
      for (Type argument : parameterized.getActualTypeArguments()) {
        requireFullyKnown(argument, whole);
      }
    } else if (part instanceof GenericArrayType array) {
      // A generic array such as List<String>[] is checked through its component type, which may
      // itself be parameterized.
      requireFullyKnown(array.getGenericComponentType(), whole);
    }
  }

  /** A codec for {@code type}, the declared type of a node's input port. */
  static <T> PortCodec<T> input(JavaType type, String what) {
    // Pass-through types skip every check; any other input type must be readable as well as
    // writable.
    if (!passesAsIs(type)) requireUsable(type, what, /* read= */ true);
    // false marks an input, which affects only schema inference and the Event schema exception.
    return new PortCodec<>(type, false);
  }

  /** A codec for {@code type}, the declared type of a node's output port. */
  static <T> PortCodec<T> output(JavaType type, String what) {
    // An output only needs writing, so read is false and no deserializer or key deserializer is
    // looked up.
    if (!passesAsIs(type)) requireUsable(type, what, /* read= */ false);
    return new PortCodec<>(type, true);
  }

  /** Untyped, {@code Void}, {@code Content} and {@code Event} ports need no check. */
  private static boolean passesAsIs(JavaType type) {
    Class<?> raw = type.getRawClass();
    // Only exact raw classes match; a subclass of Content or Event goes through the full checks
    // like any other type.
    return raw == Object.class || raw == Void.class || raw == Content.class || raw == Event.class;
  }

  /**
   * Used by requireUsable for any reference type, so an Optional nested as an element is refused
   * with the element's description.
   */
  private static WorkflowConfigurationException optionalPort(JavaType type, String what) {
    return new WorkflowConfigurationException(
        capitalized(what)
            + " has type "
            + type.toCanonical()
            + ". Declare it without Optional: a missing input arrives as null, and a null output"
            + " sends none.");
  }

  /**
   * Checks that Jackson can write the type and, for {@code read}, read it, walking into the keys
   * and elements of containers.
   */
  private static void requireUsable(JavaType type, String what, boolean read) {
    // Object reached as an element, as in List<Object>, needs no further check, like an Object
    // port at the top level.
    if (type.getRawClass() == Object.class) {
      return;
    }
    // Checked before containers, so List<Optional<String>> fails at its element rather than later.
    if (type.isReferenceType()) {
      throw optionalPort(type, what);
    }
    if (type.isContainerType()) {
      // Only map-like types have a key type; collections and arrays go straight to their element
      // check.
      if (type.getKeyType() != null) {
        if (read) {
          requireKeyReadable(type.getKeyType(), "a key of " + what);
        }
        // Runs for outputs too: it tests whether the written key form can be read back, not
        // whether this port reads.
        requireKeyReadsBack(type.getKeyType(), "a key of " + what);
      }
      // The description grows by one "an element of" per level, so a nested failure names the
      // element path.
      requireUsable(type.getContentType(), "an element of " + what, read);
    } else {
      // Only leaf types must be concrete; an abstract container such as List is accepted here and
      // judged by its elements.
      requireConcrete(type, what);
    }
    // Readability is also checked on the container as a whole, so the container type itself needs
    // a usable deserializer.
    if (read) {
      requireReadable(type, what);
    }
    // A container is not checked for writing as a whole; its leaf elements were already checked
    // through the recursion.
    if (!type.isContainerType()) {
      requireWritable(type, what);
    }
  }

  /** Checks that the mapper for the type finds a deserializer that can create it. */
  private static void requireReadable(JavaType type, String what) {
    // Stays null when the lookup throws, so that case falls into the unreadable branch with the
    // exception's reason attached.
    JsonDeserializer<?> deserializer = null;
    String reason = "";
    try {
      // mapperFor sends a generated message type to the vendor's mapper and everything else to
      // MAPPER.
      deserializer = deserializationContext(mapperFor(type)).findRootValueDeserializer(type);
    } catch (JsonMappingException | RuntimeException e) {
      reason = reason(e);
    }
    // A deserializer counts only if it can build a value: AbstractDeserializer and
    // UnsupportedTypeDeserializer never count, one exposing an instantiator must report
    // canInstantiate, and one without an instantiator is accepted.
    boolean readable =
        deserializer != null
            && !(deserializer instanceof AbstractDeserializer)
            && !(deserializer instanceof UnsupportedTypeDeserializer)
            && (!(deserializer instanceof ValueInstantiator.Gettable gettable)
                || gettable.getValueInstantiator() == null
                || gettable.getValueInstantiator().canInstantiate());
    if (!readable) {
      throw new WorkflowConfigurationException(
          capitalized(what)
              + " has type "
              + type.toCanonical()
              + ", which Jackson cannot create from JSON"
              + reason
              + ". Use a record, a class with a constructor Jackson can call, or Object.class.");
    }
    // A bean written as a JSON object must also be creatable from one.
    if (deserializer instanceof BeanDeserializerBase bean
        && bean.getValueInstantiator() != null
        && writesObject(type)
        && !createsFromObject(bean.getValueInstantiator())) {
      // Reached for a bean whose only creators take a scalar, such as a single-String constructor,
      // while its serializer writes an object of properties, so what it writes would not read
      // back.
      throw new WorkflowConfigurationException(
          capitalized(what)
              + " has type "
              + type.toCanonical()
              + ", which Jackson can create only from a string or number, not from the JSON object"
              + " it writes. Use a record, a class with a no-argument constructor, or a @JsonCreator"
              + " constructor with @JsonProperty parameters.");
    }
  }

  /** Checks that the mapper for the type finds a serializer that can write it. */
  private static void requireWritable(JavaType type, String what) {
    // Stays null when the lookup throws, so that case is refused with the exception's reason.
    JsonSerializer<?> serializer = null;
    String reason = "";
    try {
      serializer =
          mapperFor(type).getSerializerProviderInstance().findValueSerializer(type);
    } catch (JsonMappingException | RuntimeException e) {
      reason = reason(e);
    }
    // UnknownSerializer and UnsupportedTypeSerializer write no usable JSON for the type, so
    // finding either counts as not writable.
    if (serializer == null
        || serializer instanceof UnsupportedTypeSerializer
        || serializer instanceof UnknownSerializer) {
      throw new WorkflowConfigurationException(
          capitalized(what)
              + " has type "
              + type.toCanonical()
              + ", which Jackson cannot write as JSON"
              + reason
              + ". Use a record, a class with getters, or Object.class.");
    }
  }

  /**
   * Rejects a polymorphic type, and an interface or abstract class that Jackson has no creator
   * for.
   */
  private static void requireConcrete(JavaType type, String what) {
    String problem;
    // A type serializer means Jackson adds type ids to the value; this is tested first, so even a
    // concrete class in a polymorphic hierarchy is refused.
    if (findTypeSerializer(type) != null) {
      problem = "is polymorphic (@JsonTypeInfo)";
    } else if (type.isAbstract() && !type.isEnumType() && !type.isPrimitive()) {
      // An abstract type still passes when its deserializer is a bean deserializer whose
      // instantiator can instantiate.
      if (hasBeanCreator(type)) {
        return;
      }
      problem = "is an interface or abstract class without a Jackson creator";
    } else {
      return;
    }
    String fix;
    // The advice depends on the raw class: Number and CharSequence are abstract, so a Number port
    // gets the numeric advice.
    if (Number.class.isAssignableFrom(type.getRawClass())) {
      fix = "Declare the port as Long, Double or BigDecimal, or use Object.class.";
    } else if (CharSequence.class.isAssignableFrom(type.getRawClass())) {
      fix = "Declare the port as String.";
    } else {
      fix =
          "Declare the port as a concrete record, wrap the hierarchy in one, or use Object.class.";
    }
    throw new WorkflowConfigurationException(
        capitalized(what) + " has type " + type.toCanonical() + ", which " + problem + ". " + fix);
  }

  /** Checks that Jackson can read the type as a map key. */
  private static void requireKeyReadable(JavaType type, String what) {
    KeyDeserializer deserializer = null;
    String reason = "";
    try {
      // Uses MAPPER for every key type and no property context; only the existence of a key
      // deserializer is tested.
      deserializer = deserializationContext(MAPPER).findKeyDeserializer(type, null);
    } catch (JsonMappingException | RuntimeException e) {
      reason = reason(e);
    }
    // Both a null result and a thrown lookup end here; reason is empty in the first case.
    if (deserializer == null) {
      throw new WorkflowConfigurationException(
          capitalized(what)
              + " has type "
              + type.toCanonical()
              + ", which Jackson cannot read as a map key"
              + reason
              + ". Use a String, a number, an enum, or Object.class.");
    }
  }

  /** Rejects a key type that Jackson writes with toString() but cannot read back from it. */
  private static void requireKeyReadsBack(JavaType type, String what) {
    // A key passes either when its writer is not one of the toString() serializers or when a key
    // deserializer exists that reads that text back.
    if (writesToStringKey(type) && !readsToStringKeyBack(type)) {
      throw new WorkflowConfigurationException(
          capitalized(what)
              + " has type "
              + type.toCanonical()
              + ", which Jackson writes as a map key with toString(), a form it does not read back."
              + " Use a String, a number, an enum or a type with a @JsonValue accessor, or give the"
              + " type a key serializer and a key deserializer.");
    }
  }

  /**
   * Counts the Default and Dynamic key serializers as the toString() form; a failed lookup counts
   * as well, leaving the decision to readsToStringKeyBack.
   */
  private static boolean writesToStringKey(JavaType type) {
    try {
      JsonSerializer<?> serializer =
          MAPPER.getSerializerProviderInstance().findKeySerializer(type, null);
      return serializer instanceof StdKeySerializers.Default
          || serializer instanceof StdKeySerializers.Dynamic;
    } catch (JsonMappingException | RuntimeException e) {
      return true;
    }
  }

  private static boolean readsToStringKeyBack(JavaType type) {
    Class<?> raw = type.getRawClass();
    // A type with a standard key deserializer from StdKeyDeserializer.forType reads back, and
    // BigDecimal and BigInteger are accepted by name.
    if (StdKeyDeserializer.forType(raw) != null
        || raw == BigDecimal.class
        || raw == BigInteger.class) {
      return true;
    }
    try {
      KeyDeserializer deserializer =
          deserializationContext(MAPPER).findKeyDeserializer(type, null);
      // Only a key deserializer other than the standard ones reads the toString() form back.
      return deserializer != null && !(deserializer instanceof StdKeyDeserializer);
    } catch (JsonMappingException | RuntimeException e) {
      // A failed lookup means the key does not read back, so requireKeyReadsBack refuses it.
      return false;
    }
  }

  /** The type serializer Jackson uses for the type, or null when it has none or fails. */
  static @Nullable TypeSerializer findTypeSerializer(JavaType type) {
    try {
      // Null for an ordinary type; non-null when Jackson would add a type id, which
      // requireConcrete treats as polymorphic.
      return MAPPER.getSerializerProviderInstance().findTypeSerializer(type);
    } catch (JsonMappingException | RuntimeException e) {
      return null;
    }
  }

  /**
   * A BeanSerializerBase writes the value as a JSON object of properties; any other serializer, or
   * a failure, counts as not an object.
   */
  private static boolean writesObject(JavaType type) {
    try {
      return mapperFor(type).getSerializerProviderInstance().findValueSerializer(type)
          instanceof BeanSerializerBase;
    } catch (JsonMappingException | RuntimeException e) {
      return false;
    }
  }

  private static boolean createsFromObject(ValueInstantiator instantiator) {
    // A no-argument constructor, a properties-based creator or a delegating creator can each build
    // the value from a JSON object.
    return instantiator.canCreateUsingDefault()
        || instantiator.canCreateFromObjectWith()
        || instantiator.canCreateUsingDelegate();
  }

  private static boolean hasBeanCreator(JavaType type) {
    try {
      // The same lookup as requireReadable, reduced to yes or no; any exception means no creator.
      return deserializationContext(mapperFor(type)).findRootValueDeserializer(type)
              instanceof BeanDeserializerBase bean
          && bean.getValueInstantiator() != null
          && bean.getValueInstantiator().canInstantiate();
    } catch (JsonMappingException | RuntimeException e) {
      return false;
    }
  }

  /** The vendor's mapper for a generated message, and MAPPER otherwise. */
  static ObjectMapper mapperFor(JavaType type) {
    // Only JsonSerializable subtypes use the vendor's mapper; every other type, containers
    // included, uses MAPPER.
    return JsonSerializable.class.isAssignableFrom(type.getRawClass())
        ? JsonSerializable.objectMapper()
        : MAPPER;
  }

  static DefaultDeserializationContext deserializationContext(ObjectMapper mapper) {
    // Deserializer lookups need a context; a dummy one bound to the mapper's current config lets
    // them run outside any parse.
    return ((DefaultDeserializationContext) mapper.getDeserializationContext())
        .createDummyInstance(mapper.getDeserializationConfig());
  }

  private static String reason(Exception e) {
    // getOriginalMessage leaves out the location text Jackson appends to the full message.
    String message = e instanceof JsonMappingException mapping ? mapping.getOriginalMessage() : e.getMessage();
    // Only the first line, so the reason stays inside one message line.
    return message == null ? "" : " (" + message.lines().findFirst().orElse("") + ")";
  }

  private static String capitalized(String what) {
    // The description must be non-empty, since charAt(0) throws on an empty string.
    return Character.toUpperCase(what.charAt(0)) + what.substring(1);
  }

  @Nullable Schema schema() {
    // The first call runs schema inference through the memoized supplier; decode also calls this
    // when reading Content.
    return schema.get();
  }

  /** True when the port is typed {@link Content}. */
  boolean takesContent() {
    return type.getRawClass() == Content.class;
  }

  /**
   * Whether the type, or the innermost element type of its containers, is an {@code Event} or a
   * generated message, which are read with unknown keys failing.
   */
  boolean rejectsUnknownKeys() {
    // Unwraps every container level, so Map<String, List<Event>> reaches Event; map key types are
    // never examined.
    JavaType value = type;
    while (value.isContainerType()) {
      value = value.getContentType();
    }
    return Event.class.isAssignableFrom(value.getRawClass())
        || JsonSerializable.class.isAssignableFrom(value.getRawClass());
  }

  /**
   * The edge value as {@code type}: passed through when it already has the type, and converted
   * otherwise.
   */
  @SuppressWarnings("unchecked")
  @Nullable T decode(@Nullable Object value, String what) {
    Class<?> raw = type.getRawClass();
    // A Void port ignores whatever arrives and always decodes to null.
    if (raw == Void.class) {
      return null;
    }
    if (value == null) {
      // A primitive port refuses null; the message names the primitive, such as int, not its
      // wrapper.
      if (primitive) {
        throw nullForPrimitive(what);
      }
      return null;
    }
    // hasType runs without trusting generic fields: a List<Long> holding Longs passes as is, while
    // a value of a generic class is always converted. An Object port never converts.
    if (raw != Object.class && !hasType(value, type, /* trustGenericFields= */ false)) {
      // An event is not converted into another type.
      if (value instanceof Event) {
        throw mismatch(what, value.getClass().getSimpleName());
      }
      // Recorded before value is replaced, because a Content that converts to null must fail
      // rather than decode as absent.
      boolean fromMessage = value instanceof Content;
      if (value instanceof Content content) {
        // The Content is first turned into plain data guided by the port's schema, then converted
        // like any other edge value.
        value = MessageReader.readValue(content, schema(), what);
      }
      T converted;
      try {
        // mapper is STRICT_MAPPER for Event or generated message types, so unknown keys fail
        // there; for other types unknown keys are ignored.
        converted = mapper.convertValue(value, type);
      } catch (RuntimeException e) {
        // The Jackson cause is dropped; the error names only the port and its declared type.
        throw doesNotMatch(what);
      }
      if (converted == null && fromMessage) {
        throw doesNotMatch(what);
      }
      // Conversion can still yield null for a non-null value, such as a NullNode, so the primitive
      // check repeats here.
      if (converted == null && primitive) {
        throw nullForPrimitive(what);
      }
      return converted;
    }
    // Reached for an Object port or a value hasType already matched, which the unchecked cast
    // relies on.
    return (T) value;
  }

  /** The edge form of {@code value}; a non-null value that writes as null is refused. */
  @Nullable Object encode(@Nullable Object value, String what) {
    // Differs from encodeNullable only in treating a null JSON form of a non-null value as an
    // error.
    Object json = encodeNullable(value, what);
    if (json == null && value != null) {
      throw new IllegalArgumentException(what + " writes null as " + type.toCanonical() + ".");
    }
    return json;
  }

  /** As {@link #encode}, but a value may write as null. */
  @Nullable Object encodeNullable(@Nullable Object value, String what) {
    if (value == null) {
      return null;
    }
    // Unlike decode, encode never converts a value of another class; only the raw class is checked
    // here, and the contents below.
    if (!type.getRawClass().isInstance(value)) {
      throw new IllegalArgumentException(
          what + " expected " + type.toCanonical() + ", but got " + value.getClass().getSimpleName() + ".");
    }
    // A value whose contents do not provably have the declared type is converted to it first.
    if (!hasType(value, type, /* trustGenericFields= */ true)) {
      try {
        // With trustGenericFields set, a value of a generic class passes unconverted; mismatched
        // container contents, such as an Integer inside a List<Long>, are converted to Long.
        value = mapper.convertValue(value, type);
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(what + " does not match " + type.toCanonical() + ".");
      }
    }
    JsonNode tree;
    try {
      // Writing always uses MAPPER, whose strictness setting concerns only reading; generated
      // messages still write through GenaiSerializer.
      tree = MAPPER.valueToTree(value);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(what + " has no JSON form as " + type.toCanonical() + ".");
    }
    return jsonNative(tree, what);
  }

  Class<?> rawType() {
    return type.getRawClass();
  }

  private NodeInputValidationException nullForPrimitive(String what) {
    // Unwraps the wrapper type back to its primitive, so an Integer port reports int.
    return new NodeInputValidationException(
        "validation error: "
            + what
            + " does not accept null (expected "
            + MethodType.methodType(type.getRawClass()).unwrap().returnType().getName()
            + ").");
  }

  private NodeInputValidationException mismatch(String what, String got) {
    return new NodeInputValidationException(
        "validation error: " + what + " expected " + type.toCanonical() + ", but got " + got + ".");
  }

  private NodeInputValidationException doesNotMatch(String what) {
    return new NodeInputValidationException(
        "validation error: " + what + " does not match " + type.toCanonical() + ".");
  }

  /**
   * Whether {@code value} has {@code type}, checking the elements, keys and values of containers.
   * A type with generic parameters counts only when {@code trustGenericFields} is set.
   */
  private static boolean hasType(Object value, JavaType type, boolean trustGenericFields) {
    // The raw class check comes first; every branch below only narrows a match.
    if (!type.getRawClass().isInstance(value)) {
      return false;
    }
    // Every non-null element must match the content type; null elements are allowed at any depth,
    // and an empty collection always matches.
    if (type.isCollectionLikeType()) {
      return ((Collection<?>) value)
          .stream()
              .allMatch(item -> item == null || hasType(item, type.getContentType(), trustGenericFields));
    }
    // Keys and values are checked separately, so a Map<String, Integer> holding a Long value fails
    // and gets converted.
    if (type.isMapLikeType()) {
      return ((Map<?, ?>) value)
          .entrySet().stream()
              .allMatch(
                  entry ->
                      (entry.getKey() == null
                              || hasType(entry.getKey(), type.getKeyType(), trustGenericFields))
                          && (entry.getValue() == null
                              || hasType(entry.getValue(), type.getContentType(), trustGenericFields)));
    }
    // The Object[] cast is reached only for a non-primitive component, since a primitive component
    // returns true first.
    if (type.isArrayType()) {
      // A primitive array holds only values of its component type.
      return type.getContentType().isPrimitive()
          || Arrays.stream((Object[]) value)
              .allMatch(item -> item == null || hasType(item, type.getContentType(), trustGenericFields));
    }
    // A leaf with type parameters, such as Box<String>, matches only when trusted, because its
    // field contents are not inspected.
    return !type.isContainerType() && (trustGenericFields || !type.hasGenericTypes());
  }

  /** The plain Java form of a JSON tree: unmodifiable maps and lists, numbers, booleans, strings. */
  private static @Nullable Object jsonNative(JsonNode node, String what) {
    // LinkedHashMap keeps the tree's property order in the edge form.
    if (node.isObject()) {
      Map<String, @Nullable Object> map = new LinkedHashMap<>();
      // what is passed down only for the NaN or infinity message.
      node.properties().forEach(field -> map.put(field.getKey(), jsonNative(field.getValue(), what)));
      return Collections.unmodifiableMap(map);
    }
    if (node.isArray()) {
      List<@Nullable Object> list = new ArrayList<>(node.size());
      node.forEach(item -> list.add(jsonNative(item, what)));
      return Collections.unmodifiableList(list);
    }
    if (node.isIntegralNumber()) {
      // Integral numbers take the narrowest of Integer, Long and BigInteger: 5 becomes Integer,
      // 3000000000 becomes Long, and 2^70 stays BigInteger.
      if (node.canConvertToInt()) {
        return Integer.valueOf(node.intValue());
      }
      if (node.canConvertToLong()) {
        return Long.valueOf(node.longValue());
      }
      return node.bigIntegerValue();
    }
    // Every non-integral number, BigDecimal included, is returned as a Double.
    if (node.isNumber()) {
      // A float widens through its decimal text, so it keeps the digits it prints with.
      double number =
          node.isFloat() ? Double.parseDouble(Float.toString(node.floatValue())) : node.doubleValue();
      // NaN and infinities have no JSON literal, so the value is refused instead of sent.
      if (!Double.isFinite(number)) {
        throw new IllegalArgumentException(what + " holds a NaN or infinite number, which JSON lacks.");
      }
      return number;
    }
    if (node.isBoolean()) {
      return node.booleanValue();
    }
    // Remaining scalars, such as text and binary nodes, travel as their text; a binary node gives
    // its base64 text.
    if (!node.isNull() && !node.isMissingNode()) {
      return node.asText();
    }
    // A JSON null and a missing node both give Java null.
    return null;
  }

  /** Builds the mapper shared by all codecs. */
  private static ObjectMapper buildMapper() {
    // Built once into MAPPER; STRICT_MAPPER is a copy, so every setting here, including the text
    // coercions from rejectScalarsAsText and the registered modules, applies to both.
    return JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // A floating-point number does not read into an integral type.
        .disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT)
        .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .enable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
        // An empty string converts only to the OtherScalar types.
        .withCoercionConfigDefaults(
            coercions -> coercions.setCoercion(CoercionInputShape.EmptyString, CoercionAction.Fail))
        .withCoercionConfig(
            LogicalType.OtherScalar,
            coercions -> coercions.setCoercion(CoercionInputShape.EmptyString, CoercionAction.TryConvert))
        .withCoercionConfig(LogicalType.Textual, PortCodec::rejectScalarsAsText)
        // Optional and temporal values travel in their natural JSON shape.
        .addModule(new Jdk8Module())
        .addModule(new JavaTimeModule())
        .addModule(PortScalars.module())
        .addModule(portModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
        .build();
  }

  /**
   * The module that routes generated messages through their own codec, reads booleans and enums
   * strictly, keeps fractions out of integral types and enforces required properties.
   */
  private static SimpleModule portModule() {
    // Subclassed so setupModule can also insert an annotation introspector beside the usual
    // serializer and modifier registrations.
    var module =
        new SimpleModule("PortCodec") {
          @Override
          public void setupModule(SetupContext context) {
            super.setupModule(context);
            // Inserted ahead of the existing introspectors, so its deserializer choice for a
            // generated message class takes precedence over annotations on that class.
            context.insertAnnotationIntrospector(
                new NopAnnotationIntrospector() {
                  @Override
                  public @Nullable Object findDeserializer(Annotated annotated) {
                    // Every concrete generated message class reads through its own codec.
                    return annotated instanceof AnnotatedClass
                            && annotated.getRawType() != JsonSerializable.class
                            && JsonSerializable.class.isAssignableFrom(annotated.getRawType())
                        ? new GenaiDeserializer(annotated.getRawType())
                        : null;
                  }
                });
          }
        };
    // Registered for the base type and matched by supertype, so every generated message writes
    // through GenaiSerializer.
    module.addSerializer(JsonSerializable.class, new GenaiSerializer());
    module.setDeserializerModifier(
        new BeanDeserializerModifier() {
          @Override
          public JsonDeserializer<?> modifyDeserializer(
              DeserializationConfig config,
              BeanDescription beanDesc,
              JsonDeserializer<?> deserializer) {
            // Primitives.wrap maps boolean to Boolean, so both get the wrapper, with false at
            // index 0 and true at index 1.
            if (Primitives.wrap(beanDesc.getBeanClass()) == Boolean.class) {
              return new IndexedValueDeserializer(deserializer, ImmutableList.of(false, true), /* readsIndex= */ false);
            }
            // Integral deserializers gain whole-number handling of floating-point tokens; Number
            // is excluded by class, so a Number port keeps its own reading.
            return deserializer.logicalType() == LogicalType.Integer
                    && beanDesc.getBeanClass() != Number.class
                ? new WholeNumberDeserializer(deserializer)
                : deserializer;
          }

          @Override
          public JsonDeserializer<?> modifyEnumDeserializer(
              DeserializationConfig config,
              JavaType type,
              BeanDescription beanDesc,
              JsonDeserializer<?> deserializer) {
            // Only the standard EnumDeserializer is wrapped, with constants in declaration order;
            // readsIndex starts false, and createContextual rebuilds it according to the
            // serializer.
            return deserializer instanceof EnumDeserializer
                ? new IndexedValueDeserializer(
                    deserializer,
                    ImmutableList.copyOf(type.getRawClass().getEnumConstants()),
                    /* readsIndex= */ false)
                : deserializer;
          }

          @Override
          public BeanDeserializerBuilder updateBuilder(
              DeserializationConfig config, BeanDescription beanDesc, BeanDeserializerBuilder builder) {
            // Each bean's instantiator is replaced by the one RequiredProperties.enforce returns
            // for it.
            builder.setValueInstantiator(
                RequiredProperties.enforce(config, beanDesc, builder.getValueInstantiator()));
            return builder;
          }
        });
    return module;
  }

  /** Writes a generated message in its own JSON form. */
  private static final class GenaiSerializer extends StdSerializer<JsonSerializable> {
    GenaiSerializer() {
      super(JsonSerializable.class);
    }

    @Override
    public void serialize(
        JsonSerializable value, JsonGenerator gen, SerializerProvider provider) throws IOException {
      // Converts through the vendor's own tree form, then writes that tree into the current
      // generator.
      JsonSerializable.toJsonNode(value).serialize(gen, provider);
    }
  }

  /**
   * A reader over a copy of the vendor's mapper, with the {@code PortScalars} module and the same
   * text coercion rules as {@link #MAPPER}.
   */
  private static ObjectReader genaiReader() {
    // Works on a copy, so the module and coercion change leave the vendor's shared mapper
    // untouched.
    ObjectMapper mapper = JsonSerializable.objectMapper().copy().registerModule(PortScalars.module());
    // Applied directly to the copy's coercion config, matching what MAPPER gets through its
    // builder.
    rejectScalarsAsText(mapper.coercionConfigFor(LogicalType.Textual));
    return mapper.reader();
  }

  /** Numbers and booleans do not read as text. */
  private static void rejectScalarsAsText(MutableCoercionConfig coercions) {
    // So a JSON 5 or true fails for a String target instead of arriving as the text "5" or "true".
    coercions
        .setCoercion(CoercionInputShape.Integer, CoercionAction.Fail)
        .setCoercion(CoercionInputShape.Float, CoercionAction.Fail)
        .setCoercion(CoercionInputShape.Boolean, CoercionAction.Fail);
  }

  /**
   * Reads a generated message through the vendor's reader, strictly when the context fails on
   * unknown properties.
   */
  private static final class GenaiDeserializer extends StdDeserializer<Object> {
    GenaiDeserializer(Class<?> type) {
      super(type);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // STRICT_MAPPER enables this feature, so a strict conversion stays strict inside the vendor
      // reader.
      ObjectReader reader =
          ctxt.isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
              ? STRICT_GENAI_READER
              : GENAI_READER;
      // Reads the whole subtree as a tree, then hands it to the vendor reader for the concrete
      // class.
      return reader.treeToValue(ctxt.readTree(p), handledType());
    }
  }

  /**
   * Reads a floating-point token into an integral type only when it holds a whole number of
   * bounded size.
   */
  private static final class WholeNumberDeserializer extends DelegatingDeserializer {
    /** The most digits a whole number read from a floating-point token may have. */
    private static final int MAX_WHOLE_NUMBER_DIGITS = 1000;

    WholeNumberDeserializer(JsonDeserializer<?> delegate) {
      super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
      // Jackson rebuilds the delegate during contextualization; wrapping the new one keeps this
      // check in place.
      return new WholeNumberDeserializer(newDelegatee);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // Only floating-point tokens are handled here; integer, string and other tokens go to the
      // wrapped deserializer unchanged.
      if (!p.hasToken(JsonToken.VALUE_NUMBER_FLOAT)) {
        return super.deserialize(p, ctxt);
      }
      BigDecimal number = p.getDecimalValue();
      // stripTrailingZeros makes scale show real fractional digits: 4.50 keeps scale 1 and is
      // refused, while 4.0 strips to scale 0 and 1.5E3 has scale -2, both whole.
      BigDecimal whole = number.stripTrailingZeros();
      if (whole.scale() > 0) {
        return ctxt.handleWeirdNumberValue(
            handledType(), number, "not a whole number");
      }
      // The digit count is checked before converting, so a short token with a large exponent
      // cannot expand into a huge integer.
      if ((long) whole.precision() - whole.scale() > MAX_WHOLE_NUMBER_DIGITS) {
        // precision minus scale is the integer digit count: 1E1000 has precision 1 and scale
        // -1000, so 1001 digits, one over the limit.
        return ctxt.handleWeirdNumberValue(handledType(), number, "too many digits");
      }
      BigInteger integer = whole.toBigIntegerExact();
      // Re-read as an integer node, so the target type's own integer reading, including its range
      // handling, decides the result.
      return ctxt.readTreeAsValue(BigIntegerNode.valueOf(integer), handledType());
    }
  }

  /**
   * Reads a boolean or enum by its index where its serializer writes indexes, and refuses a name
   * with surrounding whitespace that the value does not write.
   */
  private static final class IndexedValueDeserializer extends DelegatingDeserializer {
    /**
     * Values in index order: false then true for booleans, or the enum constants in declaration
     * order.
     */
    private final ImmutableList<?> values;

    /** Whether the serializer writes each value as its index, so an index reads back. */
    private final boolean readsIndex;

    IndexedValueDeserializer(JsonDeserializer<?> delegate, ImmutableList<?> values, boolean readsIndex) {
      super(delegate);
      this.values = values;
      this.readsIndex = readsIndex;
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
      return new IndexedValueDeserializer(newDelegatee, values, readsIndex);
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, @Nullable BeanProperty property)
        throws JsonMappingException {
      // Contextualizes the wrapped deserializer first, then decides index reading for this
      // property's serializer.
      JsonDeserializer<?> delegate = ctxt.handleSecondaryContextualization(_delegatee, property, ctxt.constructType(handledType()));
      return new IndexedValueDeserializer(delegate, values, writesIndexes(property));
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      // Only when scalarValue yields a Long from 0 to size - 1 is it read as an index: for an enum
      // of three constants, 2 reads the third, while 3 goes to the delegate.
      if (readsIndex
          && PortScalars.scalarValue(p) instanceof Long n
          && n >= 0
          && n < values.size()) {
        return values.get((int) (long) n);
      }
      // Captured before the delegate reads the token, for the whitespace check below.
      String text = p.hasToken(JsonToken.VALUE_STRING) ? p.getText() : null;
      Object value = super.deserialize(p, ctxt);
      // A name with surrounding whitespace, such as " RED ", is refused unless the value's own
      // written text is exactly that; an already trimmed name is never rechecked.
      if (text != null && value != null && !text.equals(text.trim())
          && !text.equals(MAPPER.valueToTree(value).asText())) {
        return ctxt.handleWeirdStringValue(
            handledType(), text, "not a name it writes");
      }
      return value;
    }

    /** Whether the serializer for this property writes every value as its index. */
    private boolean writesIndexes(@Nullable BeanProperty property) {
      // A property with its own serializer annotation is not judged by the type's serializer.
      if (property != null && property.getAnnotation(JsonSerialize.class) != null) {
        return false;
      }
      // Every value is written with the found serializer; each must come out as an integer token
      // equal to its index.
      SerializerProvider provider = MAPPER.getSerializerProviderInstance();
      try {
        JsonSerializer<Object> serializer = provider.findValueSerializer(handledType(), property);
        for (int i = 0; i < values.size(); i++) {
          try (TokenBuffer tokens = new TokenBuffer(MAPPER, false)) {
            serializer.serialize(values.get(i), tokens, provider);
            JsonParser written = tokens.asParserOnFirstToken();
            // A single name string, boolean token or wrong number makes the whole type count as
            // not writing indexes.
            if (!written.hasToken(JsonToken.VALUE_NUMBER_INT) || written.getLongValue() != i) {
              return false;
            }
          }
        }
        return true;
      } catch (IOException | RuntimeException e) {
        // Any failure while writing counts as not writing indexes, so reading falls back to the
        // wrapped deserializer.
        return false;
      }
    }
  }
}
