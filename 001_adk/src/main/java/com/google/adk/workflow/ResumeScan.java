/*
 * Reads back what earlier runs of this invocation recorded in the session, so a resumed or
 * retried run can replay finished nodes instead of running them again. scan groups the events
 * under a node path by child key (name@runId) into RecoveredNodes: output, route, transfer,
 * interrupts with their answers, and failure. intercept decides from a record whether a child
 * runs or replays; replayContext builds the finished context of a replay.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.agents.Role;
import com.google.adk.events.Event;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.Part;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Records of earlier runs, read from the session. */
final class ResumeScan {

  /**
   * What the session holds of one child run. The scheduler and runner read the fields directly.
   */
  static final class RecoveredNode {
    final Set<String> interruptIds = new LinkedHashSet<>();
    @Nullable String isolationScope;
    @Nullable Object output;
    @Nullable ImmutableList<Route> route;
    @Nullable String transferToAgent;
    boolean failed;
    final Map<String, @Nullable Object> answers = new LinkedHashMap<>();

    /** The interrupts that have no answer yet. */
    ImmutableSet<String> unresolved() {
      return ImmutableSet.copyOf(Sets.difference(interruptIds, answers.keySet()));
    }
  }

  /** Whether a child runs, and what it starts or replays with. */
  static final class Interception {
    private static final Interception RUN_FRESH =
        new Interception(true, ImmutableMap.of(), ImmutableSet.of(), null, null, null);

    private final boolean shouldRun;
    private final Map<String, @Nullable Object> resumeInputs;
    private final ImmutableSet<String> interrupts;
    private final @Nullable Object output;
    private final @Nullable ImmutableList<Route> route;
    private final @Nullable String transferToAgent;

    private Interception(
        boolean shouldRun,
        Map<String, @Nullable Object> resumeInputs,
        ImmutableSet<String> interrupts,
        @Nullable Object output,
        @Nullable ImmutableList<Route> route,
        @Nullable String transferToAgent) {
      this.shouldRun = shouldRun;
      this.resumeInputs = resumeInputs;
      this.interrupts = interrupts;
      this.output = output;
      this.route = route;
      this.transferToAgent = transferToAgent;
    }

    private static Interception run(RecoveredNode record) {
      return new Interception(true, record.answers, record.unresolved(), null, null, null);
    }

    private static Interception replay(
        RecoveredNode record, ImmutableSet<String> waitsOn, @Nullable Object output) {
      return new Interception(
          false, record.answers, waitsOn, output, record.route, record.transferToAgent);
    }

    boolean shouldRun() {
      return shouldRun;
    }

    /** The recorded answers, by interrupt id. */
    Map<String, @Nullable Object> resumeInputs() {
      return resumeInputs;
    }

    /** A run: the interrupts still open; a replay: the interrupts it waits on again. */
    ImmutableSet<String> interrupts() {
      return interrupts;
    }

    /** The transfer a replay follows again, if any. */
    @Nullable String transferToAgent() {
      return transferToAgent;
    }

    /** Puts the recorded result on {@code context}, as if the node had just finished. */
    void replayOn(Context context) {
      NodeExecutionState state = context.requireNodeState();
      state.markReplay();
      if (output != null) {
        state.tryProduceOutput(output);
      }
      if (route != null) {
        state.selectRoutes(route);
      }
      state.addInterruptIds(interrupts);
      if (transferToAgent != null) {
        context.eventActions().setTransferToAgent(transferToAgent);
      }
    }
  }

  /**
   * The records of the children directly under {@code nodePath} ("" for top-level runs), keyed
   * by name@runId, from this invocation's complete events.
   */
  static ImmutableMap<String, RecoveredNode> scan(InvocationContext context, String nodePath) {
    String base = nodePath.isEmpty() ? "" : nodePath + "/";
    Map<String, RecoveredNode> records = new LinkedHashMap<>();
    Map<String, @Nullable Object> answers = new LinkedHashMap<>();
    for (Event event : context.session().events()) {
      if (!context.invocationId().equals(event.invocationId()) || event.partial().orElse(false)) {
        continue;
      }
      if (Role.USER.equals(event.author())) {
        event.content().ifPresent(content -> collectAnswers(content, answers));
      }
      String path = event.nodeInfo().map(NodeInfo::path).orElse("");
      if (!path.startsWith(base) || path.length() == base.length()) {
        continue;
      }
      int end = path.indexOf('/', base.length());
      String key = end < 0 ? path.substring(base.length()) : path.substring(base.length(), end);
      record(records.computeIfAbsent(key, k -> new RecoveredNode()), event, base + key, end < 0);
    }
    // The message of this turn may carry answers too; it is read last, so it wins.
    context.userContent().ifPresent(content -> collectAnswers(content, answers));
    records.values().forEach(
        record ->
            record.interruptIds.stream()
                .filter(answers::containsKey)
                .forEach(id -> record.answers.put(id, answers.get(id))));
    return ImmutableMap.copyOf(records);
  }

  /** Adds what {@code event}, sent in the subtree of the run at {@code path}, says of that run. */
  private static void record(RecoveredNode record, Event event, String path, boolean own) {
    event.longRunningToolIds().ifPresent(record.interruptIds::addAll);
    if (event.errorCode().isPresent()) {
      record.failed = true;
      return;
    }
    NodeInfo info = event.nodeInfo().orElseThrow();
    boolean messageAsOutput = info.messageAsOutput() && event.content().isPresent();
    boolean carriesOutput = event.output().isPresent() || messageAsOutput;
    if (carriesOutput
        && (info.outputFor().contains(path) || (own && info.outputFor().isEmpty()))) {
      record.output = event.output().isPresent() ? event.output().get() : event.content().get();
      record.failed = false;
    }
    if (!own) {
      return;
    }
    if (!Strings.isNullOrEmpty(event.isolationScope().orElse(null))) {
      record.isolationScope = event.isolationScope().get();
    }
    if (event.actions().route().isPresent()) {
      record.route = event.actions().route().get();
      record.failed = false;
    }
    if (event.actions().transferToAgent().isPresent()) {
      record.transferToAgent = event.actions().transferToAgent().get();
      record.failed = false;
    }
  }

  /** Collects the function responses in {@code content} by id. */
  private static void collectAnswers(Content content, Map<String, @Nullable Object> answers) {
    for (Part part : content.parts().orElse(List.of())) {
      part.functionResponse()
          .ifPresent(
              (FunctionResponse response) ->
                  response.id().ifPresent(id -> answers.put(id, response.response().orElse(null))));
    }
  }

  /**
   * Decides whether a child with record {@code record} runs or replays. It runs when it has no
   * record, was cut off or failed this turn, failed before, is a workflow (whose scheduler
   * replays its finished children) with interrupts or no result, or has answers to act on; otherwise its recorded result, its
   * open interrupts or an answer in place of its output is replayed.
   *
   * @param dynamic whether the child runs outside a graph; the rules are the same
   */
  static Interception intercept(
      Node node,
      @Nullable RecoveredNode record,
      boolean dynamic,
      boolean canceledMidRun,
      boolean failedThisTurn) {
    if (record == null) {
      return Interception.RUN_FRESH;
    }
    if (canceledMidRun || failedThisTurn || record.failed) {
      return Interception.run(record);
    }
    // A workflow runs even with an output recorded while it holds interrupts: a finished branch
    // may have given it that output while another still waits. Its scheduler replays the rest.
    if (node instanceof Workflow && !record.interruptIds.isEmpty()) {
      return Interception.run(record);
    }
    if (record.transferToAgent != null || record.output != null || record.route != null) {
      return Interception.replay(record, ImmutableSet.of(), record.output);
    }
    if (node instanceof Workflow) {
      return Interception.run(record);
    }
    if (!record.interruptIds.isEmpty()) {
      ImmutableSet<String> unresolved = record.unresolved();
      if (record.answers.isEmpty()) {
        return Interception.replay(record, unresolved, null);
      }
      if (node.rerunOnResume()) {
        return Interception.run(record);
      }
      if (!unresolved.isEmpty()) {
        return Interception.replay(record, unresolved, null);
      }
      // A node that does not rerun never sees its answers, so the answer is its output.
      Object answer =
          record.answers.size() == 1
              ? record.answers.values().iterator().next()
              : new LinkedHashMap<>(record.answers);
      return Interception.replay(record, ImmutableSet.of(), answer);
    }
    return node.waitForOutput()
        ? Interception.RUN_FRESH
        : Interception.replay(record, ImmutableSet.of(), null);
  }

  /** The finished context of a replayed child, holding its recorded result. */
  static Context replayContext(
      Context parent,
      InvocationContext scheduled,
      Node node,
      String runId,
      boolean useAsOutput,
      RecoveredNode record,
      Interception interception) {
    Context context =
        new Context(
            scheduled,
            NodeExecutionState.builder()
                .node(node)
                .eventSink(parent.requireNodeState().eventSink())
                .parent(parent)
                .runId(runId)
                .useAsOutput(useAsOutput)
                .isolationScope(record.isolationScope)
                .resumeInputs(interception.resumeInputs())
                .build());
    interception.replayOn(context);
    return context;
  }

  private ResumeScan() {}
}
