/*
 * A node that runs a graph of nodes: edges from Start lead to the first nodes, each node's output
 * feeds the nodes its edges (and routes) select, and the one terminal output becomes the
 * workflow's output. Each run drives a fresh Scheduler.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A graph of nodes run as one node. */
@Experimental
public final class Workflow extends BaseNode {

  private final Graph graph;
  private final @Nullable Integer maxConcurrency;

  private Workflow(Builder builder) {
    // A workflow reruns on resume, so its scheduler can resume the children that wait; it reports
    // its output through the scheduler rather than waiting for one.
    super(
        builder.name,
        "",
        true,
        false,
        NodeConfig.builder().build(),
        builder.inputSchema,
        builder.outputSchema,
        builder.stateSchema);
    this.maxConcurrency = builder.maxConcurrency;
    this.graph = Graph.create(builder.name, builder.edges);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The edges of the workflow's graph, in declaration order. */
  public ImmutableList<Edge> edges() {
    return graph.edges();
  }

  /** The most nodes that run at once, if capped. */
  public Optional<Integer> maxConcurrency() {
    return Optional.ofNullable(maxConcurrency);
  }

  @Override
  public Flowable<?> runNode(Context context, @Nullable Object input) {
    // The scheduler records the output, failure and interrupts in the context's node state, so the
    // run emits no items of its own.
    return Flowable.defer(() -> new Scheduler(this, graph, context).run(input).toFlowable());
  }

  /** Builder for {@link Workflow}; a name and at least one edge from {@link Start} are required. */
  public static final class Builder {
    private @Nullable String name;
    private final List<Edge> edges = new ArrayList<>();
    private @Nullable Integer maxConcurrency;
    private @Nullable Schema inputSchema;
    private @Nullable Schema outputSchema;
    private @Nullable Schema stateSchema;

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder name(String name) {
      NodeNames.validate(name);
      this.name = name;
      return this;
    }

    /** Adds edges, in order. */
    @CanIgnoreReturnValue
    public Builder edges(Edge... edges) {
      this.edges.addAll(Arrays.asList(edges));
      return this;
    }

    /** Adds an edge from {@code from} to {@code to} that fires on any of {@code routes}, or always. */
    @CanIgnoreReturnValue
    public Builder edge(Node from, Node to, Route... routes) {
      this.edges.add(Edge.of(from, to, routes));
      return this;
    }

    /** Caps how many nodes run at once; at least 1. */
    @CanIgnoreReturnValue
    public Builder maxConcurrency(int maxConcurrency) {
      if (maxConcurrency < 1) {
        throw new WorkflowConfigurationException(
            "maxConcurrency must be at least 1, but was " + maxConcurrency + ".");
      }
      this.maxConcurrency = maxConcurrency;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder inputSchema(@Nullable Schema inputSchema) {
      this.inputSchema = inputSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder outputSchema(@Nullable Schema outputSchema) {
      this.outputSchema = outputSchema;
      return this;
    }

    /** The schema that state writes of this workflow's nodes must follow. */
    @CanIgnoreReturnValue
    public Builder stateSchema(@Nullable Schema stateSchema) {
      this.stateSchema = stateSchema;
      return this;
    }

    /**
     * Builds and validates the workflow.
     *
     * @throws GraphValidationException when the graph is not valid
     */
    public Workflow build() {
      Preconditions.checkState(name != null, "Workflow.Builder requires name to be set.");
      return new Workflow(this);
    }
  }
}
