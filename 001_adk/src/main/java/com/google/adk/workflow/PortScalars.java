/*
 * Builds a Jackson module whose deserializers read scalars, primitive arrays and primitive
 * optionals more strictly than Jackson's defaults. Each reader takes a plain Java value from
 * scalarValue, which maps the current token to a Long, BigInteger, Double, String or Boolean. The
 * reader returns the converted value, or null when it refuses the input. The deserializers pass a
 * null result to Jackson's unexpected-token or weird-key handling. numberLiteral is the common
 * base: integerLiteral and whole build the integral readers on it, and doubleLiteral and
 * floatLiteral build the floating ones. So the boxed, primitive, key, array-element and optional
 * forms of one type all accept the same inputs.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.ObjectArrayDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * JSON deserializers for scalars, boxed or primitive, that are stricter about what they accept than
 * Jackson's defaults.
 *
 * <p>A number must be a JSON number or a string in JSON number syntax, and an integral type refuses
 * a value with a fraction or one it cannot hold. A boolean must be {@code true} or {@code false},
 * as a token or as that exact text, and a {@code char} must be a one-character string.
 */
final class PortScalars {

  /** A JSON number literal; text in any other numeric form is refused. */
  private static final Pattern JSON_NUMBER =
      Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

  private PortScalars() {}

  /**
   * The module with the scalar, primitive-array and primitive-optional deserializers, and the key
   * deserializers for the boxed scalars.
   */
  static SimpleModule module() {
    SimpleModule module = new SimpleModule("PortScalars");
    // long reads integerLiteral directly because no narrowing can fail; the smaller integral types
    // go through whole, which refuses any value the cast would change.
    add(module, Long.class, long.class, 0L, PortScalars::integerLiteral);
    add(module, Integer.class, int.class, 0, whole(value -> (int) value));
    // 40000 becomes (short) -25536, whose longValue differs from 40000, so it is refused.
    add(module, Short.class, short.class, (short) 0, whole(value -> (short) value));
    // 127 is accepted, while 128 becomes (byte) -128 and is refused.
    add(module, Byte.class, byte.class, (byte) 0, whole(value -> (byte) value));
    add(module, Double.class, double.class, 0.0d, PortScalars::doubleLiteral);
    add(module, Float.class, float.class, 0.0f, PortScalars::floatLiteral);
    add(module, Boolean.class, boolean.class, false, PortScalars::booleanLiteral);
    // '\0' is what a null or absent primitive char reads as.
    add(module, Character.class, char.class, '\0', PortScalars::charLiteral);
    // Primitive arrays refuse null elements.
    addArray(module, long[].class);
    addArray(module, int[].class);
    addArray(module, short[].class);
    addArray(module, double[].class);
    addArray(module, float[].class);
    addArray(module, boolean[].class);
    // OptionalInt reads through the same whole reader as int, so 3.0 gives OptionalInt.of(3) and
    // 3.5 is refused.
    addOptional(module, OptionalInt.class, whole(value -> (int) value), OptionalInt::of, OptionalInt.empty());
    addOptional(module, OptionalLong.class, PortScalars::integerLiteral, OptionalLong::of, OptionalLong.empty());
    addOptional(module, OptionalDouble.class, PortScalars::doubleLiteral, OptionalDouble::of, OptionalDouble.empty());
    return module;
  }

  /**
   * One reader serves three registrations: boxed and primitive value deserializers that share
   * defaultValue, and a key deserializer for the boxed type only.
   */
  private static <T> void add(
      SimpleModule module,
      Class<T> boxed,
      Class<T> primitive,
      T defaultValue,
      Function<@Nullable Object, @Nullable T> reader) {
    module.addDeserializer(boxed, new ScalarDeserializer<>(boxed, defaultValue, reader));
    module.addDeserializer(primitive, new ScalarDeserializer<>(primitive, defaultValue, reader));
    module.addKeyDeserializer(boxed, new ScalarKeyDeserializer(boxed, reader));
  }

  private static <T, E> void addOptional(
      SimpleModule module,
      Class<T> type,
      Function<@Nullable Object, @Nullable E> reader,
      Function<E, T> wrap,
      T empty) {
    module.addDeserializer(type, new PrimitiveOptionalDeserializer<T, E>(type, reader, wrap, empty));
  }

  /** Registers a primitive array deserializer that refuses null elements. */
  private static <A> void addArray(SimpleModule module, Class<A> type) {
    module.addDeserializer(type, new ArrayDeserializer<A>(type));
  }

  /** A whole-number reader that also refuses a value {@code narrow} would change. */
  private static <T extends Number> Function<@Nullable Object, @Nullable T> whole(
      LongFunction<T> narrow) {
    // Example for int: "2147483648" parses to the long 2147483648, the int cast gives -2147483648,
    // the longValue check fails and null is returned, while 7 passes through unchanged.
    return value -> {
      Long n = integerLiteral(value);
      if (n == null) {
        return null;
      }
      T narrowed = narrow.apply(n);
      return narrowed.longValue() == n ? narrowed : null;
    };
  }

  private static @Nullable Double doubleLiteral(@Nullable Object value) {
    Number n = numberLiteral(value);
    // numberLiteral already refuses non-finite values, so this Double is always finite. A Long
    // result is widened, so 9007199254740993 becomes 9007199254740992.0.
    return n == null ? null : n.doubleValue();
  }

  private static @Nullable Float floatLiteral(@Nullable Object value) {
    Number n = numberLiteral(value);
    // A value that is finite as a double can still overflow a float; 1e39 becomes float infinity
    // and is refused.
    return n == null || !Float.isFinite(n.floatValue()) ? null : n.floatValue();
  }

  /** A JSON whole number, wherever it came from; {@code 2.0} is the {@code long} 2. */
  static @Nullable Long integerLiteral(@Nullable Object value) {
    Number n = numberLiteral(value);
    if (n == null) {
      return null;
    }
    // Anything that is not a Long arrived as a double: 2.0 gives 2, and 2.5 gives null.
    return n instanceof Long whole ? whole : wholeLong(n.doubleValue());
  }

  /**
   * Reads a JSON number, or a string in JSON number syntax, as a {@link Long} when it is an integer
   * that fits one and as a finite {@link Double} otherwise; anything else is {@code null}.
   */
  static @Nullable Number numberLiteral(@Nullable Object value) {
    if (value instanceof Long whole) {
      return whole;
    }
    // A BigInteger of fewer than 64 bits fits a long exactly; a larger one falls to the Number
    // branch and becomes a double, so 2^64 becomes 1.8446744073709552E19.
    if (value instanceof BigInteger whole && whole.bitLength() < 64) {
      return whole.longValue();
    }
    if (value instanceof Number n) {
      // Other Numbers come back as Double, so an Integer 5 becomes 5.0 rather than a Long, and
      // integerLiteral then reads it back as 5.
      return Double.isFinite(n.doubleValue()) ? n.doubleValue() : null;
    }
    // The pattern refuses forms that Double.parseDouble would take, such as "+1", "01", ".5",
    // "1.", "NaN" and padded text. "1e400" matches the pattern, but it parses to infinity and is
    // refused.
    if (value instanceof String text && JSON_NUMBER.matcher(text).matches()) {
      // Longs.tryParse keeps whole numbers in long range exact; "9007199254740993" stays that Long
      // instead of rounding through double.
      Long whole = Longs.tryParse(text);
      if (whole != null) {
        return whole;
      }
      // Fractions, exponents and integers too large for long reach parseDouble here; "1e2" gives
      // 100.0, which integerLiteral then reads as 100.
      double approximate = Double.parseDouble(text);
      return Double.isFinite(approximate) ? approximate : null;
    }
    return null;
  }

  /** Only the two words the JSON grammar uses. */
  static @Nullable Boolean booleanLiteral(@Nullable Object value) {
    if (value instanceof Boolean flag) {
      return flag;
    }
    // Case matters: "True", "TRUE", "1" and "yes" are all refused.
    if (value instanceof String text) {
      return switch (text) {
        case "true" -> true;
        case "false" -> false;
        default -> null;
      };
    }
    return null;
  }

  private static @Nullable Character charLiteral(@Nullable Object value) {
    // A number token such as 65 is refused rather than read as a code point, and a character that
    // takes two chars is refused as well.
    return value instanceof String text && text.length() == 1 ? text.charAt(0) : null;
  }

  /** The value as a {@code long} if it is whole and strictly inside the {@code long} range. */
  private static @Nullable Long wholeLong(double value) {
    // Long.MAX_VALUE converts to the double 2^63, which does not fit a long, so the upper bound
    // must be strict; the strict lower bound also refuses -2^63 itself. NaN and infinities fail
    // the remainder test.
    return value % 1.0d == 0.0d && value > Long.MIN_VALUE && value < Long.MAX_VALUE
        ? (long) value
        : null;
  }

  /**
   * The current token as a Java value: a {@link Long} or {@link BigInteger}, a {@link Double}, a
   * {@link String} or a {@link Boolean}; {@code null} for any other token.
   */
  static @Nullable Object scalarValue(JsonParser p) throws IOException {
    return switch (p.currentToken()) {
      // An integer too large for long comes back as BigInteger, so numberLiteral can route it to a
      // double.
      case VALUE_NUMBER_INT ->
          p.getNumberType() == JsonParser.NumberType.BIG_INTEGER
              ? p.getBigIntegerValue()
              : p.getLongValue();
      // Float tokens are always read as double, so 1.5 and 1e2 both arrive as Double.
      case VALUE_NUMBER_FLOAT -> p.getDoubleValue();
      case VALUE_STRING -> p.getText();
      case VALUE_TRUE -> true;
      case VALUE_FALSE -> false;
      // Tokens such as START_OBJECT, START_ARRAY and VALUE_NULL give null, which every reader
      // refuses.
      default -> null;
    };
  }

  /** A scalar read through {@code reader}, with {@code defaultValue} for a null or absent primitive. */
  private static final class ScalarDeserializer<T> extends StdScalarDeserializer<T> {

    private final T defaultValue;
    private final Function<@Nullable Object, @Nullable T> reader;

    ScalarDeserializer(Class<T> type, T defaultValue, Function<@Nullable Object, @Nullable T> reader) {
      super(type);
      this.defaultValue = defaultValue;
      this.reader = reader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      T value = reader.apply(scalarValue(p));
      // A null from the reader means the input was refused; handleUnexpectedToken either throws or
      // returns a value from a registered problem handler, and that value is cast to T.
      return value != null ? value : (T) ctxt.handleUnexpectedToken(handledType(), p);
    }

    @Override
    public @Nullable T getNullValue(DeserializationContext ctxt) throws JsonMappingException {
      // Boxed types keep null. For primitives, FAIL_ON_NULL_FOR_PRIMITIVES decides between an
      // error and defaultValue, so null for an int gives 0 when the feature is off.
      if (!handledType().isPrimitive()) {
        return null;
      }
      if (ctxt.isEnabled(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)) {
        return ctxt.reportInputMismatch(this, "null for a primitive");
      }
      return defaultValue;
    }

    @Override
    public @Nullable Object getAbsentValue(DeserializationContext ctxt) {
      // An absent primitive reads as defaultValue, such as 0L for long, whatever
      // FAIL_ON_NULL_FOR_PRIMITIVES says; only the null path checks that feature.
      return handledType().isPrimitive() ? defaultValue : null;
    }

    @Override
    public T getEmptyValue(DeserializationContext ctxt) {
      // This holds for boxed types too, so the empty value for Integer is 0, not null.
      return defaultValue;
    }
  }

  /** Map keys of a boxed scalar type, read through the same reader as its values. */
  private static final class ScalarKeyDeserializer extends KeyDeserializer {

    private final Class<?> type;
    private final Function<@Nullable Object, ?> reader;

    ScalarKeyDeserializer(Class<?> type, Function<@Nullable Object, ?> reader) {
      this.type = type;
      this.reader = reader;
    }

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
      // Keys arrive as text and go through the readers' String branches; for a Map<Integer, ?>,
      // the key "12" reads as 12, while "1.5" and "0x1" are refused.
      Object value = reader.apply(key);
      return value != null
          ? value
          : ctxt.handleWeirdKey(type, key, "does not fit the key type");
    }
  }

  /** A primitive array, read as its boxed array so that a {@code null} element can be refused. */
  private static final class ArrayDeserializer<A> extends StdDeserializer<A>
      implements ContextualDeserializer {

    private final Class<A> type;
    private final @Nullable JsonDeserializer<?> boxed;

    ArrayDeserializer(Class<A> type) {
      this(type, null);
    }

    private ArrayDeserializer(Class<A> type, @Nullable JsonDeserializer<?> boxed) {
      super(type);
      this.type = type;
      this.boxed = boxed;
    }

    @Override
    public JsonDeserializer<?> createContextual(
        DeserializationContext ctxt, @Nullable BeanProperty property) throws JsonMappingException {
      // Elements are read by the context's root deserializer for the boxed type, into the boxed
      // array type, so a null element survives long enough to be checked.
      Class<?> element = Primitives.wrap(type.getComponentType());
      ObjectArrayDeserializer boxed =
          new ObjectArrayDeserializer(
              ctxt.getTypeFactory().constructArrayType(element),
              ctxt.findRootValueDeserializer(ctxt.constructType(element)),
              null);
      // The registered instance keeps boxed as null; only this contextual copy holds the element
      // deserializer, which deserialize requires.
      return new ArrayDeserializer<>(type, boxed.createContextual(ctxt, property));
    }

    @Override
    public A deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      Object[] values =
          (Object[]) Objects.requireNonNull(boxed, "set by createContextual").deserialize(p, ctxt);
      // Array.set unboxes each element into the primitive array; [1, null] for an int[] reaches
      // the null check at index 1 and is refused.
      Object array = Array.newInstance(type.getComponentType(), values.length);
      for (int i = 0; i < values.length; ++i) {
        if (values[i] == null) {
          return ctxt.reportInputMismatch(this, "null in a primitive array");
        }
        Array.set(array, i, values[i]);
      }
      return type.cast(array);
    }

    @Override
    public A getEmptyValue(DeserializationContext ctxt) {
      // The empty value is a zero-length array, not null.
      return type.cast(Array.newInstance(type.getComponentType(), 0));
    }
  }

  /**
   * An {@code OptionalInt}, {@code OptionalLong} or {@code OptionalDouble}, read through {@code
   * reader}; JSON {@code null} reads as the empty value.
   */
  private static final class PrimitiveOptionalDeserializer<T, E>
      extends StdScalarDeserializer<T> {

    private final Function<@Nullable Object, @Nullable E> reader;
    private final Function<E, T> wrap;
    private final T empty;

    PrimitiveOptionalDeserializer(
        Class<T> type,
        Function<@Nullable Object, @Nullable E> reader,
        Function<E, T> wrap,
        T empty) {
      super(type);
      this.reader = reader;
      this.wrap = wrap;
      this.empty = empty;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      E value = reader.apply(scalarValue(p));
      // Refusals take the same path as in ScalarDeserializer; OptionalLong reads "5" as
      // OptionalLong.of(5) and refuses "5.5".
      return value != null ? wrap.apply(value) : (T) ctxt.handleUnexpectedToken(handledType(), p);
    }

    @Override
    public T getNullValue(DeserializationContext ctxt) {
      // JSON null becomes the empty optional whatever FAIL_ON_NULL_FOR_PRIMITIVES says.
      return empty;
    }
  }
}
