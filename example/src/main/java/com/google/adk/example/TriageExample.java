/*
 * A small program that uses the library as a caller would: it registers the stand-in model,
 * builds a workflow that classifies a customer's message and either answers it or asks a person
 * to approve a refund, and runs it over two turns on one session, doing the host's part: storing
 * every processed event in the session and sending the person's answer on the second turn.
 */
package com.google.adk.example;

import com.google.adk.agents.InvocationContext;
import com.google.adk.classifiers.ClassifierNode;
import com.google.adk.classifiers.LlmClassifier;
import com.google.adk.classifiers.Question;
import com.google.adk.events.Event;
import com.google.adk.models.LlmRegistry;
import com.google.adk.sessions.Session;
import com.google.adk.stubs.StandInLlm;
import com.google.adk.workflow.FunctionNode;
import com.google.adk.workflow.FunctionNodes;
import com.google.adk.workflow.NodeRunner;
import com.google.adk.workflow.RequestInput;
import com.google.adk.workflow.Route;
import com.google.adk.workflow.Start;
import com.google.adk.workflow.Workflow;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.Part;

import io.reactivex.rxjava3.core.Single;

import java.util.Map;

/** Runs a triage workflow over two turns. */
public final class TriageExample {

  private static final String MODEL = "stand-in-model";
  private static final String APPROVAL = "approve_refund";

  public static void main(String[] args) {
    String message = args.length > 0 ? args[0] : "I want my money back for the broken kettle.";
    String answer = args.length > 1 ? args[1] : "yes";
    LlmRegistry.registerLlm(MODEL, StandInLlm::new);
    Workflow workflow = triage();
    Session session = new Session("example");

    System.out.println("Turn 1: " + message);
    Content request = Content.builder().role("user").parts(Part.fromText(message)).build();
    Object output = runTurn(workflow, session, "turn-1", request);
    if (output != null) {
      System.out.println("Final output: " + output);
      return;
    }
    System.out.println("The run waits for an answer to '" + APPROVAL + "'.");

    System.out.println("Turn 2: " + answer);
    Content reply =
        Content.builder()
            .role("user")
            .parts(
                Part.builder()
                    .functionResponse(
                        FunctionResponse.builder()
                            .id(APPROVAL)
                            .name(RequestInput.FUNCTION_NAME)
                            .response(Map.of("answer", answer))
                            .build())
                    .build())
            .build();
    // The answer continues the same invocation: the host stores it under the same id and runs the
    // invocation again with its first message, so the start node still gets that message.
    session.appendEvent(
        Event.builder().id("answer").invocationId("turn-1").author("user").content(reply).build());
    System.out.println("Final output: " + runTurn(workflow, session, "turn-1", request));
  }

  /** A classifier routes the message to an answer, or to a refund that a person must approve. */
  private static Workflow triage() {
    FunctionNode<String, String> intake =
        FunctionNodes.of("intake", String.class, String.class, (ctx, text) -> text.strip());
    ClassifierNode classify =
        ClassifierNode.builder()
            .name("classify")
            .classifier(LlmClassifier.builder().model(MODEL).build())
            .question(
                Question.Choice.builder()
                    .instructions("What does the customer want?")
                    .criterion("refund", "The customer wants their money back")
                    .criterion("question", "The customer asks how a product works")
                    .build())
            .build();
    FunctionNode<String, String> refund =
        FunctionNodes.builder(String.class, String.class)
            .name("refund")
            .rerunOnResume(true)
            .body(
                (ctx, text) -> {
                  Object approval = ctx.resumeInputs().get(APPROVAL);
                  if (approval == null) {
                    return FunctionNodes.requestInput(APPROVAL, "Approve a refund for: " + text);
                  }
                  boolean approved = "yes".equals(((Map<?, ?>) approval).get("answer"));
                  return approved ? "Refund approved." : "Refund declined.";
                })
            .build();
    FunctionNode<String, String> reply =
        FunctionNodes.of(
            "reply", String.class, String.class, (ctx, text) -> "Our manual answers: " + text);
    return Workflow.builder()
        .name("triage")
        .edge(Start.INSTANCE, intake)
        .edge(intake, classify)
        .edge(classify, refund, new Route.Tag("refund"))
        .edge(classify, reply, new Route.Tag("question"))
        .build();
  }

  /** Runs one turn, printing each event; returns the workflow's output, or null while it waits. */
  private static Object runTurn(Workflow workflow, Session session, String id, Content message) {
    InvocationContext context =
        InvocationContext.builder().session(session).invocationId(id).userContent(message).build();
    Object[] output = new Object[1];
    NodeRunner.runRoot(
            workflow,
            context,
            event -> {
              session.appendEvent(event);
              return Single.just(event);
            })
        .blockingForEach(
            event -> {
              String path = event.nodeInfo().map(info -> info.path()).orElse("");
              System.out.println(
                  "  " + event.author() + " @ " + path + ": "
                      + event.output().map(Object::toString).orElse(describe(event)));
              if (event.nodeInfo().map(info -> info.outputFor().contains("triage@1")).orElse(false)) {
                output[0] = event.output().orElse(null);
              }
            });
    return output[0];
  }

  /** What an event without output says: its question, or its text. */
  private static String describe(Event event) {
    if (!event.functionCalls().isEmpty()) {
      return "asks: " + event.functionCalls().get(0).args().orElse(Map.of()).get("message");
    }
    return event.content()
        .map(Content::text)
        .orElse("(no output)");
  }
}
