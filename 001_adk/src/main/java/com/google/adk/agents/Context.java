/*
 * What a node's body works with while it runs: the invocation, its own node state, the actions
 * (state delta, transfer) that leave with its next event, the answers to its requests for input,
 * and the means to emit events and run child nodes. Each attempt of a node gets its own Context.
 */
package com.google.adk.agents;

import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;
import com.google.adk.sessions.State;
import com.google.adk.tools.ToolConfirmation;
import com.google.adk.workflow.Node;
import com.google.adk.workflow.NodeExecutionState;
import com.google.adk.workflow.NodeRunner;
import com.google.adk.workflow.RunNodeConfig;
import com.google.common.base.Preconditions;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** The context of one node attempt. Contexts compare by identity. */
@Experimental
public final class Context {

  private final InvocationContext invocationContext;
  private final @Nullable NodeExecutionState nodeState;
  private final EventActions eventActions = EventActions.builder().build();
  private volatile @Nullable ToolConfirmation toolConfirmation;

  public Context(InvocationContext invocationContext, @Nullable NodeExecutionState nodeState) {
    this.invocationContext = Preconditions.checkNotNull(invocationContext);
    this.nodeState = nodeState;
  }

  public InvocationContext invocationContext() {
    return invocationContext;
  }

  /** The state of the node attempt this context belongs to. */
  public NodeExecutionState requireNodeState() {
    Preconditions.checkState(nodeState != null, "This context belongs to no node run.");
    return nodeState;
  }

  /** The actions that leave with the node's next event; the same object on every call. */
  public EventActions eventActions() {
    return eventActions;
  }

  /** The session state; a put is checked against the state schema and sent with the next event. */
  public State state() {
    return new State(
        invocationContext.session().state(),
        eventActions.stateDelta(),
        requireNodeState().stateSchema().orElse(null));
  }

  /** The answers to the node's requests for input, by interrupt id. */
  public Map<String, @Nullable Object> resumeInputs() {
    return requireNodeState().resumeInputs();
  }

  /** The person's answer to the node's confirmation request, once it has one. */
  public Optional<ToolConfirmation> toolConfirmation() {
    return Optional.ofNullable(toolConfirmation);
  }

  public void toolConfirmation(ToolConfirmation toolConfirmation) {
    this.toolConfirmation = Preconditions.checkNotNull(toolConfirmation);
  }

  /**
   * Sends {@code event}, which must carry no output, before the node's output; a complete event
   * returns once it is stored. Returns false when the body is not running.
   */
  public boolean emit(Event event) {
    return requireNodeState().emitFromBody(event);
  }

  /**
   * Runs {@code node} as a child of this node and gives its output. Calls with the same node name
   * and run id share one run; a child that waits pauses this node too.
   */
  public Maybe<Object> runNode(Node node, @Nullable Object input, RunNodeConfig config) {
    return NodeRunner.runChild(this, node, input, config);
  }
}
