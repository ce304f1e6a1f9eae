/*
 * The base every language model extends: a model name, and one call that turns a request into a
 * stream of responses. Callers that want a single answer ask without streaming and take the last
 * response.
 */
package com.google.adk.models;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;

import io.reactivex.rxjava3.core.Flowable;

/** A language model that generates content for a request. */
@Experimental
public abstract class BaseLlm {

  private final String model;

  /**
   * Creates a model with the given name.
   *
   * @param model the model's name, which callers also use to name what they build on it
   */
  protected BaseLlm(String model) {
    this.model = Preconditions.checkNotNull(model);
  }

  /** The model's name. */
  public String model() {
    return model;
  }

  /**
   * Generates content for the request.
   *
   * <p>Without streaming, the flow emits at least one response, and the last one is the complete
   * reply; an empty flow means the model gave no reply. With streaming, earlier responses may hold
   * partial text.
   *
   * @param llmRequest what to send: contents, settings and an optional output schema
   * @param stream whether partial responses may be emitted before the complete one
   */
  public abstract Flowable<LlmResponse> generateContent(LlmRequest llmRequest, boolean stream);
}
