/*
 * Runs classifier nodes in workflows through the shared test host, with the stand-in model.
 */
package com.google.adk.classifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.adk.events.Event;
import com.google.adk.models.LlmRegistry;
import com.google.adk.stubs.StandInLlm;
import com.google.adk.workflow.FunctionNode;
import com.google.adk.workflow.FunctionNodes;
import com.google.adk.workflow.GraphValidationException;
import com.google.adk.workflow.Host;
import com.google.adk.workflow.Route;
import com.google.adk.workflow.Start;
import com.google.adk.workflow.Workflow;
import com.google.adk.workflow.WorkflowConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClassifierNodeTest {
  private static final Classifier CLASSIFIER = LlmClassifier.builder().model("stand-in").build();
  private static final Question.Choice INTENT = Question.Choice.builder()
      .criterion("question", "asks how something works").criterion("refund", "wants money back")
      .build();

  private static ClassifierNode.Builder node(String name, Question question) {
    return ClassifierNode.builder().name(name).classifier(CLASSIFIER).question(question);
  }

  private static FunctionNode<String, String> say(String name) {
    return FunctionNodes.of(name, String.class, String.class, (ctx, in) -> name + ": " + in);
  }

  @Test
  void routesItsInputOnTheAnswer() {
    LlmRegistry.registerLlm("stand-in", StandInLlm::new);
    ClassifierNode intent = node("intent", INTENT).answerKey("intent").build();
    ClassifierNode urgent = node("urgent", Question.Binary.builder()
        .criteria("Angry about money, now.").build()).threshold(0.9).build();
    Workflow workflow = Workflow.builder().name("root").edge(Start.INSTANCE, intent)
        .edge(intent, urgent, new Route.Tag("refund"))
        .edge(intent, say("answer"), new Route.Tag("question"))
        .edge(urgent, say("escalate"), new Route.Flag(true))
        .edge(urgent, say("queue"), new Route.Flag(false)).build();
    Host host = new Host();
    String text = "I am angry: my parcel is broken and I want my money back now.";

    List<Event> events = host.send(workflow, text);

    assertEquals(Optional.of("escalate: " + text), Host.output(events, "root@1"));
    assertTrue(Host.output(events, "root@1/answer@1").isEmpty());
    Map<?, ?> answer = (Map<?, ?>) host.session.state().get("intent");
    assertEquals(List.of("choice", "refund"), List.of(answer.get("type"), answer.get("choice")));
  }

  @Test
  void refusesWiringAndSettingsItCannotServe() {
    ClassifierNode intent = node("intent", INTENT).build();
    assertThrows(GraphValidationException.class, () -> Workflow.builder().name("root")
        .edge(Start.INSTANCE, intent).edge(intent, say("refund"), new Route.Tag("refund"))
        .edge(intent, say("answer"), new Route.Tag("question"))
        .edge(intent, say("other"), new Route.Tag("other")).build());
    assertThrows(GraphValidationException.class, () -> Workflow.builder().name("root")
        .edge(Start.INSTANCE, intent).edge(intent, say("refund"), new Route.Tag("refund")).build());

    assertThrows(WorkflowConfigurationException.class,
        () -> node("rate", Question.Score.builder().criteria("low", "high").build()).build());
    assertThrows(WorkflowConfigurationException.class,
        () -> node("check", Question.Binary.builder().build()).threshold(1.5).build());
    assertThrows(WorkflowConfigurationException.class,
        () -> node("intent", INTENT).threshold(0.5).build());
  }
}
