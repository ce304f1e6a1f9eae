/*
 * Runs workflows end to end through NodeRunner.runRoot, as a host does.
 */
package com.google.adk.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.adk.events.Event;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class WorkflowRunTest {

  @Test
  void twoNodesPassOutputAlong() {
    FunctionNode<String, String> upper = FunctionNodes.of("upper", String.class, String.class, (ctx, in) -> in.toUpperCase());
    FunctionNode<String, Integer> length = FunctionNodes.of("length", String.class, Integer.class, (ctx, in) -> in.length());
    Workflow workflow =
        Workflow.builder().name("root").edge(Start.INSTANCE, upper).edge(upper, length).build();

    List<Event> events = new Host().send(workflow, "hello");

    assertEquals(Optional.of("HELLO"), Host.output(events, "root@1/upper@1"));
    assertEquals(Optional.of(5), Host.output(events, "root@1"));
  }
}
