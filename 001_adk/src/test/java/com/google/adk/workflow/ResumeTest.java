/*
 * Runs workflows over two turns on one session: a pause for a person's answer, a confirmation, a
 * resumable run with checkpoints, and a run again after a failure.
 */
package com.google.adk.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.adk.events.Event;
import com.google.adk.tools.ToolConfirmation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * JUnit Jupiter makes a new instance for each test method by default, so upperRuns starts at zero
 * in every test that reads it.
 */
class ResumeTest {
  /**
   * Counts calls of the upper body across both turns of a test. Asserting 1 after a second turn
   * shows that a node finished on the first turn is not run again.
   */
  private final AtomicInteger upperRuns = new AtomicInteger();

  /**
   * Builds root as Start to upper to ask. Traced with "hi": upper gives "HI", and ask's first run
   * finds no answer under "q" and pauses with payload {"seen": "HI"}. After the answer {"name":
   * "Ann"}, ask reruns and returns "HI Ann".
   */
  private Workflow withAsk() {
    FunctionNode<String, String> upper =
        FunctionNodes.of("upper", String.class, String.class, (ctx, in) -> {
          upperRuns.incrementAndGet();
          return in.toUpperCase();
        });
    FunctionNode<String, String> ask =
        FunctionNodes.builder(String.class, String.class)
            .name("ask")
            .rerunOnResume(true)
            .body((ctx, in) -> {
              // resumeInputs holds answers keyed by interrupt id, so null here marks the run
              // before any answer.
              Object answer = ctx.resumeInputs().get("q");
              return answer == null
                  ? FunctionNodes.requestInput("q", "Name?", Map.of("seen", in))
                  : in + " " + ((Map<?, ?>) answer).get("name");
            })
            .build();
    return Workflow.builder().name("root").edge(Start.INSTANCE, upper).edge(upper, ask).build();
  }

  @Test
  void asksAndResumesWithTheAnswer() {
    Host host = new Host();
    Workflow root = withAsk();

    List<Event> first = host.send(root, "hi");
    // The pause shows up as an event with a pending long-running call whose id is the interrupt id
    // and whose args carry the payload under "payload".
    Event request =
        first.stream().filter(Event::hasPendingLongRunningToolCall).findFirst().orElseThrow();
    assertEquals("q", request.functionCalls().get(0).id().orElseThrow());
    assertEquals(
        Optional.of(Map.of("seen", "HI")),
        request.functionCalls().get(0).args().map(a -> a.get("payload")));
    assertEquals(Optional.empty(), Host.output(first, "root@1"));

    // Host.answer stores the function response and reruns the same invocation with the first
    // message; upper's earlier result is reused, which the count of 1 checks.
    List<Event> second = host.answer(root, "q", Map.of("name", "Ann"));
    assertEquals(Optional.of("HI Ann"), Host.output(second, "root@1"));
    assertEquals(1, upperRuns.get());
  }

  /**
   * Two branches leave Start: summary finishes on the first turn while notify waits. The answer
   * must still reach notify beside its ended sibling, and notify's state write must land in the
   * session.
   */
  @Test
  void answerReachesAWaitingBranchBesideAFinishedOne() {
    FunctionNode<String, String> summary =
        FunctionNodes.of("summary", String.class, String.class, (ctx, in) -> "sum " + in);
    FunctionNode<String, String> notify =
        FunctionNodes.builder(String.class, String.class)
            .name("notify")
            .rerunOnResume(true)
            .body((ctx, in) -> {
              Object answer = ctx.resumeInputs().get("notify_q");
              if (answer == null) {
                return FunctionNodes.requestInput("notify_q", "Send?", null);
              }
              ctx.state().put("sent", answer);
              return null;
            })
            .build();
    Workflow root =
        Workflow.builder()
            .name("root")
            .edge(Start.INSTANCE, summary)
            .edge(Start.INSTANCE, notify)
            .build();
    Host host = new Host();
    host.resumable = true;

    host.send(root, "hi");
    List<Event> second = host.answer(root, "notify_q", Map.of("ok", true));
    assertEquals(Map.of("ok", true), host.session.state().get("sent"));
    assertTrue(second.get(second.size() - 1).actions().endOfAgent());
  }

  @Test
  void confirmationRunsRejectsOrRefusesTheBody() {
    // The interrupt id this test expects for approve's confirmation: a prefix, then the node's run
    // path root@1/approve@1.
    String id = "wf_tool_confirmation:root@1/approve@1";
    AtomicReference<ToolConfirmation> seen = new AtomicReference<>();
    AtomicInteger bodyRuns = new AtomicInteger();
    FunctionNode<String, String> approve =
        FunctionNodes.builder(String.class, String.class)
            .name("approve")
            .requireConfirmation((ctx, in) -> !in.equals("ok"))
            .body((ctx, in) -> {
              bodyRuns.incrementAndGet();
              seen.set(ctx.toolConfirmation().orElse(null));
              return "done " + in;
            })
            .build();
    Workflow root = Workflow.builder().name("root").edge(Start.INSTANCE, approve).build();

    // Four hosts, one per outcome. "ok" needs no confirmation. A confirmed answer runs the body
    // and hands it the ToolConfirmation. A rejection gives an error map as output without running
    // the body. A response lacking "confirmed" throws WorkflowDataException. The body therefore
    // runs twice, for "ok" and for the confirmed "x".
    assertEquals(Optional.of("done ok"), Host.output(new Host().send(root, "ok"), "root@1"));
    Host yes = new Host();
    List<Event> first = yes.send(root, "x");
    assertTrue(
        first.stream()
            .anyMatch(e -> e.longRunningToolIds().map(s -> s.contains(id)).orElse(false)));
    assertEquals(Optional.empty(), Host.output(first, "root@1"));
    assertEquals(
        Optional.of("done x"),
        Host.output(yes.answer(root, id, Map.of("confirmed", true)), "root@1"));
    assertTrue(seen.get().confirmed());
    Host no = new Host();
    no.send(root, "x");
    assertEquals(
        Optional.of(Map.of("error", "This tool call is rejected.")),
        Host.output(no.answer(root, id, Map.of("confirmed", false)), "root@1"));
    Host odd = new Host();
    odd.send(root, "x");
    assertThrows(WorkflowDataException.class, () -> odd.answer(root, id, Map.of("approved", true)));
    assertEquals(2, bodyRuns.get());
  }

  @Test
  void resumableRunsSendCheckpointsAndEndOfAgent() {
    // Runs the same two-turn flow both ways. Checkpoints (agentState) appear only when resumable,
    // the paused first turn never ends the agent, and the second turn's last event ends it only
    // when resumable.
    for (boolean resumable : new boolean[] {true, false}) {
      Host host = new Host();
      host.resumable = resumable;
      Workflow root = withAsk();
      List<Event> first = host.send(root, "hi");
      List<Event> second = host.answer(root, "q", Map.of("name", "Ann"));
      assertEquals(resumable, first.stream().anyMatch(e -> e.actions().agentState().isPresent()));
      assertFalse(first.stream().anyMatch(e -> e.actions().endOfAgent()));
      assertEquals(resumable, second.get(second.size() - 1).actions().endOfAgent());
      if (resumable) {
        // The latest checkpoint of the first turn has upper completed and ask waiting; after the
        // answer, ask is completed.
        Map<String, Object> nodes = lastNodes(first);
        assertEquals("completed", ((Map<?, ?>) nodes.get("upper")).get("status"));
        assertEquals("waiting", ((Map<?, ?>) nodes.get("ask")).get("status"));
        assertEquals("completed", ((Map<?, ?>) lastNodes(second).get("ask")).get("status"));
      }
    }
  }

  /**
   * Reads the "nodes" map of the last event carrying agentState: reduce keeps the later of each
   * pair, and orElseThrow fails the test when no checkpoint was sent.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> lastNodes(List<Event> events) {
    return events.stream()
        .flatMap(e -> e.actions().agentState().stream())
        .map(s -> (Map<String, Object>) s.get("nodes"))
        .reduce((a, b) -> b)
        .orElseThrow();
  }

  /**
   * flaky throws on its first call only. The first send fails after upper has finished and Host
   * has stored upper's event. A retry on the same invocation id turn-1 then replays upper (one
   * run) and runs flaky again (two runs), giving "HI!".
   */
  @Test
  void runAgainAfterFailureReplaysFinishedNodes() {
    AtomicInteger flakyRuns = new AtomicInteger();
    FunctionNode<String, String> upper =
        FunctionNodes.of("upper", String.class, String.class, (ctx, in) -> {
          upperRuns.incrementAndGet();
          return in.toUpperCase();
        });
    FunctionNode<String, String> flaky =
        FunctionNodes.of("flaky", String.class, String.class, (ctx, in) -> {
          if (flakyRuns.incrementAndGet() == 1) {
            throw new IllegalStateException("down");
          }
          return in + "!";
        });
    Workflow root =
        Workflow.builder().name("root").edge(Start.INSTANCE, upper).edge(upper, flaky).build();
    Host host = new Host();

    assertThrows(RuntimeException.class, () -> host.send(root, "hi"));
    List<Event> second = host.retry(root, Host.text("hi"));
    assertEquals(Optional.of("HI!"), Host.output(second, "root@1"));
    assertEquals(1, upperRuns.get());
    assertEquals(2, flakyRuns.get());
  }
}
