/*
 * Runs workflow nodes as reactive flows and routes every event they emit to an EventSink. runRoot
 * feeds a root node's events one at a time through a callback; runChild starts or joins a child
 * run shared under its caller; followHandoffs chases agent transfers. Each run builds a
 * NodeRunner, which either replays a recorded result through ResumeScan or runs retry attempts.
 * Each attempt is an Activation on a fresh Context: its events are checked, tracked, stamped and
 * sent, then the scope closes, then pending output, route and deltas are flushed. Shared child
 * runs live in the caller state's childRuns map under name@runId and end exactly once.
 */
package com.google.adk.workflow;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;
import com.google.adk.telemetry.Tracing;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.errorprone.annotations.concurrent.GuardedBy;
import com.google.genai.types.Content;
import com.google.genai.types.FinishReason;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.UnicastProcessor;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Runs a node: retries it under its {@link RetryConfig}, and stamps and sends every event it emits
 * to an {@link EventSink}.
 *
 * <p>Every attempt runs on a fresh {@link Context}, so a retry never inherits the failed attempt's
 * state.
 */
@Experimental
public final class NodeRunner {

  /**
   * Cancellation message for child runs whose caller has ended; the %s receives the caller node's
   * name. Used by callerEnded and SharedChildRun.cancel.
   */
  private static final String CALLER_ENDED_MESSAGE =
      "Node '%s' has ended, so its child runs are canceled.";

  private final Node node;
  private final InvocationContext invocationContext;
  private final EventSink eventSink;
  /**
   * Null for a root or top-level run; child runs keep their caller's context here and hand it to
   * each attempt's state.
   */
  private final @Nullable Context parent;
  /**
   * Combined with the node name into the segment name@runId, which keys replay lookups, shared
   * child runs and sub-branches.
   */
  private final String runId;
  private final boolean useAsOutput;
  private final boolean useSubBranch;
  private final @Nullable String overrideBranch;
  private final @Nullable String overrideIsolationScope;
  /**
   * Resume inputs keyed by interrupt ID; they are passed unchanged into every attempt's
   * NodeExecutionState.
   */
  private final Map<String, @Nullable Object> resumeInputs;
  /**
   * Interrupt IDs added back by keepOpenInterrupts when the last attempt ends without a failure,
   * output or route.
   */
  private final ImmutableSet<String> openInterrupts;
  private final boolean checkInput;
  /**
   * The root's state for runs started beside the root; the replay check in run() asks it whether
   * this path was canceled mid-run or failed this turn.
   */
  private final @Nullable NodeExecutionState topLevelPeer;
  private final @Nullable ActivationScope enclosingScope;

  private NodeRunner(Builder builder) {
    checkState(builder.node != null, "A node runner needs a node.");
    // Exactly one source for the invocation context and sink is allowed: a parent supplies both,
    // otherwise the builder must set both, and mixing the two fails with IllegalStateException.
    if (builder.parent != null) {
      checkState(
          builder.invocationContext == null && builder.eventSink == null,
          "A node runner with a parent takes its invocation context and event sink from it.");
      this.invocationContext = builder.parent.invocationContext();
      this.eventSink = builder.parent.requireNodeState().eventSink();
    } else {
      checkState(
          builder.invocationContext != null && builder.eventSink != null,
          "A node runner without a parent needs an invocation context and an event sink.");
      this.invocationContext = builder.invocationContext;
      this.eventSink = builder.eventSink;
    }
    this.node = builder.node;
    this.parent = builder.parent;
    this.runId = builder.runId;
    this.useAsOutput = builder.useAsOutput;
    this.useSubBranch = builder.useSubBranch;
    this.overrideBranch = builder.overrideBranch;
    this.overrideIsolationScope = builder.overrideIsolationScope;
    this.resumeInputs = builder.resumeInputs;
    this.openInterrupts = builder.openInterrupts;
    this.checkInput = builder.checkInput;
    this.topLevelPeer = builder.topLevelPeer;
    this.enclosingScope = builder.enclosingScope;
  }

  /** Whether {@code error} is the signal that a node paused to wait. */
  @Experimental
  public static boolean isWaitSignal(Throwable error) {
    // Only a pause counts as a wait; DynamicNodeFailedException and every other error are treated
    // as failures.
    return error instanceof NodeInterruptedException;
  }

  /** Returns a builder for a node runner. */
  static Builder builder() {
    return new Builder();
  }

  /**
   * Runs {@code node} as the root of an invocation, passing each event it emits through {@code
   * processEvent} in order.
   *
   * <p>The node waits until each non-partial event it sends has been processed before it goes on.
   * The returned flow fails with the node's failure, or with an error of {@code processEvent}.
   */
  @Experimental
  public static Flowable<Event> runRoot(
      Node node,
      InvocationContext context,
      Function<? super Event, ? extends Single<Event>> processEvent) {

    checkNotNull(node);
    checkNotNull(context);
    checkNotNull(processEvent);

    // Deferred so that each subscription gets its own queue, failure list and node run; a
    // UnicastProcessor accepts only one subscriber.
    return Flowable.defer(
        () -> {
          NodeNames.validate(node.name());

          // Serialized because the sink may be called from several threads; the unicast processor
          // buffers events until concatMap below subscribes.
          FlowableProcessor<QueuedEvent> queue = UnicastProcessor.<QueuedEvent>create().toSerialized();
          // Node failures whose error events are not processed yet; an error of the callback
          // carries them as suppressed exceptions.
          Queue<Exception> unprocessedFailures = new ConcurrentLinkedQueue<>();
          // The sink queues the event and returns a completion that finishes only after
          // processEvent has handled that event, which makes the node wait on its consumer.
          EventSink sink = (event, nodeFailure) -> {
            CompletableSubject processed = CompletableSubject.create();
            if (nodeFailure != null) {
              unprocessedFailures.add(nodeFailure);
            }
            queue.onNext(new QueuedEvent(event, processed, nodeFailure));
            // Partial events return an already-completed Completable, so streaming chunks never
            // wait; their processed subject is still completed later by concatMap.
            return event.partial().orElse(false) ? Completable.complete() : processed;
          };

          // Built without a parent, so the run ID defaults to "1" and input checking stays on; the
          // root's input is the user content, or null when there is none.
          Single<Context> run =
              builder()
                  .node(node)
                  .invocationContext(context)
                  .eventSink(sink)
                  .build()
                  .run(context.userContent().orElse(null))
                  .doOnSuccess(
                      finalContext ->
                          finalContext
                              .requireNodeState()
                              .failure()
                              .ifPresentOrElse(queue::onError, queue::onComplete));

          // Errors of the run have already been pushed into the queue, so they are swallowed here
          // to keep mergeWith from failing the flow a second time.
          Completable nodeRun =
              run.doOnError(queue::onError)
                  .ignoreElement()
                  // The error already reached the queue above.
                  .onErrorComplete();

          // concatMap handles one queued event at a time in arrival order. For example, if the
          // node fails with X and processEvent then throws Y on X's error event, Y carries X as
          // suppressed, because X leaves the list only after its event succeeds.
          return queue.concatMap(
                  item ->
                      processEvent.apply(item.event())
                          .doOnError(
                              error -> {
                                if (error instanceof Exception) {
                                  unprocessedFailures.forEach(error::addSuppressed);
                                }
                              })
                          .toFlowable()
                          .doAfterNext(
                              ignored -> {
                                // The failure's error event has now been handled, so it no longer
                                // needs to ride on a later callback error.
                                if (item.nodeFailure() != null) {
                                  unprocessedFailures.remove(item.nodeFailure());
                                }
                                item.processed().onComplete();
                              }))
              .mergeWith(nodeRun);
        });
  }

  /**
   * Runs a child node of {@code parent}'s node and completes with its output.
   *
   * <p>Calls with the same node name and run ID under one parent run share one run. A child that
   * waits fails the call with a signal for the parent to pause too.
   *
   * @param parent the calling node's run context
   * @param node the child node to run
   * @param nodeInput the child's input
   * @param config run options
   */
  @Experimental
  public static Maybe<Object> runChild(
      Context parent, Node node, @Nullable Object nodeInput, RunNodeConfig config) {
    checkNotNull(parent);
    checkNotNull(node);
    checkNotNull(config);
    // Deferred so that the checks and claims in startChild happen at subscription time, once for
    // each subscriber.
    return Maybe.defer(() -> startChild(parent, node, nodeInput, config, /* reservedRunId= */ null));
  }

  /** Runs a child node with a run ID the caller reserved. */
  static Maybe<Object> runChild(
      Context parent, Node node, @Nullable Object nodeInput, RunNodeConfig config, String runId) {
    checkNotNull(parent);
    checkNotNull(node);
    checkNotNull(config);
    checkNotNull(runId);
    // A reserved run ID and a configured run ID would conflict, so only one of them may be
    // supplied.
    checkArgument(config.runId().isEmpty(), "The config sets its own run ID.");
    return Maybe.defer(() -> startChild(parent, node, nodeInput, config, runId));
  }

  private static Maybe<Object> startChild(
      Context parent, Node child, @Nullable Object input, RunNodeConfig config, @Nullable String reservedRunId) {
    NodeExecutionState parentState = parent.requireNodeState();
    // Checked in this order: a rejected caller body fails first, then a caller that does not rerun
    // on resume is refused.
    parentState.throwIfBodyRejected();
    checkState(
        parentState.node().rerunOnResume(),
        "Node '%s' must rerun on resume to run child nodes: a child it runs may be interrupted, and"
            + " the workflow reruns the caller on resume to collect the child's output.",
        parentState.node().name());
    String name = child.name();
    NodeNames.validate(name);

    // A workflow caller does not take a child's output as its own.
    boolean delegatesOutput = config.useAsOutput() && !(parentState.node() instanceof Workflow);
    // A reserved or configured run ID wins over a generated one.
    String givenRunId = reservedRunId != null ? reservedRunId : config.runId().orElse(null);
    // ifOpen returns empty when the caller's scope has closed. The output claim and the run ID are
    // taken inside it, so a closed scope leaves no claim to release and no counter advanced.
    Optional<String> runId =
        parentState
            .scope()
            .ifOpen(
                () -> {
                  // Claimed only while the caller's scope is open.
                  if (delegatesOutput) {
                    parentState.claimOutputDelegation();
                  }
                  return givenRunId != null ? givenRunId : parentState.nextChildRunId(name);
                });
    if (runId.isEmpty()) {
      // The caller's scope is closed: the child does not run.
      return callerEnded(parentState.node().name()).toMaybe();
    }

    Object childInput;
    try {
      // The child's input is derived before the run starts; if that throws, the child never
      // starts.
      childInput = asBaseNode(child).childInput(input);
    } catch (RuntimeException e) {
      // The child never runs, so release the delegation claimed above.
      if (delegatesOutput) {
        parentState.releaseOutputDelegation();
      }
      throw e;
    }
    // Errors from the shared run release the claim here; a failure the child recorded instead is
    // handled and released in childResult.
    return sharedChildRun(parent, child, childInput, runId.get(), config)
        .doOnError(
            error -> {
              if (delegatesOutput) {
                parentState.releaseOutputDelegation();
              }
            })
        .flatMapMaybe(
            finalContext ->
                childResult(parent, finalContext, delegatesOutput, config.raiseOnWait()));
  }

  private static Single<Context> sharedChildRun(
      Context parent, Node child, @Nullable Object input, String runId, RunNodeConfig config) {
    // Deferred so that each subscription joins or creates the run.
    return Single.defer(
        () -> {
          NodeExecutionState parentState = parent.requireNodeState();
          ConcurrentMap<String, SharedChildRun> childRuns = parentState.childRuns();
          // For example, a child named summarize with run ID 2 is keyed summarize@2; calls with
          // the same name and run ID share one run.
          String childKey = segment(child.name(), runId);
          SharedChildRun created = new SharedChildRun();
          // putIfAbsent ensures only one SharedChildRun is registered per key even when calls
          // race; the loser joins the winner's run.
          SharedChildRun existing = childRuns.putIfAbsent(childKey, created);
          SharedChildRun run = existing != null ? existing : created;
          // join refuses a canceled run. The two-argument remove drops the entry only if it still
          // maps to that run, then the retry registers a fresh one.
          if (!run.join()) {
            // The run was canceled: drop its entry and retry with a fresh run.
            childRuns.remove(childKey, run);
            return sharedChildRun(parent, child, input, runId, config);
          }
          // A disposed call leaves the run; the last call to leave cancels it and drops its entry.
          Single<Context> call =
              run.result.doOnDispose(
                  () -> {
                    // leave returns true only for the last waiting call of a run still going; that
                    // run is canceled and its entry removed so the next call starts over.
                    if (run.leave()) {
                      childRuns.remove(childKey, run);
                    }
                  });
          return Single.<Context>create(
              emitter -> {
                // tryOnError ignores errors that arrive after this call has been disposed, instead
                // of routing them to the global error handler.
                emitter.setDisposable(
                    call.subscribe(emitter::onSuccess, emitter::tryOnError));
                // A call that joined an existing run only waits on it; starting the run again
                // would run the child twice.
                if (existing != null) {
                  return;
                }
                // Only the call that created the run starts it; the caller's scope cancels it
                // when the caller ends.
                String callerName = parentState.node().name();
                // The cancel action is registered in the caller's scope together with run.ended().
                // If the scope refuses it because it has already closed, the run is canceled at
                // once and never started.
                if (!parentState.scope().add(Disposable.fromAction(() -> run.cancel(callerName)), run.ended())) {
                  run.cancel(callerName);
                  return;
                }
                // The child runs or replays, then follows handoffs. The entry is dropped on error,
                // on a final failure, or when keepsItsRun rejects the first result, so a later
                // call runs the child again.
                run.start(
                    Single.defer(() -> runOrReplayChild(parent, child, input, runId, config, null))
                        .flatMap(
                            first ->
                                // Follow any transfers to other agents.
                                followHandoffs(parent, child, first, config)
                                    .doOnSuccess(
                                        finalContext -> {
                                          if (!keepsItsRun(first)
                                              || finalContext.requireNodeState().failure().isPresent()) {
                                            childRuns.remove(childKey, run);
                                          }
                                        }))
                        .doOnError(error -> childRuns.remove(childKey, run)));
              });
        });
  }

  /** Runs a child of {@code parent}, or replays its recorded result when it need not run again. */
  private static Single<Context> runOrReplayChild(
      Context parent,
      Node node,
      @Nullable Object input,
      String runId,
      RunNodeConfig config,
      @Nullable ActivationScope enclosingScope) {
    NodeExecutionState parentState = parent.requireNodeState();
    String childKey = segment(node.name(), runId);
    // A recorded result for this key from an earlier turn, if any; intercept uses it together with
    // the caller's canceled and failed checks to decide whether the child must run.
    ResumeScan.RecoveredNode recovered =
        parentState.recoveredChildren(parent.invocationContext()).get(childKey);
    ResumeScan.Interception interception =
        ResumeScan.intercept(
            node,
            recovered,
            true,
            parentState.childCanceledMidRun(childKey),
            parentState.childFailedThisTurn(childKey));
    // A replay still needs the invocation context a real run would get, so the replayed child
    // reports the same branch.
    if (!interception.shouldRun()) {
      InvocationContext scheduled =
          scheduledContext(
              parent.invocationContext(),
              config.overrideBranch().orElse(null),
              config.useSubBranch(),
              node.name(),
              runId);
      return Single.just(
          ResumeScan.replayContext(
              parent, scheduled, node, runId, config.useAsOutput(), recovered, interception));
    }
    // A live child run. An isolation scope recovered from the record wins over the configured one,
    // and input checking is off here.
    return builder()
        .node(node)
        .parent(parent)
        .runId(runId)
        .useAsOutput(config.useAsOutput())
        .useSubBranch(config.useSubBranch())
        .overrideBranch(config.overrideBranch().orElse(null))
        .overrideIsolationScope(
            recovered != null && recovered.isolationScope != null
                ? recovered.isolationScope
                : config.overrideIsolationScope().orElse(null))
        .resumeInputs(interception.resumeInputs())
        .openInterrupts(interception.interrupts())
        .checkInput(false)
        .enclosingScope(enclosingScope)
        .build()
        .run(input);
  }

  /**
   * Follows a child run's agent-to-agent transfers. Each handoff runs the target: a nested child's
   * as a child of its parent, a top-level node's as a top-level run beside the root.
   *
   * @param caller the child's caller
   */
  static Single<Context> followHandoffs(
      Context caller, Node node, Context first, RunNodeConfig config) {
    // These two references carry each hop's isolation scope and branch into the next hop, so a
    // chain of transfers keeps running in the same scope and branch.
    AtomicReference<@Nullable String> scope = new AtomicReference<>(first.requireNodeState().isolationScope().orElse(null));
    AtomicReference<@Nullable String> branch = new AtomicReference<>(first.invocationContext().branch().orElse(null));
    // Every hop nests in the original caller's scope, even when its target sits elsewhere in the
    // tree.
    ActivationScope callerScope = caller.requireNodeState().scope();
    return TransferTarget.followHandoffs(
        node,
        first,
        target -> {
              String name = target.agent().name();
              NodeNames.validate(name);
              RunNodeConfig scoped =
                  config.toBuilder()
                      .overrideIsolationScope(scope.get())
                      .overrideBranch(branch.get())
                      .build();
              Context parent = target.parent();
              Single<Context> hop;
              // A target with no parent runs beside the root; otherwise it runs as a child of its
              // own parent, with a run ID drawn from that parent's counter.
              if (parent == null) {
                hop = runAtTopLevel(target.agent(), caller, scoped, callerScope);
              } else {
                String runId = parent.requireNodeState().nextChildRunId(name);
                // Only a target under the caller itself takes over the delegated output.
                RunNodeConfig childConfig =
                    scoped.toBuilder()
                        .useAsOutput(config.useAsOutput() && parent.equals(caller))
                        .build();
                // Handoff targets get no input; they read what they need from the invocation.
                hop = runOrReplayChild(parent, target.agent(), null, runId, childConfig, callerScope);
              }
              return hop.doOnSuccess(
                  next -> {
                    // A hop with no isolation scope keeps the previous one; the branch, in
                    // contrast, is simply replaced by the hop's branch or cleared to null.
                    scope.set(next.requireNodeState().isolationScope().orElse(scope.get()));
                    branch.set(next.invocationContext().branch().orElse(null));
                  });
            });
  }

  /**
   * Runs a transfer target as a top-level run beside the root, nested in {@code enclosingScope}.
   */
  private static Single<Context> runAtTopLevel(
      Node node, Context context, RunNodeConfig config, ActivationScope enclosingScope) {
    Context root = context;
    // Walks up the parent links to the root context, whose state owns the sink and the top-level
    // run counter.
    while (root.requireNodeState().parent().isPresent()) {
      root = root.requireNodeState().parent().get();
    }
    NodeExecutionState rootState = root.requireNodeState();
    // Setting topLevelPeer makes run() check the root's canceled and failed records for this path
    // before it replays anything.
    return builder()
        .node(node)
        .invocationContext(root.invocationContext())
        .eventSink(rootState.eventSink())
        // Run IDs come from the root's top-level counter.
        .runId(rootState.nextTopLevelRunId(node.name()))
        .topLevelPeer(rootState)
        .enclosingScope(enclosingScope)
        .useSubBranch(config.useSubBranch())
        .overrideBranch(config.overrideBranch().orElse(null))
        .overrideIsolationScope(config.overrideIsolationScope().orElse(null))
        .build()
        .run(null);
  }

  /** Whether a finished child run stays registered for later calls to share. */
  private static boolean keepsItsRun(Context child) {
    NodeExecutionState state = child.requireNodeState();
    // A failed run is never kept, so the next call with the same key runs it again.
    if (state.failure().isPresent()) {
      return false;
    }
    // Kept when the run left something to return: interrupts, output, routes, a transfer, or a
    // node that does not wait for output. A node that waits for output but produced none is
    // dropped.
    return !state.interruptIds().isEmpty()
        || state.output().isPresent()
        || state.selectedRoutes().isPresent()
        || child.eventActions().transferToAgent().isPresent()
        || !state.node().waitForOutput();
  }

  /**
   * The checks run in a fixed order: failure, then interrupts, then a missing output, then output
   * adoption. A child that both failed and recorded interrupts therefore surfaces as a failure.
   */
  private static Maybe<Object> childResult(
      Context parent, Context child, boolean delegatesOutput, boolean raiseOnWait) {
    NodeExecutionState parentState = parent.requireNodeState();
    NodeExecutionState childState = child.requireNodeState();
    // A child's skip-summarization request carries over to the parent.
    if (child.eventActions().skipSummarization().orElse(false)) {
      // Set on the parent before any failure or wait is raised, so it carries over in every case.
      parent.eventActions().setSkipSummarization(true);
    }
    Optional<Exception> failure = childState.failure();
    if (failure.isPresent()) {
      // The child's failure becomes the parent's.
      if (delegatesOutput) {
        parentState.releaseOutputDelegation();
      }
      // The error carries the child's name and the path where the failure originated, and onError
      // in the caller's Activation records it at that path.
      return Maybe.error(
          new DynamicNodeFailedException(
              childState.node().name(), failure.get(), childState.failureNodePath().orElseThrow()));
    }
    ImmutableSet<String> interruptIds = childState.interruptIds();
    if (!interruptIds.isEmpty()) {
      // A wait in the child's subtree pauses the parent too.
      parentState.addInterruptIds(interruptIds);
      return Maybe.error(new NodeInterruptedException());
    }
    Node childNode = childState.node();
    if (raiseOnWait
        && childState.output().isEmpty()
        && child.eventActions().transferToAgent().isEmpty()
        && (childNode instanceof Workflow || childNode.waitForOutput())) {
      // The child ended without output or transfer while it should wait for output.
      return Maybe.error(new NodeInterruptedException());
    }
    // The delegating parent takes the output unless the child already emitted it for this parent.
    Optional<Object> output = childState.output();
    // For example, a child that already sent its output event with this caller as outputParent is
    // not adopted again, so the output never appears twice.
    boolean emittedForCaller =
        childState.outputEmitted() && childState.outputParent() == parentState;
    if (delegatesOutput && output.isPresent() && !emittedForCaller) {
      // A caller that already holds a delegated output has it replaced by the newer child's
      // output; otherwise the output is adopted.
      if (parentState.delegatedOutput().isPresent()) {
        parentState.replaceDelegatedOutput(output.get());
      } else {
        parentState.adoptReplayedOutput(output.get());
      }
    }
    // Completes empty when the child ended without output and no error was raised above.
    return Maybe.fromOptional(output);
  }

  /**
   * Runs {@code node} once per attempt its retry config allows, or replays a top-level node's
   * recorded result, and emits the last context.
   */
  Single<Context> run(@Nullable Object input) {
    return Single.defer(
        () -> {
          // Child runs skip the scan here, because runOrReplayChild has already decided whether
          // they must run.
          if (parent != null) {
            return runAttempts(input, resumeInputs, openInterrupts);
          }
          // A top-level run may replay its recorded result instead of running again.
          String path = segment(node.name(), runId);
          // Looks up this run's recorded result from earlier events by its name@runId segment.
          ResumeScan.RecoveredNode recovered =
              ResumeScan.scan(invocationContext, "").get(path);
          ResumeScan.Interception interception =
              ResumeScan.intercept(
                  node,
                  recovered,
                  true,
                  topLevelPeer != null && topLevelPeer.runCanceledMidRun(path),
                  topLevelPeer != null && topLevelPeer.runFailedThisTurn(path));
          // A replay builds one context, fills it with the recorded result and sends only what is
          // still pending.
          if (!interception.shouldRun()) {
            Context context = newContext(interception.resumeInputs(), /* previousAttempt= */ null);
            interception.replayOn(context);
            // Marks the replayed output and route as already emitted, so the flush below does not
            // send them a second time.
            if (topLevelPeer != null && recovered != null) {
              // What the recorded run already emitted is not emitted again.
              NodeExecutionState state = context.requireNodeState();
              if (recovered.output != null && state.output().isPresent()) {
                state.markOutputEmitted();
              }
              if (recovered.route != null) {
                state.markRoutesEmitted();
              }
            }
            return new Activation(context).flushPending().toSingleDefault(context);
          }
          return runAttempts(input, interception.resumeInputs(), interception.interrupts());
        });
  }

  private Single<Context> runAttempts(
      @Nullable Object input,
      Map<String, @Nullable Object> resumeInputs,
      ImmutableSet<String> openInterrupts) {
    // Without a retry policy there is one attempt. maxAttempts 0 still gives one attempt;
    // maxAttempts 3 gives attempts 1 to 3.
    RetryConfig policy = node.config().retryConfig().orElse(null);
    int maxAttempts = policy == null ? 1 : Math.max(1, policy.maxAttempts());
    // Each attempt's state links to the previous attempt's state through this reference.
    AtomicReference<@Nullable NodeExecutionState> previousAttempt = new AtomicReference<>();
    // The trace context is captured at assembly, so each attempt runs under the caller's span even
    // after a backoff timer has moved it to another thread.
    io.opentelemetry.context.Context traceContext = io.opentelemetry.context.Context.current();
    // Attempts run one after another. takeUntil stops after the first attempt that does not retry
    // and still emits it, and lastOrError keeps that attempt. For example, with 3 attempts, a
    // retryable failure and then a success, attempt 2 is the result; if every attempt keeps
    // failing, attempt 3 is.
    return Flowable.range(1, maxAttempts)
        .concatMapSingle(
            attempt ->
                backoff(policy, attempt)
                    .andThen(
                        Single.<Activation>defer(
                                () -> {
                                  Context context =
                                      newContext(resumeInputs, previousAttempt.get());
                                  previousAttempt.set(context.requireNodeState());
                                  Activation activation = new Activation(context);
                                  Completable run = activation.run(input);
                                  // The scope can already be closed when the attempt is set up;
                                  // the never-completing Single then holds the attempt without
                                  // running its body.
                                  if (!context.requireNodeState().scope().open()) {
                                    // The scope is already closed, so the attempt does not run.
                                    return Single.<Activation>never();
                                  }
                                  return run.toSingleDefault(activation);
                                })
                            .compose(Tracing.withContext(traceContext))))
        .takeUntil(result -> !result.retries(policy))
        .lastOrError()
        .map(result -> keepOpenInterrupts(result.context, openInterrupts));
  }

  /**
   * Keeps a resumed node's open interrupts when its attempt ended without a failure, output or
   * route.
   */
  private static Context keepOpenInterrupts(
      Context context, ImmutableSet<String> openInterrupts) {
    NodeExecutionState state = context.requireNodeState();
    boolean hasResult = state.failure().isPresent()
        || state.output().isPresent()
        || state.selectedRoutes().isPresent();
    // For example, a resumed node that again ends without a result still reports its open
    // interrupt IDs, so its caller keeps waiting.
    if (!openInterrupts.isEmpty() && !hasResult) {
      state.addInterruptIds(openInterrupts);
    }
    return context;
  }

  /** A single that fails with a cancellation because the caller has ended. */
  private static <T> Single<T> callerEnded(String callerName) {
    return Single.create(
        emitter ->
            emitter.tryOnError(
                new java.util.concurrent.CancellationException(
                    String.format(CALLER_ENDED_MESSAGE, callerName))));
  }

  private Completable backoff(@Nullable RetryConfig policy, int attempt) {
    // The first attempt never waits; there is also no wait without a policy.
    if (policy == null || attempt == 1) {
      return Completable.complete();
    }
    // The delay depends on how many retries came before: attempt 3 asks delayFor(2). The timer
    // runs on the invocation's scheduler.
    Duration delay = policy.delayFor(attempt - 1, ThreadLocalRandom.current());
    return Completable.timer(
        delay.toNanos(), TimeUnit.NANOSECONDS, invocationContext.scheduler());
  }

  private Context newContext(
      Map<String, @Nullable Object> resumeInputs, @Nullable NodeExecutionState previousAttempt) {
    // Each attempt gets a fresh Context and state, so nothing from a failed attempt's state leaks
    // into the retry beyond the previousAttempt link.
    return new Context(
        childInvocationContext(),
        NodeExecutionState.builder()
            .node(node)
            .eventSink(eventSink)
            .parent(parent)
            .runId(runId)
            .useAsOutput(useAsOutput)
            .isolationScope(overrideIsolationScope)
            .resumeInputs(resumeInputs)
            .previousAttempt(previousAttempt)
            .topLevelPeer(topLevelPeer)
            .enclosingScope(enclosingScope)
            .build());
  }

  /** Returns the invocation context for a run at {@code node} with {@code runId}. */
  private InvocationContext childInvocationContext() {
    return scheduledContext(invocationContext, overrideBranch, useSubBranch, node.name(), runId);
  }

  /**
   * Applies the branch options to an invocation context: sub-branching joins the branch with the
   * child's segment, otherwise an override branch replaces it.
   */
  static InvocationContext scheduledContext(
      InvocationContext parent,
      @Nullable String overrideBranch,
      boolean useSubBranch,
      String name,
      String runId) {
    if (useSubBranch) {
      String base = overrideBranch != null ? overrideBranch : parent.branch().orElse(null);
      return parent.toBuilder().branch(appendSegment(base, name, runId, '.')).build();
    }
    // Without sub-branching, an override replaces the branch outright (x stays x), and without one
    // the parent's context is returned as it is.
    if (overrideBranch != null) {
      return parent.toBuilder().branch(overrideBranch).build();
    }
    return parent;
  }

  /** Returns an error event for {@code failure}, attributed to the attempt's run. */
  static Event errorEvent(Context run, Exception failure) {
    // The error code is the failure's type name from RetryConfig.errorTypeName, and a null message
    // becomes an empty string.
    return stamp(
        run,
        newEvent(run)
            .errorCode(new FinishReason(RetryConfig.errorTypeName(failure)))
            .errorMessage(Strings.nullToEmpty(failure.getMessage()))
            .build());
  }

  private static Event stamp(Context run, Event event) {
    NodeExecutionState nodeState = run.requireNodeState();
    InvocationContext eventContext = run.invocationContext();
    // An empty event author falls back to the node's name.
    String author = nodeState.eventAuthor();
    NodeInfo nodeInfo = event.nodeInfo().orElseGet(() -> NodeInfo.builder().build());
    // outputFor is set only on events that carry output, including messages marked as output whose
    // output field has been cleared.
    boolean carriesOutput = event.output().isPresent() || isMessageAsOutput(event);
    // An output that is itself a Content marks the event's message as its output.
    boolean messageInOutput = event.output().orElse(null) instanceof Content;
    // An event's own branch and isolation scope win; the run's values only fill gaps. The node
    // path is always the run's own.
    return event.toBuilder()
        .author(author.isEmpty() ? nodeState.node().name() : author)
        .invocationId(eventContext.invocationId())
        .branch(event.branch().orElse(eventContext.branch().orElse(null)))
        .isolationScope(event.isolationScope().orElse(nodeState.isolationScope().orElse(null)))
        .nodeInfo(
            nodeInfo.toBuilder()
                .path(nodeState.nodePath())
                .outputFor(carriesOutput ? nodeState.outputFor() : nodeInfo.outputFor())
                .messageAsOutput(nodeInfo.messageAsOutput() || messageInOutput)
                .build())
        .build();
  }

  private static Event.Builder newEvent(Context run) {
    InvocationContext eventContext = run.invocationContext();
    return Event.builder()
        .id(eventContext.newUuid())
        .timestamp(eventContext.now().toEpochMilli());
  }

  /** Appends {@code name@runId} to {@code base} with {@code separator} between the segments. */
  static String appendSegment(@Nullable String base, String name, String runId, char separator) {
    String segment = segment(name, runId);
    return Strings.isNullOrEmpty(base) ? segment : base + separator + segment;
  }

  static String segment(String name, String runId) {
    return name + "@" + runId;
  }

  /** Completes on {@code scheduler} without delay. */
  static Completable completeOn(io.reactivex.rxjava3.core.Scheduler scheduler) {
    // A zero-length timer forces the downstream work onto the given scheduler rather than running
    // it in the calling thread.
    return Completable.timer(0, TimeUnit.NANOSECONDS, scheduler);
  }

  private static boolean isMessageAsOutput(Event event) {
    // True only for a non-partial event with content whose nodeInfo marks the message as output,
    // and whose output is not itself a Content.
    return !event.partial().orElse(false)
        && event.content().isPresent()
        && !(event.output().orElse(null) instanceof Content)
        && event.nodeInfo().map(NodeInfo::messageAsOutput).orElse(false);
  }

  /** Returns {@code node} as a {@link BaseNode}, wrapping it if needed. */
  private static BaseNode asBaseNode(Node node) {
    // Non-BaseNode nodes get an anonymous BaseNode that copies their settings and hands runNode
    // and requiresAllPredecessors back to them.
    if (node instanceof BaseNode baseNode) {
      return baseNode;
    }
    return new BaseNode(
        node.name(),
        node.description(),
        node.rerunOnResume(),
        node.waitForOutput(),
        node.config(),
        node.inputSchema().orElse(null),
        node.outputSchema().orElse(null),
        node.stateSchema().orElse(null)) {
      @Override
      public boolean requiresAllPredecessors() {
        return node.requiresAllPredecessors();
      }

      @Override
      public Flowable<?> runNode(Context context, @Nullable Object input) {
        return node.runNode(context, input);
      }
    };
  }

  /**
   * A sink for events emitted during node activations. {@code nodeFailure} is the failure an error
   * event reports.
   */
  @Experimental
  interface EventSink {
    /**
     * The returned Completable finishes once the sink has taken the event. nodeFailure is non-null
     * only for the error event sent by fail.
     */
    Completable send(Event event, @Nullable Exception nodeFailure);
  }

  /** One attempt at running the node. */
  private final class Activation {

    private final Context context;
    private final NodeExecutionState nodeState;
    /**
     * Set when the failure came from a child; such a failure is never retried at this level.
     */
    private boolean childFailed;

    Activation(Context context) {
      this.context = context;
      this.nodeState = context.requireNodeState();
    }

    /** Runs one attempt, completing once its scope closes, after any failure is reported. */
    Completable run(@Nullable Object input) {
      // Events are dispatched one at a time (concurrency 1) and each waits for its sink send, with
      // errors delayed until the active dispatch ends. ReportingCancel routes cancellation of the
      // node's flow through disposeReporting.
      Completable body =
          asBaseNode(node)
              .run(context, input, checkInput)
              .lift(new ReportingCancel())
              .flatMapCompletable(this::dispatch, true, 1);
      io.opentelemetry.context.Context traceContext = io.opentelemetry.context.Context.current();
      // The scope is closed under the trace context captured here, so any work that closing
      // triggers stays in this attempt's span.
      Completable closeScope =
          Completable.defer(nodeState.scope()::close).compose(Tracing.withContext(traceContext));
      // Order on success: body, scope close, flush of pending items. On error the scope closes
      // first, then onError decides between a pause, a recorded child failure or an error event.
      return withTimeout(body.andThen(closeScope))
          // Pending output, route and deltas leave once the scope has closed.
          .andThen(Completable.defer(this::flushPending))
          // On error, the scope closes before the error is handled.
          .onErrorResumeNext(
              error ->
                  closeScope.andThen(
                      Completable.defer(
                          // A timeout gives way to the body's rejection, if any.
                          () ->
                              onError(
                                  error instanceof NodeTimeoutException
                                      ? nodeState.bodyRejectionOr(error)
                                      : error))))
          .doOnSubscribe(disposable -> nodeState.markStarted())
          .doOnComplete(nodeState::markFinished)
          // Close the scope on cancellation: a disposed run must cancel its subtree.
          .doFinally(() -> nodeState.scope().close());
    }

    /** Whether the failed attempt should be retried. */
    boolean retries(@Nullable RetryConfig policy) {
      // False without a policy, for a child's failure, or when no failure was recorded; otherwise
      // the policy decides from the failure and the attempt count.
      return policy != null
          && !childFailed
          && nodeState.failure().map(failure -> policy.shouldRetry(failure, nodeState.attemptCount())).orElse(false);
    }

    /**
     * Fails the attempt with a {@link NodeTimeoutException} once the node's timeout passes. The
     * run starts after a turn on the scheduler.
     */
    private Completable withTimeout(Completable run) {
      Optional<Duration> timeout = node.config().timeout();
      if (timeout.isEmpty()) {
        return run;
      }
      Duration limit = timeout.get();
      // The timeout fails the attempt with NodeTimeoutException, which names the node and the
      // limit.
      Completable timedOut =
          Completable.error(() -> new NodeTimeoutException(node.name(), limit));
      io.opentelemetry.context.Context traceContext = io.opentelemetry.context.Context.current();
      // The timeout clock starts after the hop onto the scheduler, and only the run itself is
      // measured against it.
      return completeOn(invocationContext.scheduler())
          .andThen(run.compose(Tracing.withContext(traceContext)))
          .timeout(TimeUnit.NANOSECONDS.convert(limit), TimeUnit.NANOSECONDS, timedOut)
          .compose(Tracing.withContext(traceContext));
    }

    private Completable onError(Throwable error) {
      // A pause flushes what is pending, after asking for input if it has a request.
      if (error instanceof NodeInterruptedException pause) {
        // A pause is not a failure: with a request it sends the request event first, and either
        // way pending items are flushed.
        return pause.request() == null ? flushPending() : ask(pause.request());
      }
      // A child's failure becomes this node's own, at the path where it originated.
      if (error instanceof DynamicNodeFailedException childFailure) {
        // The child already reported its error, so only the failure is recorded, at the child's
        // path, with no second error event.
        childFailed = true;
        nodeState.failure(childFailure.error(), childFailure.errorNodePath());
        return Completable.complete();
      }
      // Any other Exception becomes an error event and the recorded failure; a Throwable that is
      // not an Exception is passed on unchanged.
      return error instanceof Exception exception ? fail(exception) : Completable.error(error);
    }

    private Completable dispatch(Event event) {
      // The event's state delta is checked before tracking, and only the checked event is tracked
      // and sent.
      Event checked = nodeState.withCheckedStateDelta(event);
      boolean outputKept = track(checked);
      if (outputKept) {
        return send(checked);
      }
      // An output rejected by tryProduceOutput is stripped; if nothing else is left on the event,
      // it is dropped.
      return withoutDroppedOutput(checked).map(this::send).orElseGet(Completable::complete);
    }

    private boolean track(Event event) {
      boolean outputKept = true;
      if (event.output().isPresent()) {
        // tryProduceOutput decides whether this output is kept; a rejected one marks the event for
        // stripping in dispatch.
        outputKept = nodeState.tryProduceOutput(event.output().get());
      } else if (isMessageAsOutput(event)) {
        // A message marked as output becomes the node's output.
        outputKept = nodeState.tryProduceOutput(event.content().get());
      }
      // Long-running tool IDs become interrupt IDs, which make the node count as waiting.
      event.longRunningToolIds().ifPresent(nodeState::addInterruptIds);
      // Only the node's own events may pick routes or transfer.
      if (Strings.isNullOrEmpty(event.author()) || event.author().equals(node.name())) {
        event.actions().route().ifPresent(route -> {
          nodeState.selectRoutes(route);
          // The route rides this event onward, so it counts as emitted.
          nodeState.markRoutesEmitted();
        });
        // The transfer is copied onto the context's actions, where childResult and keepsItsRun
        // look for it.
        event.actions().transferToAgent().ifPresent(context.eventActions()::setTransferToAgent);
      }
      return outputKept;
    }

    /** Strips a rejected output from the event, keeping anything else it carries. */
    private Optional<Event> withoutDroppedOutput(Event event) {
      // An event that carried only an output has nothing left to send once the output is dropped.
      boolean carriesMore =
          event.content().isPresent()
              || event.hasPendingLongRunningToolCall()
              || !event.actions().equals(EventActions.builder().build());
      if (!carriesMore) {
        return Optional.empty();
      }
      // messageAsOutput is cleared too, so the remaining message no longer counts as an output.
      NodeInfo plainInfo =
          event.nodeInfo().map(info -> info.toBuilder().messageAsOutput(false).build())
              .orElse(null);
      return Optional.of(event.toBuilder().output(null).nodeInfo(plainInfo).build());
    }

    private Completable send(Event event) {
      boolean messageAsOutput = isMessageAsOutput(event);
      // A message marked as output is sent without its output field; stamp still sets outputFor
      // for it.
      Event stamped = stamp(context, messageAsOutput ? event.toBuilder().output(null).build() : event);
      // Partial events never take pending deltas; only complete events carry them.
      Event outgoing = stamped.partial().orElse(false) ? stamped : withPendingDeltas(stamped);
      // The output counts as emitted only once the sink has taken the event.
      return eventSink
          .send(outgoing, /* nodeFailure= */ null)
          .doOnComplete(
              () -> {
                // The output and the processed mark are recorded only once the sink has taken the
                // event, so a failed send leaves them pending.
                if (outgoing.output().isPresent() || messageAsOutput) {
                  nodeState.markOutputEmitted();
                }
                nodeState.markProcessed(outgoing);
              });
    }

    private Completable ask(RequestInput request) {
      Event event;
      try {
        // An invalid request turns into a failure of the node instead of an error escaping the
        // attempt.
        event = request.toEvent(context.invocationContext());
      } catch (IllegalArgumentException e) {
        return fail(e);
      }
      // The request event is dispatched like any emitted event, then pending items are flushed.
      return dispatch(event).andThen(Completable.defer(this::flushPending));
    }

    private Completable flushPending() {
      // Output and route count as pending only while set and not yet emitted; deltas count when
      // either map is non-empty.
      boolean pendingOutput = nodeState.output().isPresent() && !nodeState.outputEmitted();
      boolean pendingRoute = nodeState.selectedRoutes().isPresent() && !nodeState.routesEmitted();
      EventActions actions = context.eventActions();
      boolean pendingDeltas =
          !actions.stateDelta().isEmpty() || !actions.artifactDelta().isEmpty();
      if (!pendingOutput && !pendingRoute && !pendingDeltas) {
        return Completable.complete();
      }
      // One stamped event carries the pending output, route and deltas together; anything not
      // pending is left null.
      Event event =
          withPendingDeltas(
              stamp(
                  context,
                  newEvent(context)
                      .output(pendingOutput ? nodeState.output().get() : null)
                      .actions(
                          EventActions.builder()
                              .route(pendingRoute ? nodeState.selectedRoutes().get() : null)
                              .build())
                      .build()));
      return eventSink
          .send(event, /* nodeFailure= */ null)
          .doOnComplete(
              () -> {
                if (pendingOutput) {
                  nodeState.markOutputEmitted();
                }
                if (pendingRoute) {
                  nodeState.markRoutesEmitted();
                }
              });
    }

    private Completable fail(Exception failure) {
      // Pending deltas ride on the error event.
      Event errorEvent = withPendingDeltas(errorEvent(context, failure));
      // The failure is passed to the sink so runRoot can track it, and it is recorded only after
      // the sink completes, which under runRoot means after processEvent handled it.
      return eventSink
          .send(errorEvent, failure)
          // The failure is recorded once the sink has taken the event.
          .doOnComplete(() -> nodeState.failure(failure));
    }

    /** Moves the context's pending state and artifact deltas onto {@code event}. */
    private Event withPendingDeltas(Event event) {
      // Moving the entries means each pending delta leaves with exactly one event.
      Map<String, Object> stateDelta = context.eventActions().stateDelta();
      Map<String, Integer> artifactDelta = context.eventActions().artifactDelta();
      if (stateDelta.isEmpty() && artifactDelta.isEmpty()) {
        return event;
      }
      // The new actions start from the event's own actions, and pending entries with the same key
      // overwrite them.
      EventActions actions = event.actions().toBuilder().build();
      moveEntries(stateDelta, actions.stateDelta());
      moveEntries(artifactDelta, actions.artifactDelta());
      return event.toBuilder().actions(actions).build();
    }

    /**
     * Each entry is put on the target, then removed from the source only if it still holds the
     * same value, so a newer value stays pending for a later event.
     */
    private static <V> void moveEntries(Map<String, V> from, Map<String, V> to) {
      for (Map.Entry<String, V> entry : from.entrySet()) {
        to.put(entry.getKey(), entry.getValue());
        from.remove(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * One child run, shared by every call with the same node name and run ID.
   *
   * <p>The run ends once: when it completes, when the last waiting call leaves, or when its caller
   * cancels it.
   */
  static final class SharedChildRun {

    /**
     * Every waiting call subscribes to this one subject, so all of them see the same single
     * result.
     */
    private final SingleSubject<Context> result = SingleSubject.create();
    /**
     * Holds the observer of the started child, so cancel and leave can dispose it.
     */
    private final CompositeDisposable run = new CompositeDisposable();
    @GuardedBy("this")
    private int waitingCalls;
    @GuardedBy("this")
    private boolean canceled;
    @GuardedBy("this")
    private boolean ended;

    /**
     * Fails only for a canceled run; joining an ended run that was not canceled still gets its
     * result.
     */
    private synchronized boolean join() {
      if (canceled) {
        return false;
      }
      waitingCalls++;
      return true;
    }

    private void start(Single<Context> child) {
      synchronized (this) {
        // The check is made under the lock, but the subscription below happens outside it.
        if (canceled) {
          // The run was canceled before it started.
          return;
        }
      }
      // A result is forwarded only when end() wins, so a late result after a cancel is dropped.
      DisposableSingleObserver<Context> observer =
          new DisposableSingleObserver<Context>() {
            @Override
            public void onSuccess(Context context) {
              if (end()) {
                result.onSuccess(context);
              }
            }

            @Override
            public void onError(Throwable error) {
              if (end()) {
                result.onError(error);
              }
            }
          };
      // Disposed when the run is canceled.
      run.add(observer);
      // The observer is added before subscribing, so a cancel that arrives during the run can
      // dispose it.
      child.subscribe(observer);
    }

    /** Marks the run ended; returns false if it had already ended. */
    private synchronized boolean end() {
      // Returns true only for the first caller, so a result is published once.
      if (ended) {
        return false;
      }
      ended = true;
      return true;
    }

    /** Completes once the run has a result, whether success or error. */
    private Completable ended() {
      // Errors are turned into completion, so this signals only that the run finished.
      return result.ignoreElement().onErrorComplete();
    }

    /**
     * A run that already ended is left alone; otherwise it is marked canceled under the lock, and
     * the dispose and error happen outside it.
     */
    private void cancel(String callerName) {
      synchronized (this) {
        if (ended) {
          return;
        }
        ended = true;
        canceled = true;
      }
      // Disposes the child's observer, then fails every waiting call with the caller-ended
      // message.
      ActivationScope.disposeReporting(run);
      result.onError(
          new java.util.concurrent.CancellationException(
              String.format(CALLER_ENDED_MESSAGE, callerName)));
    }

    /**
     * Leaves the run. Returns true when this was the last waiting call of a run still going, which
     * it then cancels.
     */
    private boolean leave() {
      synchronized (this) {
        // For example, with two joined calls the first leave drops the count to 1 and returns
        // false; the second drops it to 0 and cancels the run unless it has already ended.
        if (--waitingCalls > 0 || ended) {
          return false;
        }
        ended = true;
        canceled = true;
      }
      ActivationScope.disposeReporting(run);
      result.onError(
          new java.util.concurrent.CancellationException(
              "Every call waiting on the child run was canceled."));
      return true;
    }
  }

  /** Cancels the upstream through {@link ActivationScope#disposeReporting}. */
  private static final class ReportingCancel
      implements io.reactivex.rxjava3.core.FlowableOperator<Event, Event> {
    /**
     * Requests and all signals pass through unchanged; only the cancellation of the upstream is
     * rerouted.
     */
    @Override
    public org.reactivestreams.Subscriber<? super Event> apply(
        org.reactivestreams.Subscriber<? super Event> downstream) {
      return new io.reactivex.rxjava3.core.FlowableSubscriber<Event>() {
        @Override
        public void onSubscribe(org.reactivestreams.Subscription upstream) {
          downstream.onSubscribe(
              new org.reactivestreams.Subscription() {
                @Override
                public void request(long n) {
                  upstream.request(n);
                }

                @Override
                public void cancel() {
                  // Cancelling the node's flow goes through disposeReporting instead of calling
                  // cancel directly.
                  ActivationScope.disposeReporting(Disposable.fromRunnable(upstream::cancel));
                }
              });
        }

        @Override
        public void onNext(Event event) {
          downstream.onNext(event);
        }

        @Override
        public void onError(Throwable error) {
          downstream.onError(error);
        }

        @Override
        public void onComplete() {
          downstream.onComplete();
        }
      };
    }
  }

  /**
   * One queued root event, its processed signal that the sink's caller waits on, and the failure
   * when it is an error event.
   */
  private record QueuedEvent(
      Event event, CompletableSubject processed, @Nullable Exception nodeFailure) {}

  /** Fluent builder for {@link NodeRunner}. */
  @Experimental
  static final class Builder {
    private @Nullable Node node;
    private @Nullable InvocationContext invocationContext;
    private @Nullable EventSink eventSink;
    private @Nullable Context parent;
    /**
     * Defaults: run ID "1", input checking on, empty resume inputs and open interrupts, no parent.
     */
    private String runId = "1";
    private boolean useAsOutput;
    private boolean useSubBranch;
    private @Nullable String overrideBranch;
    private @Nullable String overrideIsolationScope;
    private Map<String, @Nullable Object> resumeInputs = ImmutableMap.of();
    private ImmutableSet<String> openInterrupts = ImmutableSet.of();
    private boolean checkInput = true;
    private @Nullable NodeExecutionState topLevelPeer;
    private @Nullable ActivationScope enclosingScope;

    private Builder() {}

    /** Sets the node to activate. */
    @CanIgnoreReturnValue
    Builder node(Node node) {
      this.node = checkNotNull(node);
      return this;
    }

    /** Sets the invocation context. */
    @CanIgnoreReturnValue
    Builder invocationContext(InvocationContext invocationContext) {
      this.invocationContext = checkNotNull(invocationContext);
      return this;
    }

    /** Sets the sink that receives the node's events. */
    @CanIgnoreReturnValue
    Builder eventSink(EventSink eventSink) {
      this.eventSink = checkNotNull(eventSink);
      return this;
    }

    /**
     * Sets a parent run context; the runner then takes the invocation context and event sink from
     * it. Used for runs on behalf of a caller.
     */
    @CanIgnoreReturnValue
    Builder parent(Context parent) {
      this.parent = checkNotNull(parent);
      return this;
    }

    /** Sets the run ID. Defaults to {@code "1"}. */
    @CanIgnoreReturnValue
    Builder runId(String runId) {
      this.runId = checkNotNull(runId);
      return this;
    }

    /** Marks the run as delegating its output to the caller. */
    @CanIgnoreReturnValue
    Builder useAsOutput(boolean useAsOutput) {
      this.useAsOutput = useAsOutput;
      return this;
    }

    /** Appends the run's segment to its branch. */
    @CanIgnoreReturnValue
    Builder useSubBranch(boolean useSubBranch) {
      this.useSubBranch = useSubBranch;
      return this;
    }

    /** Pins the run's branch. */
    @CanIgnoreReturnValue
    Builder overrideBranch(@Nullable String overrideBranch) {
      this.overrideBranch = overrideBranch;
      return this;
    }

    /** Sets the run's isolation scope. */
    @CanIgnoreReturnValue
    Builder overrideIsolationScope(@Nullable String overrideIsolationScope) {
      this.overrideIsolationScope = overrideIsolationScope;
      return this;
    }

    /** Sets the resume inputs, keyed by interrupt ID. */
    @CanIgnoreReturnValue
    Builder resumeInputs(Map<String, @Nullable Object> resumeInputs) {
      this.resumeInputs = checkNotNull(resumeInputs);
      return this;
    }

    /** Sets the top-level peer. */
    @CanIgnoreReturnValue
    Builder topLevelPeer(@Nullable NodeExecutionState topLevelPeer) {
      this.topLevelPeer = topLevelPeer;
      return this;
    }

    /** Sets the scope the run's scope is nested in. */
    @CanIgnoreReturnValue
    Builder enclosingScope(@Nullable ActivationScope enclosingScope) {
      this.enclosingScope = enclosingScope;
      return this;
    }

    /**
     * Sets the node's still-open interrupt IDs, kept when the resumed attempt ends without a
     * failure, output or route.
     */
    @CanIgnoreReturnValue
    Builder openInterrupts(ImmutableSet<String> openInterrupts) {
      this.openInterrupts = checkNotNull(openInterrupts);
      return this;
    }

    /** Sets whether the node checks its input. */
    @CanIgnoreReturnValue
    Builder checkInput(boolean checkInput) {
      this.checkInput = checkInput;
      return this;
    }

    /** Builds the node runner. */
    NodeRunner build() {
      return new NodeRunner(this);
    }
  }
}
