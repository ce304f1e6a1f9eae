/*
 * The base of every agent. An agent is also a workflow node: run as a node, it runs its own
 * runAsync on the node's invocation, with the node's input as the person's message, and its
 * events flow into the workflow like any node's.
 */
package com.google.adk.agents;

import com.google.adk.JsonBaseModel;
import com.google.adk.events.Event;
import com.google.adk.workflow.Node;
import com.google.adk.workflow.NodeConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.genai.types.Content;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** An agent: something that answers an invocation with events. */
public abstract class BaseAgent implements Node {

  private static final NodeConfig DEFAULT_CONFIG = NodeConfig.builder().build();

  private final String name;
  private final String description;
  private final ImmutableList<BaseAgent> subAgents;
  private final @Nullable Schema inputSchema;
  private final @Nullable Schema outputSchema;

  /**
   * @param subAgents the agents this one can hand the conversation to, or null for none
   * @param inputSchema the schema of the agent's input as a node, or null for any input
   * @param outputSchema the schema of the agent's output as a node, or null for any output
   */
  protected BaseAgent(
      String name,
      String description,
      @Nullable List<? extends BaseAgent> subAgents,
      @Nullable Schema inputSchema,
      @Nullable Schema outputSchema) {
    this.name = Preconditions.checkNotNull(name, "An agent needs a name.");
    this.description = Preconditions.checkNotNull(description);
    this.subAgents = subAgents == null ? ImmutableList.of() : ImmutableList.copyOf(subAgents);
    this.inputSchema = inputSchema;
    this.outputSchema = outputSchema;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String description() {
    return description;
  }

  public ImmutableList<BaseAgent> subAgents() {
    return subAgents;
  }

  /** Runs the agent on the invocation. */
  public Flowable<Event> runAsync(InvocationContext parentContext) {
    return Flowable.defer(() -> runAsyncImpl(parentContext));
  }

  /** Runs the agent on a live connection. */
  public Flowable<Event> runLive(InvocationContext parentContext) {
    return Flowable.defer(() -> runLiveImpl(parentContext));
  }

  protected abstract Flowable<Event> runAsyncImpl(InvocationContext invocationContext);

  protected abstract Flowable<Event> runLiveImpl(InvocationContext invocationContext);

  @Override
  public boolean rerunOnResume() {
    return false;
  }

  @Override
  public boolean waitForOutput() {
    return false;
  }

  @Override
  public NodeConfig config() {
    return DEFAULT_CONFIG;
  }

  @Override
  public Optional<Schema> inputSchema() {
    return Optional.ofNullable(inputSchema);
  }

  @Override
  public Optional<Schema> outputSchema() {
    return Optional.ofNullable(outputSchema);
  }

  @Override
  public Optional<Schema> stateSchema() {
    return Optional.empty();
  }

  @Override
  public boolean requiresAllPredecessors() {
    return false;
  }

  /**
   * Runs the agent through {@link #runAsync} on the node's invocation; the node's input, when
   * there is one, is the message the agent answers.
   */
  @Override
  public Flowable<?> runNode(Context context, @Nullable Object input) {
    InvocationContext invocation = context.invocationContext();
    if (input != null) {
      invocation = invocation.toBuilder().userContent(asContent(input)).build();
    }
    return runAsync(invocation);
  }

  /** The node input as a user message: a Content with the user role, anything else as its text. */
  private static Content asContent(Object input) {
    if (input instanceof Content content) {
      return content.toBuilder().role(Role.USER).build();
    }
    String text = input instanceof String string ? string : JsonBaseModel.toJsonString(input);
    return Content.builder().role(Role.USER).parts(Part.fromText(text)).build();
  }
}
