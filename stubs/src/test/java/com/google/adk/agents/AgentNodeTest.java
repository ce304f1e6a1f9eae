/*
 * Runs agents as nodes of a workflow, with the stand-in model.
 */
package com.google.adk.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.adk.events.Event;
import com.google.adk.models.LlmRegistry;
import com.google.adk.stubs.StandInLlm;
import com.google.adk.workflow.FunctionNode;
import com.google.adk.workflow.FunctionNodes;
import com.google.adk.workflow.Host;
import com.google.adk.workflow.Start;
import com.google.adk.workflow.Workflow;
import com.google.genai.types.Content;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentNodeTest {

  @BeforeAll
  static void registerModel() {
    LlmRegistry.registerLlm("stand-in", StandInLlm::new);
  }

  private static LlmAgent agent(AgentMode mode) {
    return LlmAgent.builder().name("echo").model("stand-in").instruction("Be brief.\nMore.").mode(mode).build();
  }

  @Test
  void agentReplyIsTheNodeOutputForTheNextNode() {
    FunctionNode<Content, String> read = FunctionNodes.of("read", Content.class, String.class, (ctx, in) -> in.text());
    LlmAgent echo = agent(null);
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, echo).edge(echo, read).build();

    List<Event> events = new Host().send(workflow, "hi");

    String reply = "You said: hi (Instruction: Be brief.)";
    assertTrue(events.stream().anyMatch(e -> "echo".equals(e.author())
        && e.content().map(c -> reply.equals(c.text())).orElse(false)), events::toString);
    assertEquals(Optional.of(reply), Host.output(events, "root@1/read@1"));
  }

  @Test
  void agentFedByAnotherAgentGetsItsReplyAsTheUserMessage() {
    LlmAgent a = LlmAgent.builder().name("a").model("stand-in").instruction("Be brief.").build();
    LlmAgent b = LlmAgent.builder().name("b").model("stand-in").instruction("Be kind.").build();
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, a).edge(a, b).build();

    List<Event> events = new Host().send(workflow, "hello there");

    String reply = "You said: You said: hello there (Instruction: Be brief.) (Instruction: Be kind.)";
    assertEquals(Optional.of(reply),
        Host.output(events, "root@1").map(out -> ((Content) out).text()));
  }

  @Test
  void taskAgentRunsInItsOwnIsolationScope() {
    LlmAgent task = agent(AgentMode.TASK);
    assertTrue(task.hasMode(AgentMode.TASK));
    assertFalse(task.hasMode(AgentMode.CHAT));
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, task).build();

    List<Event> events = new Host().send(workflow, "hi");

    List<Event> own = events.stream().filter(e -> "echo".equals(e.author())).toList();
    assertFalse(own.isEmpty(), events::toString);
    own.forEach(e -> assertEquals(Optional.of("root@1/echo@1"), e.isolationScope(), e::toString));
  }

  @Test
  void nodeViewAgentNeverRuns() {
    FunctionNode<String, String> node = FunctionNodes.of("inner", String.class, String.class, (ctx, in) -> in);
    NodeViewAgent view = new NodeViewAgent(node);
    assertEquals("inner", view.name());
    assertSame(node, view.node());
    assertThrows(IllegalArgumentException.class, () -> new NodeViewAgent(view));

    InvocationContext context = InvocationContext.builder().session(new Host().session).build();
    for (var run : List.of(view.runAsync(context), view.runLive(context), view.runAsyncImpl(context), view.runLiveImpl(context))) {
      run.test().assertError(t -> t instanceof UnsupportedOperationException && t.getMessage().contains("node 'inner'"));
    }
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, view).build();
    Exception e = assertThrows(RuntimeException.class, () -> new Host().send(workflow, "hi"));
    assertTrue(e.toString().contains("never runs; it stands in for node 'inner'"), e::toString);
  }
}
