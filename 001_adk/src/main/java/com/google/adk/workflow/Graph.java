/*
 * A workflow's validated graph: its edges in declaration order and its nodes by name. It answers
 * the scheduler's questions (which nodes an event triggers, which nodes precede a barrier, which
 * nodes end the graph). create checks the graph once, when the workflow is built.
 */
package com.google.adk.workflow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.genai.types.Schema;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The nodes and edges of a workflow. */
final class Graph {

  private final ImmutableList<Edge> edges;
  private final ImmutableMap<String, Node> nodes;

  private Graph(ImmutableList<Edge> edges, ImmutableMap<String, Node> nodes) {
    this.edges = edges;
    this.nodes = nodes;
  }

  /**
   * Builds and checks a graph: it must start from {@link Start} with unrouted edges, every other
   * node needs a valid name held by one node only, each node accepts its outgoing edges, and each
   * edge's source output fits its target's input schema.
   *
   * @throws GraphValidationException when a check fails
   */
  static Graph create(String workflowName, List<Edge> edges) {
    Map<String, Node> nodes = new LinkedHashMap<>();
    for (Edge edge : edges) {
      for (Node node : ImmutableList.of(edge.from(), edge.to())) {
        Node known = nodes.putIfAbsent(node.name(), node);
        if (known != null && known != node) {
          throw invalid(workflowName, "two nodes are named '%s'.", node.name());
        }
        // The start node's name is reserved: the scheduler takes any node so named for the start.
        if (node != Start.INSTANCE
            && (node.name().equals(Start.NAME) || !NodeNames.isValid(node.name()))) {
          throw invalid(workflowName, "node name '%s' is not valid.", node.name());
        }
      }
      if (edge.to() == Start.INSTANCE) {
        throw invalid(workflowName, "an edge leads into the start node.");
      }
      if (edge.from() == Start.INSTANCE && !edge.isUnconditional()) {
        throw invalid(workflowName, "edges from the start node cannot carry routes.");
      }
    }
    if (!nodes.containsKey(Start.NAME)) {
      throw invalid(workflowName, "no edge leaves the start node.");
    }
    Graph graph = new Graph(ImmutableList.copyOf(edges), ImmutableMap.copyOf(nodes));
    for (Node node : graph.nodes.values()) {
      if (node instanceof BaseNode baseNode) {
        baseNode.validateOutgoingEdges(graph.edgesFrom(node.name()));
      }
    }
    graph.edges.forEach(edge -> checkSchemas(workflowName, edge));
    return graph;
  }

  /** Checks that what the edge's source outputs fits what its target takes. */
  private static void checkSchemas(String workflowName, Edge edge) {
    Node target = edge.to();
    Optional<Schema> out = edge.from().outputSchema();
    if (target.requiresAllPredecessors() || out.isEmpty()) {
      return;
    }
    // A parallel node hands each item of its input list to its worker.
    Node worker = ParallelWorkers.unwrap(target);
    if (worker != target) {
      out = out.get().items();
    }
    FunctionNode<?, ?> function = worker instanceof FunctionNode<?, ?> f ? f : null;
    Optional<Schema> in = function != null ? function.edgeInputSchema() : worker.inputSchema();
    if (out.isEmpty() || in.isEmpty()) {
      return;
    }
    boolean closed = function == null || !function.acceptsExtraKeysWithASchema();
    if (!SchemaFit.fits(out.get(), in.get(), closed)) {
      ImmutableSet<String> extra = SchemaFit.extraKeys(out.get(), in.get());
      throw invalid(
          workflowName,
          "the output of node '%s' does not fit the %sinput schema of node '%s'%s.",
          edge.from().name(),
          function != null && function.edgeInputSchemaInferred() ? "inferred " : "",
          target.name(),
          extra.isEmpty() ? "" : " (undeclared keys: " + String.join(", ", extra) + ")");
    }
  }

  private static GraphValidationException invalid(
      String workflowName, String message, Object... args) {
    return new GraphValidationException(
        "Workflow '" + workflowName + "': " + String.format(message, args));
  }

  ImmutableList<Edge> edges() {
    return edges;
  }

  /** The node named {@code name}. */
  Node node(String name) {
    Node node = nodes.get(name);
    if (node == null) {
      throw new IllegalArgumentException("No node named '" + name + "' in the graph.");
    }
    return node;
  }

  /** The edges that leave the node named {@code name}, in declaration order. */
  ImmutableList<Edge> edgesFrom(String name) {
    return edges.stream()
        .filter(edge -> edge.from().name().equals(name))
        .collect(ImmutableList.toImmutableList());
  }

  /** The nodes, the start node aside, that no edge leaves; their output is the workflow's. */
  ImmutableSet<String> terminalNodeNames() {
    return nodes.keySet().stream()
        .filter(name -> !name.equals(Start.NAME) && edgesFrom(name).isEmpty())
        .collect(ImmutableSet.toImmutableSet());
  }

  /**
   * The targets the node named {@code name} triggers when it selected {@code selected}:
   * unconditional edges always fire, a routed edge fires when it carries a selected route, and a
   * {@link Route.Default} edge fires only when no routed edge did.
   */
  ImmutableList<String> nodesTriggeredBy(String name, List<Route> selected) {
    Set<String> targets = new LinkedHashSet<>();
    Set<String> defaults = new LinkedHashSet<>();
    boolean routedMatch = false;
    for (Edge edge : edgesFrom(name)) {
      if (edge.isUnconditional()) {
        targets.add(edge.to().name());
        continue;
      }
      if (edge.routes().stream().anyMatch(route -> route != Route.Default.INSTANCE && selected.contains(route))) {
        targets.add(edge.to().name());
        routedMatch = true;
      }
      if (edge.routes().contains(Route.Default.INSTANCE)) {
        defaults.add(edge.to().name());
      }
    }
    if (!routedMatch) {
      targets.addAll(defaults);
    }
    return ImmutableList.copyOf(targets);
  }

  /** The sources of every edge into the node named {@code name}, in edge order. */
  ImmutableSet<String> predecessorsOf(String name) {
    return edges.stream()
        .filter(edge -> edge.to().name().equals(name))
        .map(edge -> edge.from().name())
        .collect(ImmutableSet.toImmutableSet());
  }
}
