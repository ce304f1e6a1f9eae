/*
 * The scheduler's mutable record of one node in a workflow run: its status and, while it waits,
 * the interrupt ids it waits on. toCheckpoint gives the form stored in agent state.
 */
package com.google.adk.workflow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/** A node's progress in a workflow run. */
final class NodeState {
  NodeStatus status;
  List<String> interrupts = ImmutableList.of();

  NodeState(NodeStatus status) {
    this.status = status;
  }

  /** The checkpoint form: the status in lower case and, while waiting, the interrupt ids. */
  Object toCheckpoint() {
    String name = status.name().toLowerCase(java.util.Locale.ROOT);
    return interrupts.isEmpty()
        ? ImmutableMap.of("status", name)
        : ImmutableMap.of("status", name, "interrupts", ImmutableList.copyOf(interrupts));
  }
}
