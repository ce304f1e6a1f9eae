/*
 * Builds workflow graphs and runs them end to end through NodeRunner.runRoot.
 */
package com.google.adk.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.google.adk.agents.Context;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;
import com.google.adk.sessions.StateSchemaException;
import com.google.genai.types.FinishReason;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Each test runs through Host, which stores every processed event in its session, so a failure can
 * be checked in the session as well as through the thrown exception.
 */
class WorkflowGraphTest {

  /**
   * Target for decoding the JSON text given as greet's input.
   */
  record Person(String name, int age) {}

  /**
   * Target for the join's output map, read through its "left" and "right" keys.
   */
  record Pair(String left, String right) {}

  /**
   * Prefixes the node's name, so a chain shows its path in the output: split then left gives
   * "left:split:x".
   */
  private static FunctionNode<String, String> echo(String name) {
    return FunctionNodes.of(name, String.class, String.class, (ctx, in) -> name + ":" + in);
  }

  private static Schema schema(Type.Known type) {
    return Schema.builder().type(type).build();
  }

  /**
   * Finds the error event a failing run stored; Host appends it like any other event.
   */
  private static Optional<Event> errorEvent(Host host) {
    return host.session.events().stream().filter(e -> e.errorCode().isPresent()).findFirst();
  }

  @Test
  void buildValidatesGraphAndOutgoingEdges() {
    List<Collection<Edge>> seen = new ArrayList<>();
    // A node that records each edge list passed to validateOutgoingEdges and rejects more than one
    // outgoing edge; its body passes its input through.
    BaseNode probe =
        new BaseNode("probe", "", false, false, NodeConfig.builder().build(), null, null, null) {
          @Override
          protected void validateOutgoingEdges(Collection<Edge> edges) {
            seen.add(edges);
            if (edges.size() > 1) {
              throw new GraphValidationException("probe takes one edge");
            }
          }

          @Override
          public Flowable<?> runNode(Context ctx, Object in) {
            return Flowable.just(in);
          }
        };
    FunctionNode<String, String> a = echo("a");
    FunctionNode<String, String> b = echo("b");
    Edge out = Edge.of(probe, a);
    Workflow workflow =
        Workflow.builder().name("w").edge(Start.INSTANCE, probe).edges(out).maxConcurrency(2)
            .inputSchema(schema(Type.Known.STRING)).outputSchema(schema(Type.Known.STRING))
            .stateSchema(schema(Type.Known.OBJECT)).build();
    // Building called the check once, with probe's single outgoing edge.
    assertEquals(List.of(List.of(out)), seen);
    assertEquals(Optional.of(2), workflow.maxConcurrency());
    // "hi" passes probe unchanged, then a makes "a:hi", the output of run w@1.
    assertEquals(Optional.of("a:hi"), Host.output(new Host().send(workflow, "hi"), "w@1"));

    // Each build below is rejected: probe with two outgoing edges, a graph with no edge from
    // Start, an edge into Start, two distinct nodes both named "a", a tagged edge from Start, and
    // a tagged edge from a node given Start's name.
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(Start.INSTANCE, probe).edge(probe, a).edge(probe, b).build());
    assertThrows(GraphValidationException.class, () -> Workflow.builder().name("w").edge(a, b).build());
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(Start.INSTANCE, a).edge(a, Start.INSTANCE).build());
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(Start.INSTANCE, a).edge(a, echo("a")).build());
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(Start.INSTANCE, a, new Route.Tag("x")).build());
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(echo(Start.NAME), a, new Route.Tag("x")).build());
    FunctionNode<Integer, Integer> number = FunctionNodes.of("n", Integer.class, Integer.class, (c, i) -> i);
    // String output feeding an Integer input is also rejected when building.
    assertThrows(GraphValidationException.class,
        () -> Workflow.builder().name("w").edge(Start.INSTANCE, a).edge(a, number).build());
    // These two fail as soon as the builder gets the value, before build().
    assertThrows(IllegalArgumentException.class, () -> Workflow.builder().name("w.x"));
    assertThrows(WorkflowConfigurationException.class, () -> Workflow.builder().maxConcurrency(0));
  }

  @Test
  void runPassesDecodedOutputsAndStampsEvents() {
    FunctionNode<Person, String> greet =
        FunctionNodes.of("greet", Person.class, String.class, (ctx, p) -> p.name() + " is " + p.age());
    FunctionNode<String, Integer> length =
        FunctionNodes.of("length", String.class, Integer.class, (ctx, s) -> s.length());
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, greet).edge(greet, length)
        .outputSchema(schema(Type.Known.INTEGER)).build();

    // The JSON text is decoded into Person for greet: ada and 3 give "ada is 3", then length gives
    // 8, which fits the INTEGER output schema.
    List<Event> events = new Host().send(workflow, "{\"name\": \"ada\", \"age\": 3}");

    assertEquals(Optional.of("ada is 3"), Host.output(events, "root@1/greet@1"));
    assertEquals(Optional.of(8), Host.output(events, "root@1"));
    // The first event is greet's, on the main line (no branch), carrying its full run path.
    Event first = events.get(0);
    assertEquals("greet", first.author());
    assertEquals("turn-1", first.invocationId());
    assertEquals(Optional.empty(), first.branch());
    assertEquals("root@1/greet@1", first.nodeInfo().get().path());

    // Ending at greet, the workflow's String output fails the INTEGER output schema.
    Workflow wrongOutput = Workflow.builder().name("root").edge(Start.INSTANCE, greet)
        .outputSchema(schema(Type.Known.INTEGER)).build();
    assertTrue(assertThrows(IllegalArgumentException.class,
        () -> new Host().send(wrongOutput, "{\"name\": \"a\", \"age\": 1}")).getMessage()
        .contains("output of workflow 'root'"));
    // Two nodes with no successor: the build succeeds but the run fails, storing an error event
    // whose code is the exception's simple name.
    Workflow twoEnds =
        Workflow.builder().name("root").edge(Start.INSTANCE, echo("a")).edge(Start.INSTANCE, echo("b")).build();
    Host host = new Host();
    assertThrows(WorkflowConfigurationException.class, () -> host.send(twoEnds, "x"));
    assertEquals(Optional.of(new FinishReason("WorkflowConfigurationException")),
        errorEvent(host).flatMap(Event::errorCode));
  }

  /**
   * With PortScalars registered, a null inside an int array still fails decoding.
   */
  @Test
  void primitiveArrayRefusesNullElementWhateverTheNullFeatureSays() {
    ObjectMapper mapper = new ObjectMapper().registerModule(PortScalars.module());
    assertThrows(MismatchedInputException.class, () -> mapper.readValue("[1, null]", int[].class));
  }

  @Test
  void routesSelectEdges() {
    List<String> ran = new CopyOnWriteArrayList<>();
    // Routes by input: "tiny" sets Flag(true), and anything else sets a Tag holding the input
    // itself.
    FunctionNode<String, Event> router = FunctionNodes.of("router", String.class, Event.class,
        (ctx, in) -> Event.builder().output(in)
            .actions(EventActions.builder().route(List.of(
                in.equals("tiny") ? new Route.Flag(true) : new Route.Tag(in))).build()).build());
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, router)
        .edge(router, echo("big"), new Route.Tag("big"))
        .edge(router, echo("small"), new Route.Tag("small"), new Route.Flag(true))
        .edge(router, echo("other"), Route.Default.INSTANCE)
        .edge(router, FunctionNodes.of("audit", String.class, Void.class, (ctx, in) -> { ran.add(in); return null; }))
        .build();

    // Traces: "big" matches Tag big; "tiny" matches small's Flag(true); "huge" matches no tag and
    // falls to Default, so other runs. audit ran for all three, in order.
    assertEquals(Optional.of("big:big"), Host.output(new Host().send(workflow, "big"), "root@1"));
    assertEquals(Optional.of("small:tiny"), Host.output(new Host().send(workflow, "tiny"), "root@1"));
    assertEquals(Optional.of("other:huge"), Host.output(new Host().send(workflow, "huge"), "root@1"));
    assertEquals(List.of("big", "tiny", "huge"), ran);
  }

  @Test
  void fanOutRunsOnSubBranchesAndJoinWaitsForAll() {
    FunctionNode<String, String> split = echo("split");
    FunctionNode<String, String> left = echo("left");
    FunctionNode<String, String> right = echo("right");
    JoinNode join = JoinNode.create("join");
    FunctionNode<Pair, String> end =
        FunctionNodes.of("end", Pair.class, String.class, (ctx, p) -> p.left() + "+" + p.right());
    // Fan-out from split to left and right, joined before end. The join's output is a map keyed by
    // predecessor name, which end reads as a Pair.
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, split)
        .edge(split, left).edge(split, right).edge(left, join).edge(right, join).edge(join, end).build();

    List<Event> events = new Host().send(workflow, "x");

    assertEquals(Optional.of("left:split:x+right:split:x"), Host.output(events, "root@1"));
    assertEquals(Optional.of(Map.of("left", "left:split:x", "right", "right:split:x")),
        Host.output(events, "root@1/join@1"));
    // Nodes after a fan-out run on their own branch, named by their run, here right@1.
    assertEquals(Optional.of("right@1"), events.stream()
        .filter(e -> e.author().equals("right")).findFirst().flatMap(Event::branch));

    // Three workers lead from Start into the join with maxConcurrency 2. Each sleeps 200 ms while
    // most keeps the peak of running, which must reach 2 and not 3.
    AtomicInteger running = new AtomicInteger();
    AtomicInteger most = new AtomicInteger();
    // join and end are the node objects from the first graph, reused in this one.
    Workflow.Builder capped = Workflow.builder().name("root").maxConcurrency(2).edge(join, end);
    for (String name : List.of("left", "right", "third")) {
      FunctionNode<String, String> worker = FunctionNodes.of(name, String.class, String.class, (ctx, in) -> {
        most.accumulateAndGet(running.incrementAndGet(), Math::max);
        Thread.sleep(200);
        running.decrementAndGet();
        return in;
      });
      capped.edge(Start.INSTANCE, worker).edge(worker, join);
    }
    assertEquals(Optional.of("x+x"), Host.output(new Host().send(capped.build(), "x"), "root@1"));
    assertEquals(2, most.get());
  }

  @Test
  void bodyEmitsEventsWritesStateAndChecksInput() {
    Schema stateSchema = Schema.builder().type(Type.Known.OBJECT)
        .properties(Map.of("count", schema(Type.Known.INTEGER))).build();
    // Emits a note before returning, and writes count as the input's length, or as a string for
    // "bad", which the state schema refuses.
    FunctionNode<String, String> work = FunctionNodes.of("work", String.class, String.class, (ctx, in) -> {
      ctx.emit(Event.builder().id("note").content(Host.text("working")).build());
      ctx.state().put("count", in.equals("bad") ? "many" : in.length());
      return "done";
    });
    Workflow workflow =
        Workflow.builder().name("root").edge(Start.INSTANCE, work).stateSchema(stateSchema).build();
    Host host = new Host();

    List<Event> events = host.send(workflow, "hello");

    // The emitted note comes before the output event, and "hello" stores count 5.
    assertEquals(Optional.of(Host.text("working")), events.get(0).content());
    assertEquals(Optional.of("done"), events.get(1).output());
    assertEquals(5, host.session.state().get("count"));
    assertThrows(StateSchemaException.class, () -> new Host().send(workflow, "bad"));

    // Only "yes" or "no" pass strict's input schema; "maybe" fails, and the stored error message
    // names the node.
    FunctionNode<String, String> strict = FunctionNodes.builder(String.class, String.class).name("strict")
        .inputSchema(Schema.builder().type(Type.Known.STRING).enum_(List.of("yes", "no")).build())
        .body((ctx, in) -> in).build();
    Host checked = new Host();
    assertThrows(NodeInputValidationException.class,
        () -> checked.send(Workflow.builder().name("root").edge(Start.INSTANCE, strict).build(), "maybe"));
    assertTrue(errorEvent(checked).flatMap(Event::errorMessage).orElseThrow().contains("input of node 'strict'"));
  }

  @Test
  void failingNodeSendsErrorEventAndFailsRun() {
    FunctionNode<String, String> boom = FunctionNodes.of("boom", String.class, String.class, (ctx, in) -> {
      throw new IllegalStateException("boom: " + in);
    });
    Host host = new Host();
    // The body's exception reaches the caller with its own type and message.
    IllegalStateException failure = assertThrows(IllegalStateException.class,
        () -> host.send(Workflow.builder().name("root").edge(Start.INSTANCE, boom).build(), "x"));

    assertEquals("boom: x", failure.getMessage());
    // The only stored event is the error event, authored by the failing node and coded with the
    // exception's simple name.
    Event error = errorEvent(host).orElseThrow();
    assertEquals(Optional.of(new FinishReason("IllegalStateException")), error.errorCode());
    assertEquals(Optional.of("boom: x"), error.errorMessage());
    assertEquals("boom", error.author());
    assertEquals(1, host.session.events().size());
  }
}
