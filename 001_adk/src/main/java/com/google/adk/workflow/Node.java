/*
 * A node of a workflow graph: something with a name that runs on an input and emits events or
 * values. Agents and the workflow's own node classes are nodes; the runner wraps any other Node
 * in a BaseNode.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A unit of work in a workflow graph. */
@Experimental
public interface Node {

  String name();

  String description();

  /** Whether a resumed run runs this node's body again, so it can read the answers it asked for. */
  boolean rerunOnResume();

  /** Whether the node keeps waiting until it produces an output. */
  boolean waitForOutput();

  NodeConfig config();

  Optional<Schema> inputSchema();

  Optional<Schema> outputSchema();

  Optional<Schema> stateSchema();

  /** Whether the node runs only once every predecessor has completed. */
  boolean requiresAllPredecessors();

  /**
   * Runs the node on {@code input}. The flow emits {@link com.google.adk.events.Event}s and
   * values; a value is the node's output.
   */
  Flowable<?> runNode(Context context, @Nullable Object input);
}
