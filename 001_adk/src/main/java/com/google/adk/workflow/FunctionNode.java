/*
 * Runs a caller-supplied body as a workflow node, converting the node's input to a Java value and
 * the body's result back to a workflow output through the two port codecs, and checking both sides
 * against schemas. runNode defers to runOnce, which claims the node's execution state and starts
 * runBody on the body scheduler. runBody runs runFunction on that thread inside a cancellable
 * Worker, then emits one final output and completes. When a confirmation predicate is set, a run
 * first looks for the user's answer, and without one it returns a confirmation request instead of
 * calling the body. A BodyRun is shared by the running body and Context.emit: emits are refused
 * before open and after close, and each non-partial emit blocks until markProcessed reports that
 * its event was stored.
 */
package com.google.adk.workflow;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.throwIfInstanceOf;
import static com.google.common.base.Throwables.throwIfUnchecked;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.tools.ToolConfirmation;
import com.google.adk.sessions.StateSchemaException;
import com.google.adk.telemetry.Tracing;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.errorprone.annotations.concurrent.GuardedBy;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Phaser;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

@Experimental
public final class FunctionNode<I, O> extends BaseNode {
  /**
   * Encodes arbitrary values; used for outputs carried inside an Event and for requestInput
   * payloads.
   */
  static final PortCodec<Object> ANY =
      PortCodec.output(PortCodec.javaType(Object.class), "an event output");
  private static final ConfirmationPredicate<Object> ALWAYS_CONFIRM = (ctx, input) -> true;
  /**
   * Returned in place of the body's result when the user declines; checkedOutput lets it through
   * without schema checks.
   */
  private static final ImmutableMap<String, String> REJECTED_OUTPUT =
      ImmutableMap.of("error", "This tool call is rejected.");

  private final PortCodec<I> inputCodec;
  private final PortCodec<O> outputCodec;
  private final NodeBody<? super I, ? extends O> body;
  private final @Nullable ConfirmationPredicate<? super I> confirmationPredicate;
  /**
   * Keeps the builder's raw value, null when never set, so toBuilder carries over the setting
   * rather than the value derived for the superclass.
   */
  private final @Nullable Boolean explicitRerunOnResume;
  private final @Nullable Scheduler scheduler;

  private FunctionNode(Builder<I, O> builder) {
    // With no explicit rerunOnResume, a node that has a confirmation predicate reruns on resume so
    // it can act on the user's answer; build rejects an explicit false in that case.
    super(
        checkNotNull(builder.name),
        builder.description,
        builder.rerunOnResume != null ? builder.rerunOnResume : builder.confirmationPredicate != null,
        builder.waitForOutput,
        builder.config,
        builder.inputSchema,
        builder.outputSchema,
        builder.stateSchema);
    this.inputCodec = builder.inputCodec;
    this.outputCodec = builder.outputCodec;
    this.body = checkNotNull(builder.body);
    this.confirmationPredicate = builder.confirmationPredicate;
    this.explicitRerunOnResume = builder.rerunOnResume;
    this.scheduler = builder.scheduler;
  }

  public Builder<I, O> toBuilder() {
    // The two fields are assigned directly because the setters reject null and would not carry an
    // unset value over; the schemas come from super so a codec-inferred schema is not frozen into
    // an explicit one.
    Builder<I, O> builder = new Builder<>(inputCodec, outputCodec);
    builder.rerunOnResume = explicitRerunOnResume;
    builder.confirmationPredicate = confirmationPredicate;
    return builder
        .name(name())
        .description(description())
        .waitForOutput(waitForOutput())
        .config(config())
        .inputSchema(super.inputSchema().orElse(null))
        .outputSchema(super.outputSchema().orElse(null))
        .stateSchema(stateSchema().orElse(null))
        .scheduler(scheduler)
        .body(body);
  }

  @Override
  public Optional<Schema> inputSchema() {
    // An explicit schema wins; otherwise the schema inferred from the input codec is reported.
    return super.inputSchema().or(() -> Optional.ofNullable(inputCodec.schema()));
  }

  @Override
  public Optional<Schema> outputSchema() {
    return super.outputSchema().or(() -> Optional.ofNullable(outputCodec.schema()));
  }

  @Override
  @Nullable Object checkedInput(@Nullable Object nodeInput) {
    Schema schema = super.inputSchema().orElse(null);
    if (schema == null || nodeInput == null) {
      return nodeInput;
    }
    String what = "input of node '" + name() + "'";
    boolean takesContent = inputCodec.takesContent();
    Object formed = takesContent ? inputCodec.decode(nodeInput, what) : schemaForm(nodeInput, what);
    try {
      Object checked = SchemaValues.check(formed, schema, what);
      return takesContent ? formed : checked;
    } catch (IllegalArgumentException e) {
      // Schema mismatches surface as NodeInputValidationException so callers can tell bad input
      // from other failures.
      throw new NodeInputValidationException(e.getMessage(), e);
    }
  }

  @Override
  Object childInput(@Nullable Object nodeInput) {
    String what = "input of node '" + name() + "'";
    return new CallerReadInput(inputCodec.decode(checkedInput(nodeInput), what));
  }

  /**
   * JSON-form values, Events, and Object, Void or Event ports pass through; any other value is
   * decoded to the port type and encoded again, so the schema check sees the encoded shape, and a
   * null decode gives null.
   */
  private @Nullable Object schemaForm(Object value, String what) {
    Class<?> port = inputCodec.rawType();
    if (SchemaValues.isJsonForm(value)
        || value instanceof Event
        || port == Object.class
        || port == Void.class
        || port == Event.class) {
      return value;
    }
    I read = inputCodec.decode(value, what);
    return read == null ? null : encode(inputCodec, read, what);
  }

  /**
   * Turns an encoding failure into an input validation error with a "validation error:" prefix.
   */
  private static @Nullable Object encode(PortCodec<?> codec, Object value, String what) {
    try {
      return codec.encode(value, what);
    } catch (IllegalArgumentException e) {
      throw new NodeInputValidationException("validation error: " + e.getMessage(), e);
    }
  }

  @Override
  @Nullable Object checkedOutput(Object output) {
    Schema schema = super.outputSchema().orElse(null);
    if (schema == null
        || (confirmationPredicate != null && output.equals(REJECTED_OUTPUT))) {
      return output;
    }
    return SchemaValues.check(output, schema, "output of node '" + name() + "'");
  }

  boolean inputSchemaInferred() {
    // True only when no explicit input schema is set and the codec supplies one.
    return super.inputSchema().isEmpty() && inputCodec.schema() != null;
  }

  Optional<Schema> edgeInputSchema() {
    // A content-taking codec shows edges its own schema even when an explicit input schema is set.
    return inputCodec.takesContent() ? Optional.ofNullable(inputCodec.schema()) : inputSchema();
  }

  boolean acceptsExtraKeysWithASchema() {
    return inputSchemaInferred() && !inputCodec.rejectsUnknownKeys();
  }

  boolean edgeInputSchemaInferred() {
    return inputCodec.takesContent() || inputSchemaInferred();
  }

  @Override
  public Flowable<?> runNode(Context context, @Nullable Object nodeInput) {
    // Deferred so each subscription calls runOnce afresh and captures the trace context current at
    // subscribe time.
    return Flowable.defer(() -> runOnce(context, nodeInput));
  }

  private Flowable<Object> runOnce(Context context, @Nullable Object nodeInput) {
    io.opentelemetry.context.Context traceContext = io.opentelemetry.context.Context.current();
    Scheduler runnerScheduler = context.invocationContext().scheduler();
    // A scheduler set on the node overrides the one from the invocation.
    Scheduler bodyScheduler = this.scheduler != null ? this.scheduler : runnerScheduler;
    BodyRun run = new BodyRun();
    NodeExecutionState state = context.requireNodeState();
    // Refuses a state that belongs to another node or whose claimBodyRun turns this run down, so
    // the body runs only through the runner.
    if (state.node() != this || !state.claimBodyRun(run)) {
      return Flowable.error(
          new IllegalStateException(
              "Node '"
                  + name()
                  + "' runs only through the workflow runner; to run it from a"
                  + " node's body, call ctx.runNode."));
    }
    // The emitter is serialized because body emits and the final output may arrive from different
    // threads; BUFFER keeps every event while the body blocks.
    Flowable<Object> outcome =
        Flowable.<Object>create(
                emitter -> runBody(context, nodeInput, run, emitter.serialize()),
                BackpressureStrategy.BUFFER)
            .compose(Tracing.withContext(traceContext));
    // observeOn before andThen moves the subscription to outcome, and so the blocking runBody,
    // onto the body scheduler.
    Flowable<Object> events =
        Completable.complete()
            .observeOn(bodyScheduler)
            .andThen(Maybe.just(outcome))
            .flatMapPublisher(emitted -> emitted);
    // Hand results back to the runner's scheduler when the body ran elsewhere.
    if (!bodyScheduler.equals(runnerScheduler)) {
      // delayError keeps an error from overtaking events already emitted; the trace context is
      // applied again on the new thread.
      events =
          events
              .observeOn(Schedulers.from(runnerScheduler::scheduleDirect), /* delayError= */ true)
              .compose(Tracing.withContext(traceContext));
    }
    // A downstream cancel marks the run canceled, which fails pending and later emits.
    return events.doOnCancel(run::cancel);
  }

  private void runBody(
      Context context, @Nullable Object nodeInput, BodyRun run, FlowableEmitter<Object> events) {
    // close runs in finally so no emit can start after the body returns and any send in flight
    // finishes before the final output goes out.
    Worker<RunOutcome<O>> worker =
        new Worker<>(
            () -> {
              try {
                return runFunction(context, nodeInput, run, events);
              } finally {
                run.close();
              }
            });
    ActivationScope scope = context.requireNodeState().scope();
    // Cancelling the emitter cancels the whole activation scope.
    events.setCancellable(scope::cancel);
    CompletableSubject returned = CompletableSubject.create();
    // Registers the worker's cancel with the scope; when add returns false nothing runs and
    // nothing is emitted from here.
    if (!scope.add(Disposable.fromAction(worker::cancel), returned)) {
      return;
    }
    Object output;
    try {
      RunOutcome<O> outcome;
      try {
        outcome = worker.run();
      } finally {
        // Completed even when the worker throws, so the scope sees the worker has returned.
        returned.onComplete();
      }
      // A null outcome means the worker was cancelled; either way no output follows.
      if (outcome == null || events.isCancelled()) {
        return;
      }
      // A state-schema rejection recorded by an emit fails the run even if the body caught it.
      run.throwIfRejected();
      // A replacement, a confirmation request or the rejected output, bypasses finishRun.
      output = outcome.replacement() != null ? outcome.replacement() : finishRun(context, outcome);
    } catch (Exception | NodeInterruptedException e) {
      // Failures after the scope closed are dropped; a recorded rejection takes precedence over
      // the failure itself.
      if (!scope.isClosed()) {
        events.tryOnError(run.rejectionOr(e));
      }
      return;
    }
    // A null output completes the stream with no final item.
    if (output != null) {
      events.onNext(output);
    }
    events.onComplete();
  }

  private @Nullable RunOutcome<O> runFunction(
      Context context, @Nullable Object nodeInput, BodyRun run, FlowableEmitter<Object> events)
      throws Exception {
    String what = "input of node '" + name() + "'";
    I input =
        nodeInput instanceof CallerReadInput read
            ? (I) read.value()
            : inputCodec.decode(nodeInput, what);
    // Any recorded answer is set on the context; a declined answer yields REJECTED_OUTPUT without
    // running the body. With no answer and the predicate true, the encoded input is sent as a
    // confirmation request instead.
    ToolConfirmation confirmation =
        confirmationPredicate != null ? ToolConfirmations.answer(context, name()) : null;
    if (confirmation != null) {
      context.toolConfirmation(confirmation);
      if (!confirmation.confirmed()) {
        return new RunOutcome<>(confirmation, REJECTED_OUTPUT, null);
      }
    } else if (confirmationPredicate != null
        && !events.isCancelled()
        && confirmationPredicate.test(context, input)) {
      RequestInput request =
          ToolConfirmations.request(context, name(), inputCodec.encode(input, what), null, null);
      return new RunOutcome<>(null, request, null);
    }
    // Opened only once the body is about to run; until then emits return false.
    run.open(events);
    // Checked again so a body is not started after cancellation.
    return events.isCancelled()
        ? null
        : new RunOutcome<>(confirmation, null, body.apply(context, input));
  }

  /**
   * Normalizes any delegated output first. After a confirmed answer with no delegated output, a
   * node with an output delegate returns its event stripped of output, or an empty event, and a
   * null result also becomes an empty event, so the run still yields an event.
   */
  private @Nullable Object finishRun(Context context, RunOutcome<O> outcome) {
    NodeExecutionState state = context.requireNodeState();
    encodeDelegatedOutput(state);
    Object output = output(outcome.result());
    if (outcome.confirmation() != null && state.delegatedOutput().isEmpty()) {
      if (state.hasOutputDelegate()) {
        return output instanceof Event event
            ? event.toBuilder().output(null).build()
            : newEventBuilder(context.invocationContext()).build();
      }
      if (output == null) {
        return newEventBuilder(context.invocationContext()).build();
      }
    }
    return output;
  }

  /**
   * A Void output port cannot take a delegated output. Event ports encode through ANY; others
   * decode then encode to normalize, turning validation errors into IllegalArgumentException. The
   * stored value is replaced only when the checked form differs.
   */
  private void encodeDelegatedOutput(NodeExecutionState state) {
    Optional<Object> delegated = state.delegatedOutput();
    if (delegated.isEmpty()) {
      return;
    }
    Class<?> outputType = outputCodec.rawType();
    checkArgument(
        outputType != Void.class,
        "node '%s' declares no output (Void) but gives a child its output; declare its output type.",
        name());
    String what = "output of node '" + name() + "'";
    Object encoded;
    if (outputType == Event.class) {
      encoded = ANY.encode(delegated.get(), what);
    } else {
      try {
        encoded = outputCodec.encode(outputCodec.decode(delegated.get(), what), what);
      } catch (NodeInputValidationException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    Object checked = encoded == null ? null : checkedOutput(encoded);
    if (checked != null && !checked.equals(delegated.get())) {
      state.replaceDelegatedOutput(checked);
    }
  }

  private @Nullable Object output(@Nullable O result) {
    String what = "output of node '" + name() + "'";
    // A body must interrupt through FunctionNodes.requestInput, which throws, rather than return a
    // RequestInput.
    if (result instanceof RequestInput) {
      throw new IllegalArgumentException(
          "node '"
              + name()
              + "' returned a RequestInput, which a NodeBody cannot send; call"
              + " FunctionNodes.requestInput(...) instead.");
    }
    // An Event passes through, with only its output field encoded; any other result goes through
    // the output codec.
    if (result instanceof Event event) {
      return event.output().isEmpty()
          ? event
          : event.toBuilder().output(ANY.encode(event.output().get(), what)).build();
    }
    return outputCodec.encode(result, what);
  }

  private record CallerReadInput(@Nullable Object value) {}

  /**
   * A non-null replacement is emitted as is; otherwise result is passed to finishRun.
   */
  private record RunOutcome<O>(
      @Nullable ToolConfirmation confirmation,
      @Nullable Object replacement,
      @Nullable O result) {}

  /**
   * Runs the callable on the calling thread through a FutureTask, so cancel(true) interrupts that
   * thread.
   */
  private static final class Worker<T> {
    private final FutureTask<T> task;

    Worker(Callable<T> body) {
      this.task = new FutureTask<>(body);
    }

    void cancel() {
      task.cancel(true);
    }

    /**
     * Returns null when cancelled; a failure is rethrown as its original exception or error,
     * unwrapped from ExecutionException.
     */
    @Nullable T run() throws Exception {
      // Recorded before running so the cancellation interrupt can be told apart from one the
      // caller already had.
      boolean callerInterrupted = Thread.currentThread().isInterrupted();
      task.run();
      if (task.isCancelled()) {
        // Clear an interrupt left by the cancellation unless the caller was already interrupted.
        if (!callerInterrupted) {
          Thread.interrupted();
        }
        return null;
      }
      try {
        return task.get();
      } catch (ExecutionException e) {
        throwIfInstanceOf(e.getCause(), Exception.class);
        throwIfUnchecked(e.getCause());
        throw e;
      }
    }
  }

  /**
   * Shared by the body's emits, the worker's close and the runner's cancel; all fields but the
   * phaser are read under this object's lock.
   */
  static final class BodyRun {
    /**
     * Starts with one party held by close; each emit registers while it sends, so close waits for
     * all in-flight sends.
     */
    private final Phaser sending = new Phaser(1);

    @GuardedBy("this")
    private final Map<String, CompletableFuture<Void>> pending = new HashMap<>();

    @GuardedBy("this")
    private @Nullable FlowableEmitter<Object> events;

    @GuardedBy("this")
    private boolean canceled;

    @GuardedBy("this")
    private @Nullable StateSchemaException rejection;

    synchronized void open(FlowableEmitter<Object> events) {
      this.events = events;
    }

    /**
     * Returns false before open or after close and throws once canceled. An event carrying an
     * output is refused, a StateSchemaException from checkAndConvert is recorded so later emits
     * and the run fail with it, and a second non-partial emit with a waiting ID is refused. The
     * phaser party is registered under the lock so close cannot miss it; onNext runs outside the
     * lock, and a non-partial emit then blocks until stored.
     */
    boolean emit(Event event, UnaryOperator<Event> checkAndConvert) {
      boolean partial = event.partial().orElse(false);
      CompletableFuture<Void> processed = new CompletableFuture<>();
      FlowableEmitter<Object> sink;
      synchronized (this) {
        if (canceled) {
          throw new CancellationException("The node was canceled.");
        }
        if (events == null) {
          return false;
        }
        checkArgument(
            event.output().isEmpty()
                && !event.nodeInfo().map(NodeInfo::messageAsOutput).orElse(false),
            "Context.emit takes an event without an output; return the value"
                + " from the body.");
        throwIfRejected();
        try {
          event = checkAndConvert.apply(event);
        } catch (StateSchemaException e) {
          rejection = e;
          throw e;
        }
        checkArgument(
            partial || pending.putIfAbsent(event.id(), processed) == null,
            "Another Context.emit call still waits on an event with this ID.");
        sending.register();
        sink = events;
      }
      try {
        sink.onNext(event);
      } finally {
        sending.arriveAndDeregister();
      }
      if (!partial) {
        awaitStore(processed);
      }
      return true;
    }

    synchronized void throwIfRejected() {
      if (rejection != null) {
        // Thrown as a fresh copy wrapping the recorded rejection.
        throw new StateSchemaException(rejection.getMessage(), rejection);
      }
    }

    /**
     * A failure that is already a copy from throwIfRejected is returned as is; any other failure
     * is wrapped under a new rejection and kept as suppressed, except an interrupt.
     */
    synchronized Throwable rejectionOr(Throwable failure) {
      if (rejection != null && failure != rejection) {
        boolean copy =
            failure instanceof StateSchemaException
                && failure.getCause() == rejection
                && Objects.equals(failure.getMessage(), rejection.getMessage());
        if (copy) {
          return failure;
        }
        StateSchemaException rejected =
            new StateSchemaException(rejection.getMessage(), rejection);
        if (!(failure instanceof NodeInterruptedException)) {
          rejected.addSuppressed(failure);
        }
        return rejected;
      }
      return failure;
    }

    /**
     * An interrupt is restored and reported as cancellation; a cancel() of the signal surfaces as
     * CancellationException from get.
     */
    private static void awaitStore(CompletableFuture<Void> processed) {
      try {
        processed.get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new CancellationException("Interrupted while waiting for the event's store.");
      } catch (ExecutionException e) {
        throw new IllegalStateException(e);
      }
    }

    void close() {
      synchronized (this) {
        events = null;
      }
      // Wait for emits already in flight to finish sending.
      sending.arriveAndAwaitAdvance();
    }

    /**
     * Cancels every waiting signal so blocked emits wake with CancellationException.
     */
    synchronized void cancel() {
      canceled = true;
      pending.values().forEach(signal -> signal.cancel(false));
      pending.clear();
    }

    /**
     * Unknown or null IDs are ignored, as partial events are never registered.
     */
    synchronized void markProcessed(@Nullable String eventId) {
      CompletableFuture<Void> signal = pending.remove(eventId);
      if (signal != null) {
        signal.complete(null);
      }
    }
  }

  public static final class Builder<I, O> {
    private final PortCodec<I> inputCodec;
    private final PortCodec<O> outputCodec;
    private @Nullable String name;
    private String description = "";
    /**
     * Null means derive from whether a confirmation predicate is set.
     */
    private @Nullable Boolean rerunOnResume;
    private @Nullable ConfirmationPredicate<? super I> confirmationPredicate;
    private boolean waitForOutput;
    private NodeConfig config = NodeConfig.builder().build();
    private @Nullable Schema inputSchema;
    private @Nullable Schema outputSchema;
    private @Nullable Schema stateSchema;
    private @Nullable NodeBody<? super I, ? extends O> body;
    private @Nullable Scheduler scheduler;

    Builder(PortCodec<I> inputCodec, PortCodec<O> outputCodec) {
      this.inputCodec = inputCodec;
      this.outputCodec = outputCodec;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> name(String name) {
      this.name = checkNotNull(name);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> description(String description) {
      this.description = checkNotNull(description);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> rerunOnResume(boolean rerunOnResume) {
      this.rerunOnResume = rerunOnResume;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> waitForOutput(boolean waitForOutput) {
      this.waitForOutput = waitForOutput;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> config(NodeConfig config) {
      this.config = checkNotNull(config);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> inputSchema(@Nullable Schema inputSchema) {
      this.inputSchema = inputSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> outputSchema(@Nullable Schema outputSchema) {
      this.outputSchema = outputSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> stateSchema(@Nullable Schema stateSchema) {
      this.stateSchema = stateSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> requireConfirmation(boolean requireConfirmation) {
      // false clears any predicate, including a custom one set earlier.
      this.confirmationPredicate = requireConfirmation ? ALWAYS_CONFIRM : null;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> requireConfirmation(ConfirmationPredicate<? super I> predicate) {
      this.confirmationPredicate = checkNotNull(predicate);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> body(NodeBody<? super I, ? extends O> body) {
      this.body = checkNotNull(body);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder<I, O> scheduler(@Nullable Scheduler scheduler) {
      this.scheduler = scheduler;
      return this;
    }

    /**
     * Name and body are required, and an explicit rerunOnResume(false) with confirmation is
     * refused because the answer would never be acted on.
     */
    public FunctionNode<I, O> build() {
      checkState(name != null, "FunctionNode.Builder requires name to be set.");
      checkState(body != null, "FunctionNode.Builder for '%s' requires body to be set.", name);
      if (confirmationPredicate != null && rerunOnResume != null && !rerunOnResume) {
        throw new WorkflowConfigurationException(
            "node '"
                + name
                + "' requires confirmation, so it needs rerunOnResume(true) to run"
                + " again once the user answers.");
      }
      return new FunctionNode<>(this);
    }
  }
}
