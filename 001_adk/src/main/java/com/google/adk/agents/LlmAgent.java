/*
 * An agent backed by a language model: it sends its instruction and the person's message to the
 * model in one call and answers with the model's reply. Run as a workflow node, the reply is also
 * the node's output. A TASK-mode agent waits until it has its result and runs in its own
 * isolation scope (see AgentMode).
 */
package com.google.adk.agents;

import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.models.BaseLlm;
import com.google.adk.models.LlmRegistry;
import com.google.adk.models.LlmRequest;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Part;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** An agent that answers with a model's reply. */
@Experimental
public class LlmAgent extends BaseAgent {

  private final @Nullable BaseLlm model;
  private final @Nullable String modelName;
  private final String instruction;
  private final @Nullable AgentMode mode;

  protected LlmAgent(Builder builder) {
    super(
        Preconditions.checkNotNull(builder.name, "LlmAgent.Builder requires name to be set."),
        builder.description,
        builder.subAgents,
        null,
        null);
    Preconditions.checkState(
        builder.model != null || builder.modelName != null,
        "LlmAgent '%s' requires a model.",
        builder.name);
    this.model = builder.model;
    this.modelName = builder.modelName;
    this.instruction = builder.instruction;
    this.mode = builder.mode;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Whether the agent runs in {@code mode}; an agent without a mode runs in none. */
  public boolean hasMode(AgentMode mode) {
    return this.mode == mode;
  }

  /** The model the agent calls, resolved through {@link LlmRegistry} when given by name. */
  private BaseLlm resolvedModel() {
    return model != null ? model : LlmRegistry.getLlm(modelName);
  }

  /** A task agent keeps waiting until it produces its result. */
  @Override
  public boolean waitForOutput() {
    return hasMode(AgentMode.TASK);
  }

  /**
   * Makes one model call with the instruction as system instruction and the person's message as
   * the request, and emits the reply, which is also the agent's output as a node.
   */
  @Override
  protected Flowable<Event> runAsyncImpl(InvocationContext invocationContext) {
    BaseLlm llm = resolvedModel();
    List<Content> contents = new ArrayList<>();
    invocationContext.userContent().ifPresent(contents::add);
    LlmRequest request =
        LlmRequest.builder()
            .model(llm.model())
            .contents(contents)
            .config(
                GenerateContentConfig.builder()
                    .systemInstruction(
                        Content.builder().role(Role.USER).parts(Part.fromText(instruction)).build())
                    .build())
            .build();
    return llm.generateContent(request, false)
        .lastElement()
        .switchIfEmpty(
            Single.error(
                () ->
                    new IllegalStateException(
                        "Model " + llm.model() + " returned no response to agent '" + name() + "'.")))
        .flatMapPublisher(
            response -> {
              if (response.errorCode().isPresent()) {
                return Flowable.error(
                    new IllegalStateException(
                        "Model " + llm.model() + " failed for agent '" + name() + "': "
                            + response.errorCode().get()));
              }
              Content reply =
                  response.content().orElseGet(() -> Content.builder().role(Role.MODEL).build());
              return Flowable.just(
                  Event.builder()
                      .id(invocationContext.newUuid())
                      .timestamp(invocationContext.now().toEpochMilli())
                      .invocationId(invocationContext.invocationId())
                      .author(name())
                      .branch(invocationContext.branch().orElse(null))
                      .content(reply)
                      .output(reply)
                      .build());
            });
  }

  /** Without a live connection to the model, a live run makes the same single call. */
  @Override
  protected Flowable<Event> runLiveImpl(InvocationContext invocationContext) {
    return runAsyncImpl(invocationContext);
  }

  /** Builder for {@link LlmAgent}; a name and a model are required. */
  public static class Builder {
    private @Nullable String name;
    private String description = "";
    private @Nullable BaseLlm model;
    private @Nullable String modelName;
    private String instruction = "";
    private @Nullable AgentMode mode;
    private @Nullable List<? extends BaseAgent> subAgents;

    protected Builder() {}

    @CanIgnoreReturnValue
    public Builder name(String name) {
      this.name = Preconditions.checkNotNull(name);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder description(String description) {
      this.description = Preconditions.checkNotNull(description);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder model(BaseLlm model) {
      this.model = Preconditions.checkNotNull(model);
      this.modelName = null;
      return this;
    }

    /** Sets the model by a name that {@link LlmRegistry} resolves when the agent runs. */
    @CanIgnoreReturnValue
    public Builder model(String modelName) {
      this.modelName = Preconditions.checkNotNull(modelName);
      this.model = null;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder instruction(String instruction) {
      this.instruction = Preconditions.checkNotNull(instruction);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder mode(@Nullable AgentMode mode) {
      this.mode = mode;
      return this;
    }

    /** The agents this one can hand the conversation to. */
    @CanIgnoreReturnValue
    public Builder subAgents(List<? extends BaseAgent> subAgents) {
      this.subAgents = Preconditions.checkNotNull(subAgents);
      return this;
    }

    public LlmAgent build() {
      return new LlmAgent(this);
    }
  }
}
