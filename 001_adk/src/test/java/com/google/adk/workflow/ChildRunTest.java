/*
 * Runs child nodes from bodies, parallel workers, retries, timeouts and hand-offs through workflows.
 */
package com.google.adk.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.adk.agents.Context;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Drives small workflows through Host and checks how nodes run other nodes: child runs started
 * from a body with ctx.runNode, ParallelWorkers fanning an array out to a worker, retries under a
 * RetryConfig, attempt timeouts, and hand-off through transferToAgent. Outputs are read by node
 * path, and failures are checked both as thrown exceptions and as session events carrying an error
 * code.
 */
class ChildRunTest {

  /**
   * Chains the nodes in a line from Start under a workflow named root, so the last node's output
   * becomes the workflow's.
   */
  private static Workflow flow(Node... chain) {
    Workflow.Builder builder = Workflow.builder().name("root");
    Node from = Start.INSTANCE;
    for (Node node : chain) {
      builder.edge(from, node);
      from = node;
    }
    return builder.build();
  }

  /**
   * The rerun flag decides whether the body may start child runs at all, as the last case of
   * bodyRunsChildNodes shows.
   */
  private static FunctionNode<String, String> caller(boolean rerun, NodeBody<String, String> body) {
    return FunctionNodes.builder(String.class, String.class)
        .name("caller").rerunOnResume(rerun).body(body).build();
  }

  @Test
  void bodyRunsChildNodes() {
    AtomicInteger childRuns = new AtomicInteger();
    FunctionNode<String, String> child =
        FunctionNodes.of("child", String.class, String.class, (ctx, in) -> {
          childRuns.incrementAndGet();
          return in + "!";
        });
    FunctionNode<String, String> failing =
        FunctionNodes.of("failing", String.class, String.class, (ctx, in) -> {
          throw new IllegalStateException("boom");
        });
    // Both child calls share run id x, so the second returns the first's result "hi!" instead of
    // running on "other", and childRuns stays at 1.
    RunNodeConfig shared = RunNodeConfig.builder().runId("x").build();
    FunctionNode<String, String> caller = caller(true, (ctx, in) -> {
      Object first = ctx.runNode(child, in, shared).blockingGet();
      Object second = ctx.runNode(child, "other", shared).blockingGet();
      // A failing child surfaces as DynamicNodeFailedException, naming the child's full path and
      // carrying its original error.
      DynamicNodeFailedException e = assertThrows(DynamicNodeFailedException.class,
          () -> ctx.runNode(failing, in, RunNodeConfig.builder().build()).blockingGet());
      return first + " " + second + " " + e.errorNodePath() + " " + e.error().getMessage();
    });
    List<Event> events = new Host().send(flow(caller), "hi");
    assertEquals(Optional.of("hi! hi! root@1/caller@1/failing@1 boom"),
        Host.output(events, "root@1/caller@1"));
    assertEquals(1, childRuns.get());

    FunctionNode<String, String> delegating = caller(true, (ctx, in) -> {
      // With useAsOutput the child's output becomes the caller's, so the body returns null yet the
      // workflow outputs "yo!".
      ctx.runNode(child, in, RunNodeConfig.builder().useAsOutput(true).build()).blockingGet();
      return null;
    });
    assertEquals(Optional.of("yo!"), Host.output(new Host().send(flow(delegating), "yo"), "root@1"));

    // With rerunOnResume off, starting a child run is refused with an IllegalStateException.
    FunctionNode<String, String> refused = caller(false,
        (ctx, in) -> (String) ctx.runNode(child, in, RunNodeConfig.builder().build()).blockingGet());
    Exception e = assertThrows(IllegalStateException.class, () -> new Host().send(flow(refused), "hi"));
    assertTrue(e.getMessage().contains("'caller' must rerun on resume"), e.getMessage());
  }

  @Test
  void parallelWorkersFanOutInOrder() {
    AtomicInteger running = new AtomicInteger();
    AtomicInteger peak = new AtomicInteger();
    FunctionNode<Integer, Integer> worker =
        FunctionNodes.of("work", Integer.class, Integer.class, (ctx, in) -> {
          // The 30 ms sleep keeps workers overlapping long enough for the peak count to reach the
          // cap.
          peak.accumulateAndGet(running.incrementAndGet(), Math::max);
          Thread.sleep(30);
          running.decrementAndGet();
          if (in < 0) {
            throw new IllegalArgumentException("negative");
          }
          return in * 10;
        });
    Host host = new Host();
    // The input is an array in JSON text; outputs come back in input order even though two items
    // run at once.
    List<Event> events = host.send(flow(ParallelWorkers.parallelNode(worker, 2)), "[3, 1, 4, 1, 5]");
    assertEquals(Optional.of(List.of(30, 10, 40, 10, 50)), Host.output(events, "root@1"));
    assertEquals(2, peak.get());
    // Each of the five items runs on its own branch, work@1 to work@5, under root@1/work@1.
    assertEquals(Set.of("work@1", "work@2", "work@3", "work@4", "work@5"),
        events.stream().filter(ev -> ev.nodeInfo().get().path().startsWith("root@1/work@1/"))
            .map(ev -> ev.branch().get()).collect(Collectors.toSet()));

    // Without a cap, the failing second item ends the run with its own exception and leaves one
    // error event, at the path of the second worker run.
    Host failing = new Host();
    assertThrows(IllegalArgumentException.class,
        () -> failing.send(flow(ParallelWorkers.parallelNode(worker)), "[1, -2, 3]"));
    assertEquals(List.of("root@1/work@1/work@2"), errorPaths(failing));
  }

  /**
   * Paths of session events that carry an error code, in session order.
   */
  private static List<String> errorPaths(Host host) {
    return host.session.events().stream().filter(ev -> ev.errorCode().isPresent())
        .map(ev -> ev.nodeInfo().get().path()).toList();
  }

  @Test
  void retriesFailedAttemptsOnFreshContexts() {
    List<Context> contexts = new ArrayList<>();
    List<Long> starts = new ArrayList<>();
    // Up to three attempts, 20 ms before the first retry, and only IllegalStateException is
    // retried.
    RetryConfig policy = RetryConfig.builder().maxAttempts(3).initialDelay(Duration.ofMillis(20))
        .retryOn("IllegalStateException").build();
    FunctionNode<String, String> flaky = FunctionNodes.builder(String.class, String.class)
        .name("flaky").config(NodeConfig.builder().retryConfig(policy).build())
        .body((ctx, in) -> {
          contexts.add(ctx);
          starts.add(System.nanoTime());
          if (in.equals("bad")) {
            throw new IllegalArgumentException("not retried");
          }
          // The first two attempts fail, so the third returns "ok3".
          if (contexts.size() < 3) {
            throw new IllegalStateException("try " + contexts.size());
          }
          return in + contexts.size();
        }).build();
    Host host = new Host();
    List<Event> events = host.send(flow(flaky), "ok");
    assertEquals(Optional.of("ok3"), Host.output(events, "root@1"));
    // Each attempt receives a new Context.
    assertEquals(3, new HashSet<>(contexts).size());
    // 20_000_000 ns is 20 ms; the second wait must be at least 40 ms, twice the first.
    assertTrue(starts.get(1) - starts.get(0) >= 20_000_000L);
    assertTrue(starts.get(2) - starts.get(1) >= 40_000_000L);
    // Each failed attempt leaves an error event at the same node path.
    assertEquals(List.of("root@1/flaky@1", "root@1/flaky@1"), errorPaths(host));

    contexts.clear();
    // IllegalArgumentException is not listed in retryOn, so a single attempt runs and its
    // exception ends the run.
    assertThrows(IllegalArgumentException.class, () -> new Host().send(flow(flaky), "bad"));
    assertEquals(1, contexts.size());
  }

  @Test
  void timeoutFailsAndRetriesAnAttempt() {
    AtomicInteger attempts = new AtomicInteger();
    NodeBody<String, String> body = (ctx, in) -> {
      // Only the first attempt sleeps, far past the 50 ms timeout.
      if (attempts.incrementAndGet() == 1) {
        Thread.sleep(5_000);
      }
      return in;
    };
    NodeConfig.Builder config = NodeConfig.builder().timeout(Duration.ofMillis(50));
    FunctionNode<String, String> slow = FunctionNodes.builder(String.class, String.class)
        .name("slow").config(config.build()).body(body).build();
    NodeTimeoutException e =
        assertThrows(NodeTimeoutException.class, () -> new Host().send(flow(slow), "x"));
    assertEquals("slow", e.nodeName());
    assertEquals(Duration.ofMillis(50), e.timeout());
    // PT0.05S is how Duration prints 50 ms.
    assertTrue(e.getMessage().contains("'slow'") && e.getMessage().contains("PT0.05S"));

    attempts.set(0);
    // The shared config builder still holds the 50 ms timeout, so the retried node times out once
    // and then succeeds on its second attempt.
    RetryConfig policy = RetryConfig.builder().initialDelay(Duration.ofMillis(1))
        .retryOn("NodeTimeoutException").build();
    FunctionNode<String, String> retried =
        slow.toBuilder().config(config.retryConfig(policy).build()).build();
    assertEquals(Optional.of("x"), Host.output(new Host().send(flow(retried), "x"), "root@1"));
    assertEquals(2, attempts.get());
  }

  @Test
  void handOffRunsTheNamedNodeInPlaceOfTheHandingNode() {
    // The handing node's output is an event whose transfer target is its own input.
    FunctionNode<String, Event> handing = FunctionNodes.of("a", String.class, Event.class,
        (ctx, in) -> BaseNode.newEventBuilder(ctx.invocationContext())
            .actions(EventActions.builder().transferToAgent(in).build()).build());
    FunctionNode<String, String> b =
        FunctionNodes.of("b", String.class, String.class, (ctx, in) -> "from b");
    FunctionNode<String, String> next =
        FunctionNodes.of("next", String.class, String.class, (ctx, in) -> in + " via next");
    // b is reachable only through an edge tagged "never"; the transfer to "b" runs b in a's place,
    // and b's output then flows along a's edge to next.
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, handing)
        .edge(handing, next).edge(handing, b, new Route.Tag("never")).build();
    List<Event> events = new Host().send(workflow, "b");
    assertEquals(Optional.of("from b via next"), Host.output(events, "root@1"));

    // A name that matches no reachable node fails the run with this exact message.
    Exception e = assertThrows(IllegalArgumentException.class, () -> new Host().send(workflow, "c"));
    assertEquals("Node 'a' transfers to 'c', but no node or agent of that name can be reached from"
        + " it.", e.getMessage());
  }
}
