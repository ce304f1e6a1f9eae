/*
 * A node's request for a person's input: an interrupt id that the answer must carry, a message, a
 * payload and the schema the answer should follow. toEvent turns it into the event that asks: a
 * long-running function call with the interrupt id, answered on a later turn by a function
 * response with the same id.
 */
package com.google.adk.workflow;

import com.google.adk.agents.InvocationContext;
import com.google.adk.agents.Role;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A request for input from a person. */
@Experimental
public final class RequestInput {

  /** The name of the function call that carries a request. */
  public static final String FUNCTION_NAME = "wf_request_input";

  private final @Nullable String interruptId;
  private final @Nullable String message;
  private final @Nullable Object payload;
  private final @Nullable Schema responseSchema;

  private RequestInput(Builder builder) {
    this.interruptId = builder.interruptId;
    this.message = builder.message;
    this.payload = builder.payload;
    this.responseSchema = builder.responseSchema;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder toBuilder() {
    return builder()
        .interruptId(interruptId)
        .message(message)
        .payload(payload)
        .responseSchema(responseSchema);
  }

  public Optional<Object> payload() {
    return Optional.ofNullable(payload);
  }

  /**
   * The event that asks for the input: a function call named {@link #FUNCTION_NAME} whose id is
   * the interrupt id (a fresh one when none is set), marked long-running so the node waits.
   *
   * @throws IllegalArgumentException when the interrupt id is empty or the payload cannot be
   *     written as JSON
   */
  Event toEvent(InvocationContext context) {
    if (interruptId != null && interruptId.isEmpty()) {
      throw new IllegalArgumentException("A request for input needs a non-empty interrupt ID.");
    }
    String id = interruptId != null ? interruptId : context.newUuid();
    // Null values are allowed, so the args are a LinkedHashMap rather than an immutable map.
    Map<String, @Nullable Object> args = new LinkedHashMap<>();
    if (message != null) {
      args.put("message", message);
    }
    if (payload != null) {
      args.put("payload", FunctionNode.ANY.encode(payload, "payload of a request for input"));
    }
    if (responseSchema != null) {
      args.put(
          "response_schema",
          FunctionNode.ANY.encode(responseSchema, "response schema of a request for input"));
    }
    return Event.builder()
        .id(context.newUuid())
        .timestamp(context.now().toEpochMilli())
        .invocationId(context.invocationId())
        .content(
            Content.builder()
                .role(Role.MODEL)
                .parts(
                    Part.builder()
                        .functionCall(
                            FunctionCall.builder().id(id).name(FUNCTION_NAME).args(args).build())
                        .build())
                .build())
        .longRunningToolIds(ImmutableSet.of(id))
        .build();
  }

  /** Builder for {@link RequestInput}; nothing is required. */
  public static final class Builder {
    private @Nullable String interruptId;
    private @Nullable String message;
    private @Nullable Object payload;
    private @Nullable Schema responseSchema;

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder interruptId(@Nullable String interruptId) {
      this.interruptId = interruptId;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder message(@Nullable String message) {
      this.message = message;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder payload(@Nullable Object payload) {
      this.payload = payload;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder responseSchema(@Nullable Schema responseSchema) {
      this.responseSchema = responseSchema;
      return this;
    }

    public RequestInput build() {
      return new RequestInput(this);
    }
  }
}
