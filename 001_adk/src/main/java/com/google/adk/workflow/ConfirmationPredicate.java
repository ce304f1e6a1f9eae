package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;

import org.jspecify.annotations.Nullable;

/**
 * A predicate to determine whether to request confirmation from the user by looking at the current
 * context and the input data.
 */
@FunctionalInterface
@Experimental
public interface ConfirmationPredicate<I> {

  /**
   * Determines whether a confirmation is required for the current execution context.
   *
   * <p>Example predicate that checks if the input is less than 1000:
   *
   * <pre>{@code
   * (ctx, data) ->
   * switch (data) {
   *   case Number n when n.intValue() < 1000 -> true;
   *   default -> false;
   * }
   * }</pre>
   *
   * @param ctx the current Context
   * @param inputData the input data
   * @return A boolean indicating whether confirmation from the user is required
   * @throws Exception If any error occurs during evaluation.
   */
  boolean test(Context ctx, @Nullable I inputData) throws Exception;
}
