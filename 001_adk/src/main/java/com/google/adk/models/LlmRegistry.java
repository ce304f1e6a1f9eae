/*
 * Maps model names to the factories that make those models, so that code given only a model name
 * can find the model when it runs. A name is looked up exactly, the factory is asked on every
 * lookup, and an unknown name fails with IllegalArgumentException.
 */
package com.google.adk.models;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Resolves model names to models. */
@Experimental
public final class LlmRegistry {

  /** Concurrent, because models may be registered while other threads resolve names. */
  private static final Map<String, Function<String, BaseLlm>> factories =
      new ConcurrentHashMap<>();

  private LlmRegistry() {}

  /**
   * Registers the factory that makes the model of the given name, replacing any factory registered
   * under that name before.
   *
   * @param name the model name, as later passed to {@link #getLlm}
   * @param factory makes the model, given the name it was looked up by
   */
  public static void registerLlm(String name, Function<String, BaseLlm> factory) {
    Preconditions.checkArgument(!name.isEmpty(), "The model name must not be empty.");
    factories.put(name, Preconditions.checkNotNull(factory));
  }

  /**
   * Returns the model registered under the name.
   *
   * @throws IllegalArgumentException if no model is registered under the name
   */
  public static BaseLlm getLlm(String name) {
    Function<String, BaseLlm> factory = factories.get(name);
    Preconditions.checkArgument(factory != null, "No model is registered under the name %s.", name);
    // The factory runs on every lookup, so a registration may hand out a fresh model each time or
    // the same one; a factory that makes nothing is a fault in that registration.
    return Preconditions.checkNotNull(
        factory.apply(name), "The factory for model %s returned null.", name);
  }
}
