/*
 * Runs one workflow invocation as an event loop over the graph. Start edges seed a trigger queue,
 * and the loop pulls ready triggers and starts child node runs. Each finished run posts a
 * completion to a concurrent queue and signals a wake-up. Completions are drained in batches: they
 * update per-node status, outputs and branches, then enqueue successor triggers, either directly
 * or through a barrier that waits for every predecessor. Records recovered from a prior run let a
 * node be replayed instead of re-executed. When nothing is running, finalizeRun either records
 * outstanding interrupts or publishes the single terminal output and an end-of-agent event.
 */
package com.google.adk.workflow;

import com.google.adk.agents.AgentMode;
import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.agents.LlmAgent;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;
import com.google.adk.telemetry.Tracing;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.UnicastProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jspecify.annotations.Nullable;

/**
 * Drives one workflow run over its graph. It starts nodes as their triggers become ready, gates
 * nodes that require all predecessors, parks waiting nodes, replays recovered nodes on resume and
 * checkpoints node progress.
 */
@Experimental
final class Scheduler {

  private final Workflow workflow;
  private final Graph graph;
  /**
   * State of the workflow's own node. Child failures, collected interrupt ids, the final output
   * and its emitted flag are recorded here.
   */
  private final NodeExecutionState workflowState;

  /**
   * Carries a node name and the context its run finished with, from the child's subscription into
   * the loop.
   */
  private record Completion(String nodeName, Context context) {}

  /**
   * Insertion-ordered, so checkpoints list nodes in the order they first started. No entry means
   * the node has never been started in this run.
   */
  private final Map<String, NodeState> nodeStates = new LinkedHashMap<>();
  /**
   * Latest output of each completed node, plus the workflow input under "__START__" when a barrier
   * node follows the start. Values may be null. Read by barrier triggers and by finalizeRun.
   */
  private final Map<String, @Nullable Object> nodeOutputs = new HashMap<>();
  /**
   * Branch each completed node finished on. Used to derive the common branch prefix handed to
   * barrier targets.
   */
  private final Map<String, @Nullable String> nodeBranches = new HashMap<>();
  private final TriggerQueue triggerQueue = new TriggerQueue();
  /**
   * Interrupt ids from every child that paused. If this is non-empty at finalization, the run ends
   * waiting instead of producing output.
   */
  private final Set<String> interruptIds = new LinkedHashSet<>();
  private final Context context;
  // Recovered prior-run node records (by child key).
  private final ImmutableMap<String, ResumeScan.RecoveredNode> recovered;
  // Node names replayed from the prior run (re-emission instead of a checkpoint update).
  private final Set<String> replayed = new HashSet<>();
  // Replayed nodes that re-entered WAITING; these do not hold back other nodes.
  private final Set<String> replayedWaits = new HashSet<>();
  // Node names whose output this turn did NOT carry to the workflow's output_for targets.
  private final Set<String> outputsNotCarried = new HashSet<>();

  Scheduler(Workflow workflow, Graph graph, Context context) {
    this.workflow = workflow;
    this.graph = graph;
    this.context = context;
    this.workflowState = context.requireNodeState();
    // Recovered records are computed once here, keyed by child key, and are not refreshed while
    // the run proceeds.
    this.recovered =
        ResumeScan.scan(context.invocationContext(), this.workflowState.nodePath());
  }

  /** Executes the workflow from the configured start edges. */
  Completable run(@Nullable Object nodeInput) {
    // Deferred so the start triggers are enqueued and the loop is built when the Completable is
    // subscribed, not when run is called.
    return Completable.defer(
        () -> {
          enqueueStartTriggers(nodeInput);
          return new Loop().drive();
        });
  }

  private void enqueueStartTriggers(@Nullable Object nodeInput) {
    ImmutableList<Edge> startEdges =
        graph.edges().stream()
            .filter(edge -> edge.from().name().equals(Start.NAME))
            .collect(ImmutableList.toImmutableList());
    // With two or more start edges, every started node gets a sub-branch suffix; a single start
    // edge gets none.
    boolean useSubBranchSuffix = startEdges.size() > 1;
    for (Edge edge : startEdges) {
      // A barrier target gets no direct trigger. The start input is stored under "__START__" so it
      // appears in the barrier's input map, and enqueueBarrierTrigger always treats "__START__" as
      // done.
      if (edge.to().requiresAllPredecessors()) {
        nodeOutputs.put(Start.NAME, nodeInput);
        nodeBranches.put(Start.NAME, context.invocationContext().branch().orElse(null));
        enqueueBarrierTrigger(edge.to().name());
      } else {
        triggerQueue.enqueue(edge.to().name(), new Trigger(nodeInput, useSubBranchSuffix, null));
      }
    }
  }

  /** Per-run event loop state. Completions are drained when a wake-up arrives. */
  private final class Loop {
    /**
     * Maps each in-flight node to its subscription; a replayed node holds Disposable.empty until
     * its completion is drained. An empty map is what ends the loop.
     */
    private final Map<String, Disposable> running = new LinkedHashMap<>();
    /**
     * Holds every child subscription so a failure or the end of the loop cancels them all at once;
     * once disposed, no further node is started.
     */
    private final CompositeDisposable childRuns = new CompositeDisposable();
    /**
     * Concurrent because child runs complete on other threads. It is only drained when a wake-up
     * is delivered.
     */
    private final Queue<Completion> completions = new ConcurrentLinkedQueue<>();
    /**
     * Serialized so onNext, onComplete and onError from several threads reach the single
     * subscriber one at a time. The unicast processor buffers signals sent before drive
     * subscribes.
     */
    private final FlowableProcessor<Boolean> wakeUps =
        UnicastProcessor.<Boolean>create().toSerialized();
    /**
     * Captured when the loop is created, so every child run and hand-off carries the caller's
     * tracing context.
     */
    private final io.opentelemetry.context.Context traceContext =
        io.opentelemetry.context.Context.current();
    /**
     * Set by the first child failure; afterwards completions are ignored and finalizeRun is
     * skipped.
     */
    private boolean failed;

    Completable drive() {
      // Steps run in order. The first scheduling pass runs, and stopIfIdle ends the wake-up stream
      // at once if nothing started. Each wake-up then drains all queued completions. After the
      // stream completes, the run is finalized unless a child failed. A child error reaches
      // wakeUps.onError and skips finalization. Child runs are disposed in every case.
      return Completable.fromAction(
              () -> {
                scheduleReady();
                stopIfIdle();
              })
          .andThen(wakeUps.doOnNext(ignored -> handleCompletions()).ignoreElements())
          .andThen(Completable.defer(() -> failed ? Completable.complete() : finalizeRun()))
          .doFinally(childRuns::dispose);
    }

    private void handleCompletions() {
      if (failed) {
        return;
      }

      List<Completion> batch = new ArrayList<>();
      Completion completion;
      // Each drained node is removed from running before it is handled, so the same node can be
      // started again and stopIfIdle sees the true count.
      while ((completion = completions.poll()) != null) {
        batch.add(completion);
        running.remove(completion.nodeName());
      }
      // A wake-up whose completions were already drained by an earlier wake-up finds nothing and
      // does nothing.
      if (batch.isEmpty()) {
        return;
      }

      // One failure in the batch aborts the whole batch, including successes drained with it.
      if (handleFailures(batch)) {
        return;
      }

      // All completions are handled before scheduling, so successors enqueued by every one of them
      // compete in a single scheduling pass.
      batch.forEach(item -> Scheduler.this.handleCompletion(item.nodeName(), item.context()));
      scheduleReady();
      stopIfIdle();
    }

    private boolean handleFailures(List<Completion> batch) {
      for (Completion item : batch) {
        NodeExecutionState childState = item.context().requireNodeState();
        Optional<Exception> failure = childState.failure();
        if (failure.isPresent()) {
          // The first failing child's exception and node path are copied to the workflow state.
          // Then the other runs are cancelled and the stream completes, so drive ends without
          // finalizeRun.
          workflowState.failure(failure.get(), childState.failureNodePath().orElseThrow());
          failed = true;
          childRuns.dispose();
          wakeUps.onComplete();
          return true;
        }
      }
      return false;
    }

    private void stopIfIdle() {
      if (running.isEmpty()) {
        wakeUps.onComplete();
      }
    }

    private void scheduleReady() {
      // While a non-replayed TASK-mode LlmAgent is waiting, no other node starts.
      if (hasWaitingTaskNode()) {
        return;
      }

      Optional<Integer> maxConcurrency = workflow.maxConcurrency();
      for (String nodeName : triggerQueue.queuedNodeNames()) {
        if (childRuns.isDisposed()) {
          return;
        }
        // A node never runs twice at once; its next trigger stays queued until the current run
        // finishes.
        if (running.containsKey(nodeName)) {
          continue;
        }
        NodeState progress = nodeStates.get(nodeName);
        // A node parked on interrupts keeps its queued triggers without being started.
        if (progress != null
            && progress.status == NodeStatus.WAITING
            && !progress.interrupts.isEmpty()) {
          continue;
        }
        // Example: with maxConcurrency 2, running {A} and queue [A, B, C], A is skipped and B
        // starts. Running then has size 2, so the loop breaks before C.
        if (maxConcurrency.isPresent() && running.size() >= maxConcurrency.get()) {
          break;
        }
        triggerQueue.poll(nodeName).ifPresent(trigger -> start(nodeName, trigger));
      }
    }

    private boolean hasWaitingTaskNode() {
      return nodeStates.entrySet().stream()
          .anyMatch(
              entry -> {
                if (entry.getValue().status != NodeStatus.WAITING
                    || replayedWaits.contains(entry.getKey())) {
                  return false;
                }
                Node candidate = graph.node(entry.getKey());
                return candidate instanceof LlmAgent agent && agent.hasMode(AgentMode.TASK);
              });
    }

    private void start(String nodeName, Trigger trigger) {
      // The run id makes each execution of the same node distinct. Its child key is used to look
      // up a recovered record and the per-child flags.
      String runId = workflowState.nextChildRunId(nodeName);
      nodeStates.put(nodeName, new NodeState(NodeStatus.RUNNING));
      replayedWaits.remove(nodeName); // A re-run starts fresh; it is no longer parked
      Node node = graph.node(nodeName);
      boolean useAsOutput = graph.terminalNodeNames().contains(nodeName);
      String childKey = NodeRunner.segment(nodeName, runId);
      // Null when the prior run left no record for this child key; the node then always runs live.
      ResumeScan.RecoveredNode recoveredNode = recovered.get(childKey);
      ResumeScan.Interception interception =
          ResumeScan.intercept(
              node,
              recoveredNode,
              false,
              workflowState.childCanceledMidRun(childKey),
              workflowState.childFailedThisTurn(childKey));

      // A replayed node's outputs are re-emitted, not re-checkpointed.
      Single<Context> nodeRun;
      boolean marksStep = true;
      // Replay path: the recovered record is turned into a finished context instead of running the
      // node.
      if (recoveredNode != null && !interception.shouldRun()) {
        InvocationContext scheduled =
            NodeRunner.scheduledContext(
                context.invocationContext(),
                trigger.branch(),
                trigger.useSubBranch(),
                nodeName,
                runId);
        Context replayContext =
            ResumeScan.replayContext(
                context, scheduled, node, runId, useAsOutput, recoveredNode, interception);
        // Only a recovered hand-off whose interrupts are all resolved is checkpointed like a live
        // step. Every other replay is marked as replayed and re-emits its output.
        marksStep =
            interception.transferToAgent() != null
                && !recoveredNode.interruptIds.isEmpty()
                && recoveredNode.unresolved().isEmpty();
        if (!marksStep) {
          replayed.add(nodeName);
        }
        // A replayed hand-off node still follows its transfer chain.
        if (interception.transferToAgent() == null || !TransferTarget.handsOff(node)) {
          if (marksStep) {
            emitCheckpoint();
          }
          // Not a hand-off to follow, so the finished context is queued like a live completion.
          // The empty placeholder keeps the loop from stopping before it is drained.
          running.put(nodeName, Disposable.empty());
          completions.add(new Completion(nodeName, replayContext));
          wakeUps.onNext(true);
          return;
        }
        nodeRun = Single.just(replayContext); // proceed individually to follow the transfer
      } else {
        nodeRun =
            NodeRunner.builder()
                .node(node)
                .parent(context)
                .runId(runId)
                .useAsOutput(useAsOutput)
                .useSubBranch(trigger.useSubBranch())
                .overrideBranch(trigger.branch())
                .resumeInputs(interception.resumeInputs())
                .openInterrupts(interception.interrupts())
                .build()
                .run(trigger.input())
                .compose(Tracing.withContext(traceContext));
      }
      // The checkpoint snapshot is built now, so it already lists this node as RUNNING. The node
      // itself starts only after the checkpoint completes.
      Completable checkpointed = marksStep ? checkpoint() : Completable.complete();
      // Once child runs are disposed, nothing is subscribed here.
      if (childRuns.isDisposed()) {
        return;
      }
      RunNodeConfig handoffConfig =
          RunNodeConfig.builder()
              .useAsOutput(useAsOutput)
              .useSubBranch(trigger.useSubBranch())
              .overrideBranch(trigger.branch())
              .build();
      // Order is checkpoint, then a hop to the invocation's scheduler, then the node run, then any
      // hand-off chain.
      Single<Context> run =
          checkpointed
              .andThen(NodeRunner.completeOn(context.invocationContext().scheduler()))
              .andThen(nodeRun)
              .flatMap(
                  completedContext ->
                      NodeRunner.followHandoffs(context, node, completedContext, handoffConfig)
                          .compose(Tracing.withContext(traceContext)));
      // Registered in childRuns so disposal cancels it. Errors go to wakeUps.onError and end the
      // loop with that error.
      Disposable disposable =
          run.subscribe(
              completedContext -> {
                completions.add(new Completion(nodeName, completedContext));
                wakeUps.onNext(true);
              },
              wakeUps::onError,
              childRuns);
      running.put(nodeName, disposable);
    }
  }

  private void handleCompletion(String nodeName, Context childContext) {
    // Never null here, because start records a state before the run begins.
    NodeState progress = nodeStates.get(nodeName);
    NodeExecutionState childState = childContext.requireNodeState();
    // remove always runs, clearing the replay marker. The completion counts as a replay only if
    // the child state also reports one.
    boolean wasReplayed = replayed.remove(nodeName) && childState.isReplay();

    ImmutableSet<String> childInterruptIds = childState.interruptIds();
    if (!childInterruptIds.isEmpty()) {
      // Parked with its interrupt ids, so scheduleReady skips the node's triggers until it is
      // started again.
      progress.status = NodeStatus.WAITING;
      progress.interrupts = childInterruptIds.asList();
      interruptIds.addAll(childInterruptIds);
      if (wasReplayed) {
        replayedWaits.add(nodeName); // a replayed wait does not hold back other nodes
      }
      emitCheckpoint();
      return;
    }

    boolean waitedForOutput = graph.node(nodeName).waitForOutput();
    // A wait-for-output node that finished with neither output nor a selected route stays WAITING,
    // with no interrupt ids recorded from this completion.
    if (waitedForOutput
        && childState.output().isEmpty()
        && childState.selectedRoutes().isEmpty()) {
      progress.status = NodeStatus.WAITING;
      if (wasReplayed) {
        replayedWaits.add(nodeName);
      }
      emitCheckpoint();
      return;
    }

    progress.status = NodeStatus.COMPLETED;
    nodeBranches.put(nodeName, childContext.invocationContext().branch().orElse(null));
    Optional<Object> output = childState.output();
    if (output.isPresent()) {
      nodeOutputs.put(nodeName, output.get());
      // A live node carries its output when its output_for includes this workflow; a replayed
      // node never counts as carrying it.
      boolean carried = !wasReplayed && childState.outputFor().contains(workflowState.nodePath());
      // Example: a live terminal node whose outputFor includes this workflow's path is removed
      // from the set. A replayed one is always added, which can leave the final output unmarked in
      // finalizeRun.
      if (carried) {
        outputsNotCarried.remove(nodeName);
      } else {
        outputsNotCarried.add(nodeName);
      }
    }
    if (wasReplayed) {
      reemitReplayedOutput(childContext); // a replayed node re-emits, never re-checkpoints
    } else {
      emitCheckpoint();
    }
    // Successors are enqueued even for replayed nodes, so a replay walks the same graph path as
    // the live run.
    enqueueSuccessorTriggers(nodeName, childContext);
  }

  /** Requests a node-progress checkpoint without waiting on the result. */
  private void emitCheckpoint() {
    // The returned Completable is dropped; nothing here subscribes to it or observes its result.
    checkpoint();
  }

  private Completable checkpoint() {
    // Non-resumable invocations never checkpoint.
    if (!context.invocationContext().isResumable()) {
      return Completable.complete();
    }
    Map<String, Object> nodes = new LinkedHashMap<>();
    // Snapshot of every started node's status, stored in agent state under "nodes", in first-start
    // order.
    nodeStates.forEach((name, progress) -> nodes.put(name, progress.toCheckpoint()));
    return send(
        workflowEvent(context.invocationContext().branch().orElse(null))
            .actions(EventActions.builder().agentState(ImmutableMap.of("nodes", nodes)).build()));
  }

  private void reemitReplayedOutput(Context childContext) {
    NodeExecutionState childState = childContext.requireNodeState();
    Optional<Object> output = childState.output();
    // Re-emitted only for resumable invocations, and only when the child has output it has not
    // already emitted.
    if (!context.invocationContext().isResumable()
        || output.isEmpty()
        || childState.outputEmitted()) {
      return;
    }
    send(
        workflowEvent(childContext.invocationContext().branch().orElse(null))
            .output(output.get())
            .nodeInfo(
                NodeInfo.builder()
                    .path(childContext.requireNodeState().nodePath())
                    .messageAsOutput(output.get() instanceof Content)
                    .build()));
  }

  private Event.Builder workflowEvent(@Nullable String branch) {
    InvocationContext invocationContext = context.invocationContext();
    // Each event gets a fresh id and timestamp from the invocation context and is authored by the
    // workflow.
    return Event.builder()
        .id(invocationContext.newUuid())
        .timestamp(invocationContext.now().toEpochMilli())
        .invocationId(invocationContext.invocationId())
        .author(workflow.name())
        .branch(branch);
  }

  private Completable send(Event.Builder event) {
    return workflowState.eventSink().send(event.build(), null);
  }

  private void enqueueSuccessorTriggers(String nodeName, Context childContext) {
    NodeExecutionState childState = childContext.requireNodeState();
    ImmutableList<String> successors =
        graph.nodesTriggeredBy(nodeName, childState.selectedRoutes().orElse(ImmutableList.of()));
    // Example: if X triggers Y and Z, both get a sub-branch suffix plus X's output and branch; a
    // single successor gets no suffix.
    boolean useSubBranchSuffix = successors.size() > 1;
    String branch = childContext.invocationContext().branch().orElse(null);
    for (String successor : successors) {
      if (graph.node(successor).requiresAllPredecessors()) {
        enqueueBarrierTrigger(successor);
      } else {
        triggerQueue.enqueue(
            successor, new Trigger(childState.output().orElse(null), useSubBranchSuffix, branch));
      }
    }
  }

  private void enqueueBarrierTrigger(String target) {
    ImmutableSet<String> predecessors = graph.predecessorsOf(target);
    ImmutableSet<String> queued = ImmutableSet.copyOf(triggerQueue.queuedNodeNames());
    for (String predecessor : predecessors) {
      NodeState progress = nodeStates.get(predecessor);
      // A predecessor counts as done only when completed and not queued to run again; "__START__"
      // always counts. Any pending predecessor stops the barrier.
      boolean done =
          predecessor.equals(Start.NAME)
              || (progress != null
                  && progress.status == NodeStatus.COMPLETED
                  && !queued.contains(predecessor));
      if (!done) {
        return;
      }
    }
    Map<String, @Nullable Object> outputs = new LinkedHashMap<>();
    List<@Nullable String> branches = new ArrayList<>();
    for (String predecessor : predecessors) {
      // Inputs are keyed by predecessor name in predecessor order; a predecessor without output
      // maps to null.
      outputs.put(predecessor, nodeOutputs.get(predecessor));
      branches.add(nodeBranches.get(predecessor));
    }
    triggerQueue.enqueue(
        target,
        new Trigger(
            Collections.unmodifiableMap(outputs),
            false,
            commonBranchPrefix(branches)));
  }

  private Completable finalizeRun() {
    // Interrupts from this run or an earlier one leave the workflow waiting: they are recorded,
    // with no output and no end-of-agent event.
    if (!interruptIds.isEmpty() || !workflowState.interruptIds().isEmpty()) {
      workflowState.addInterruptIds(interruptIds);
      return Completable.complete();
    }

    ImmutableList<String> terminalOutputs =
        graph.terminalNodeNames().stream()
            .filter(nodeOutputs::containsKey)
            .collect(ImmutableList.toImmutableList());
    // Example: if terminals T1 and T2 both produced output, the run fails with a count of 2. With
    // no terminal output, nothing is produced, but a resumable run still sends end-of-agent.
    if (terminalOutputs.size() > 1) {
      return Completable.error(
          new WorkflowConfigurationException(
              String.format(
                  "Workflow '%s': multiple terminal nodes produced output (%d). A workflow must"
                      + " have at most one terminal output.",
                  workflow.name(), terminalOutputs.size())));
    }

    Completable outputSent = Completable.complete();
    if (terminalOutputs.size() == 1) {
      String terminalNode = terminalOutputs.get(0);
      Object output = nodeOutputs.get(terminalNode);
      Optional<Schema> schema = workflow.outputSchema();
      if (schema.isEmpty()) {
        workflowState.produceOutput(output);
        // The output stays unmarked only when the terminal node did not carry it while the
        // workflow is delegated to a node.
        if (!outputsNotCarried.contains(terminalNode) || !workflowState.isDelegatedToANode()) {
          workflowState.markOutputEmitted();
        }
      } else {
        String what = "output of workflow '" + workflow.name() + "'";
        Object checked;
        try {
          // A failed schema check becomes the run's error; a null checked value produces no
          // output.
          checked = SchemaValues.check(output, schema.get(), what);
        } catch (IllegalArgumentException e) {
          return Completable.error(e);
        }
        if (checked != null) {
          workflowState.produceOutput(checked);
          // When delegated, the checked output is sent before it is marked emitted.
          if (workflowState.isDelegatedToANode()) {
            // Deferred so the event is sent on subscription, and the output is marked emitted only
            // after the send completes.
            outputSent =
                Completable.defer(() -> send(checkedOutputEvent(checked)))
                    .doOnComplete(workflowState::markOutputEmitted);
          } else {
            workflowState.markOutputEmitted();
          }
        }
      }
    }
    // Non-resumable runs end without an end-of-agent event.
    if (!context.invocationContext().isResumable()) {
      return outputSent;
    }
    // The end-of-agent event is sent only after any checked-output event.
    return outputSent.andThen(
        Completable.defer(
            () ->
                send(
                    workflowEvent(context.invocationContext().branch().orElse(null))
                        .actions(EventActions.builder().endOfAgent(true).build()))));
  }

  private Event.Builder checkedOutputEvent(Object checked) {
    return workflowEvent(context.invocationContext().branch().orElse(null))
        .output(checked)
        .nodeInfo(
            NodeInfo.builder()
                .path(workflowState.nodePath())
                .outputFor(workflowState.outputFor())
                .build());
  }

  /**
   * Returns the longest common dot-separated branch prefix of the given (possibly null) branches.
   */
  private static @Nullable String commonBranchPrefix(List<@Nullable String> branches) {
    // A null or empty branch counts as zero segments, so any such branch makes the prefix null.
    List<List<String>> segmented = new ArrayList<>();
    for (String branch : branches) {
      segmented.add(
          Strings.isNullOrEmpty(branch)
              ? ImmutableList.<String>of()
              : Splitter.on('.').splitToList(branch));
    }
    // Example: "a.b.c" and "a.b.d" give "a.b"; "a" and "b" share no segment and give null.
    int shortest = segmented.stream().mapToInt(List::size).min().getAsInt();
    List<String> common = new ArrayList<>();
    for (int i = 0; i < shortest; i++) {
      String segment = segmented.get(0).get(i);
      int index = i;
      // Each position is compared against the first branch's segment; the first mismatch ends the
      // prefix.
      if (segmented.stream().anyMatch(segments -> !segments.get(index).equals(segment))) {
        break;
      }
      common.add(segment);
    }
    return common.isEmpty() ? null : String.join(".", common);
  }
}
