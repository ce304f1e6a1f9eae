package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;

import org.jspecify.annotations.Nullable;

/**
 * A node body: produces a {@code @Nullable} output from the node's input and its {@link Context}.
 *
 * @param <I> the expected input type
 * @param <O> the result type
 */
@Experimental
@FunctionalInterface
public interface NodeBody<I, O> {

  /**
   * Executes the node and returns its result.
   *
   * @throws Exception if the body fails
   */
  @Nullable
  O apply(Context ctx, @Nullable I input) throws Exception;
}
