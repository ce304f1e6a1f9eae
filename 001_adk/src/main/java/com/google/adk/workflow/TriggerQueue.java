/*
 * The scheduler's queue of pending triggers: first in, first out for each node, with nodes in
 * the order their first pending trigger arrived. Used only from the scheduler's loop.
 */
package com.google.adk.workflow;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

/** Pending triggers per node. */
final class TriggerQueue {
  private final Map<String, Queue<Trigger>> queues = new LinkedHashMap<>();

  void enqueue(String nodeName, Trigger trigger) {
    queues.computeIfAbsent(nodeName, name -> new ArrayDeque<>()).add(trigger);
  }

  /** A snapshot of the names with pending triggers, so the caller may poll while iterating. */
  ImmutableList<String> queuedNodeNames() {
    return ImmutableList.copyOf(queues.keySet());
  }

  Optional<Trigger> poll(String nodeName) {
    Queue<Trigger> queue = queues.get(nodeName);
    if (queue == null) {
      return Optional.empty();
    }
    Trigger trigger = queue.poll();
    if (queue.isEmpty()) {
      queues.remove(nodeName);
    }
    return Optional.ofNullable(trigger);
  }
}
