/*
 * Wraps a workflow Node as a BaseAgent that copies the node's name and description and hands the
 * node back through node(). Every run path, public or Impl, returns a Flowable that fails on
 * subscription instead of executing anything, so the view can be listed and named like an agent
 * but never run.
 */
package com.google.adk.agents;

import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.workflow.Node;
import com.google.common.base.Preconditions;

import io.reactivex.rxjava3.core.Flowable;

/**
 * Agent that stands in for a workflow {@link Node}, taking over its name and description.
 *
 * <p>It never runs: every run method fails with an {@link UnsupportedOperationException}.
 */
@Experimental
public final class NodeViewAgent extends BaseAgent {

  private final Node node;

  public NodeViewAgent(Node node) {
    super(node.name(), node.description(), null, null, null);
    // Rejects wrapping another view, so a view never wraps a view; the check runs after super, so
    // a null node fails first with a NullPointerException from node.name().
    Preconditions.checkArgument(
        !(node instanceof NodeViewAgent), "A node view agent needs no node view.");
    this.node = node;
  }

  public Node node() {
    return node;
  }

  @Override
  public Flowable<Event> runAsync(InvocationContext parentContext) {
    return Flowable.error(neverRuns());
  }

  @Override
  public Flowable<Event> runLive(InvocationContext parentContext) {
    return Flowable.error(neverRuns());
  }

  @Override
  protected Flowable<Event> runAsyncImpl(InvocationContext invocationContext) {
    return Flowable.error(neverRuns());
  }

  @Override
  protected Flowable<Event> runLiveImpl(InvocationContext invocationContext) {
    return Flowable.error(neverRuns());
  }

  /**
   * Builds a fresh exception per call and names this agent, whose name equals the wrapped node's;
   * callers see it as a Flowable error, not as a thrown exception.
   */
  private UnsupportedOperationException neverRuns() {
    return new UnsupportedOperationException(
        "A node view agent never runs; it stands in for node '" + name() + "'.");
  }
}
