/*
 * Follows hand-offs: when a node's own event sets transferToAgent, the named agent runs next and
 * its result counts as the handing node's completion. The name is looked up from the handing
 * node outward: its own children (a workflow's graph nodes, an agent's sub-agents), then the node
 * itself, then the same at each enclosing caller.
 */
package com.google.adk.workflow;

import com.google.adk.agents.BaseAgent;
import com.google.adk.agents.Context;
import com.google.adk.agents.NodeViewAgent;

import io.reactivex.rxjava3.core.Single;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Where a hand-off goes.
 *
 * @param agent the node to run next
 * @param parent the context to run it under, or null to run it beside the root
 */
record TransferTarget(Node agent, @Nullable Context parent) {

  /**
   * Whether a transfer recorded by {@code node} is followed. A workflow's transfers belong to the
   * children that made them, so a workflow never hands off itself.
   */
  static boolean handsOff(Node node) {
    return !(node instanceof Workflow);
  }

  /**
   * Follows the transfers that start at {@code first}, the context {@code node} finished with,
   * running each target through {@code hop}, and gives the last context. A run that failed or
   * waits hands nothing off.
   */
  static Single<Context> followHandoffs(
      Node node, Context first, Function<TransferTarget, Single<Context>> hop) {
    return Single.defer(
        () -> {
          NodeExecutionState state = first.requireNodeState();
          Optional<String> transfer = first.eventActions().transferToAgent();
          if (!handsOff(node)
              || transfer.isEmpty()
              || state.failure().isPresent()
              || !state.interruptIds().isEmpty()) {
            return Single.just(first);
          }
          TransferTarget target = resolve(transfer.get(), first);
          return hop.apply(target).flatMap(next -> followHandoffs(target.agent(), next, hop));
        });
  }

  /** Finds the node named {@code name} as seen from the run of {@code from}. */
  private static TransferTarget resolve(String name, Context from) {
    for (Context context = from; context != null; ) {
      NodeExecutionState state = context.requireNodeState();
      Context parent = state.parent().orElse(null);
      Optional<Node> child = children(state.node()).filter(n -> n.name().equals(name)).findFirst();
      if (child.isPresent()) {
        return new TransferTarget(child.get(), context);
      }
      if (state.node().name().equals(name)) {
        return new TransferTarget(state.node(), parent);
      }
      context = parent;
    }
    throw new IllegalArgumentException(
        "Node '"
            + from.requireNodeState().node().name()
            + "' transfers to '"
            + name
            + "', but no node or agent of that name can be reached from it.");
  }

  /** A workflow's graph nodes, or an agent's sub-agents with node views unwrapped. */
  private static Stream<Node> children(Node node) {
    if (node instanceof Workflow workflow) {
      return workflow.edges().stream().map(Edge::to).distinct();
    }
    if (node instanceof BaseAgent agent) {
      return agent.subAgents().stream()
          .map(sub -> sub instanceof NodeViewAgent view ? view.node() : (Node) sub);
    }
    return Stream.empty();
  }
}
