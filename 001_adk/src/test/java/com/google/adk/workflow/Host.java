/*
 * Does a host's part for tests: one session, turns run through NodeRunner.runRoot with every
 * processed event stored in the session, and answers sent as function responses.
 */
package com.google.adk.workflow;

import com.google.adk.agents.InvocationContext;
import com.google.adk.events.Event;
import com.google.adk.flows.llmflows.ResumabilityConfig;
import com.google.adk.sessions.Session;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.Part;

import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Host {
  public final Session session = new Session("session");
  public boolean resumable;
  private String invocationId = "turn-1";
  // A turn that answers keeps the invocation's message, so a start node that reruns gets it again.
  private Content message = text("");

  public static Content text(String text) {
    return Content.fromParts(Part.fromText(text));
  }

  /** Runs a turn that starts a new invocation with the person's {@code message}. */
  public List<Event> send(Node root, Object message) {
    invocationId = "turn-" + (session.events().size() + 1);
    this.message = message instanceof Content c ? c : text((String) message);
    return run(root, this.message);
  }

  /** Runs a turn on the same invocation that answers the request {@code interruptId}. */
  public List<Event> answer(Node root, String interruptId, Map<String, Object> response) {
    Content answer =
        Content.builder()
            .role("user")
            .parts(
                Part.builder()
                    .functionResponse(
                        FunctionResponse.builder()
                            .id(interruptId)
                            .name(RequestInput.FUNCTION_NAME)
                            .response(response)
                            .build())
                    .build())
            .build();
    session.appendEvent(
        Event.builder().id("answer-" + interruptId).invocationId(invocationId).author("user")
            .content(answer).build());
    return run(root, message);
  }

  /** Runs a turn again on the same invocation, as a host does after a failure. */
  public List<Event> retry(Node root, Content message) {
    return run(root, message);
  }

  private List<Event> run(Node root, Content message) {
    InvocationContext context =
        InvocationContext.builder()
            .session(session)
            .invocationId(invocationId)
            .userContent(message)
            .resumabilityConfig(new ResumabilityConfig(resumable))
            .build();
    return NodeRunner.runRoot(
            root,
            context,
            event -> {
              session.appendEvent(event);
              return Single.just(event);
            })
        .toList()
        .blockingGet();
  }

  /** The output of the run at {@code path}, from the events of a turn. */
  public static Optional<Object> output(List<Event> events, String path) {
    return events.stream()
        .filter(e -> e.output().isPresent())
        .filter(e -> e.nodeInfo().map(info -> info.outputFor().contains(path)).orElse(false))
        .map(e -> e.output().get())
        .reduce((first, last) -> last);
  }
}
