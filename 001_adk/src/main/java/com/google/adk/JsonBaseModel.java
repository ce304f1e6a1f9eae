/*
 * Holds the one JSON mapper the library shares, and a helper that writes any value as JSON text.
 * The mapper keeps Jackson's defaults except that unknown properties are ignored, and it knows
 * Optional and java.time values. It sets no default typing, so a value converts to the plain JSON
 * shape its serializer writes.
 */
package com.google.adk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.adk.annotations.Experimental;

/** Base for values that travel as JSON, and home of the mapper they share. */
@Experimental
public abstract class JsonBaseModel {

  /**
   * Built once and shared: a configured mapper is safe to use from many threads, and callers
   * derive their own readers and writers from it rather than reconfiguring it.
   */
  private static final ObjectMapper MAPPER =
      JsonMapper.builder()
          .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
          // Without these, a bean holding an Optional or a java.time value cannot be written.
          .addModule(new Jdk8Module())
          .addModule(new JavaTimeModule())
          .build();

  /** Returns the shared JSON mapper. Callers must not reconfigure it. */
  public static ObjectMapper getMapper() {
    return MAPPER;
  }

  /**
   * Writes a value as compact JSON text on one line; a string comes back quoted and escaped.
   *
   * @throws IllegalArgumentException if the value cannot be written as JSON
   */
  public static String toJsonString(Object value) {
    // The checked exception is wrapped so that callers can use this as a method reference, for
    // example inside a stream.
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Could not write the value as JSON.", e);
    }
  }
}
