/*
 * Holds the mutable record of one attempt at running a node: its path, attempt number, output,
 * selected routes, interrupt IDs, failure and the body run that owns emission. The constructor
 * derives the path, output chain, isolation scope, state schema and attempt count from the parent
 * Context's node state and from the previous attempt. Sets of unfinished and failed paths and the
 * top-level run counters are shared by reference across the whole turn. Output moves through an
 * atomic state machine: NONE to PRODUCED to EMITTED for the node's own output, or DELEGATED to
 * DELEGATE_PRODUCED and DELEGATE_EMITTED when a useAsOutput child supplies it. A failure must be
 * recorded before markFinished for the path to count as failed.
 */
package com.google.adk.workflow;

import com.google.adk.agents.AgentMode;
import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.agents.LlmAgent;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.sessions.State;
import com.google.adk.sessions.StateSchemaException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Schema;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Mutable state for one node attempt.
 */
@Experimental
public final class NodeExecutionState {
    // A node produces at most one output: the first call wins and later calls fail. A node that
    // delegated its output to a useAsOutput child drops its own call once.
    private static final OutputState NO_OUTPUT = new OutputState(OutputStatus.NONE, null);

    /**
     * One shared instance, so releaseOutputDelegation and adoptReplayedOutput can compareAndSet
     * against it by identity; claimOutputDelegation always installs exactly this object.
     */
    private static final OutputState DELEGATED_OUTPUT = new OutputState(OutputStatus.DELEGATED, null);

    private static final String SECOND_OUTPUT_MESSAGE =
            "Node '%s' produced a second output; a node produces at most one output.";

    private final Node node;
    private final NodeRunner.EventSink eventSink;
    private final @Nullable Context parent;
    /**
     * Set only when built with useAsOutput; markOutputEmitted walks this link upward, so null ends
     * the chain at this node.
     */
    private final @Nullable NodeExecutionState outputParent;
    private final String runId;
    private final int attemptCount;
    private final String nodePath;
    /**
     * This node's path followed by the paths whose output it supplies, innermost first.
     */
    private final ImmutableList<String> outputFor;
    private final @Nullable String isolationScope;
    private final @Nullable Schema stateSchema;
    private final Map<String, @Nullable Object> resumeInputs;
    /**
     * Counts runs per child name; a non-Workflow retry keeps using the previous attempt's map, so
     * numbering continues rather than restarting.
     */
    private final ConcurrentMap<String, Integer> childRunCounts;
    private final ConcurrentMap<String, NodeRunner.SharedChildRun> childRuns;
    /**
     * Shared by reference across all states of the turn, so a child's markStarted is visible to
     * every ancestor's queries.
     */
    private final Set<String> unfinishedNodePaths;
    private final Set<String> failedNodePaths;
    private final ConcurrentMap<String, Integer> topLevelRunCounts;
    private final Set<String> interruptIds = new CopyOnWriteArraySet<>();
    private final AtomicReference<OutputState> outputState = new AtomicReference<>(NO_OUTPUT);
    /**
     * Set when a delegated node's own output call is dropped; after that, any further own output
     * call fails, even if the delegation was released back to NONE.
     */
    private final AtomicBoolean droppedOwnOutput = new AtomicBoolean();
    private final ActivationScope scope;

    private String eventAuthor;
    private @Nullable ImmutableList<Route> selectedRoutes;
    private boolean routesEmitted;
    private boolean replay;
    private @Nullable Exception failure;
    private @Nullable String failureNodePath;
    private @Nullable ImmutableMap<String, ResumeScan.RecoveredNode> recoveredChildren;

    private final AtomicReference<FunctionNode.@Nullable BodyRun> bodyRun = new AtomicReference<>();

    /**
     * NONE and DELEGATED carry no value; PRODUCED and DELEGATE_PRODUCED hold a value not yet
     * marked emitted; EMITTED and DELEGATE_EMITTED hold one that was.
     */
    private enum OutputStatus {
        NONE,
        DELEGATED,
        PRODUCED,
        EMITTED,
        DELEGATE_PRODUCED,
        DELEGATE_EMITTED;

        boolean isDelegated() {
            return this == DELEGATED || this == DELEGATE_PRODUCED || this == DELEGATE_EMITTED;
        }
    }

    private record OutputState(OutputStatus status, @Nullable Object value) {}

    private NodeExecutionState(Builder builder) {
        Preconditions.checkState(builder.node != null, "A node state needs a node.");
        Preconditions.checkState(builder.eventSink != null, "A node state needs an event sink.");
        Preconditions.checkState(builder.runId != null, "A node state needs a run ID.");
        this.node = builder.node;
        this.eventSink = builder.eventSink;
        this.parent = builder.parent;
        this.runId = builder.runId;
        NodeExecutionState parentState = parent == null ? null : parent.requireNodeState();
        this.outputParent = builder.useAsOutput ? parentState : null;
        this.scope = new ActivationScope(
                builder.enclosingScope != null
                        ? builder.enclosingScope
                        : parentState == null ? null : parentState.scope);
        // The path is built from the parent's path, which is null for a root, the node name and
        // the run ID, using '/' as the separator.
        this.nodePath = NodeRunner.appendSegment(parentState == null ? null : parentState.nodePath, node.name(), runId, '/');

        // With no output parent the chain is just this node's own path.
        if (outputParent == null) {
          this.outputFor = ImmutableList.of(nodePath);
        } else if (outputParent.checksItsOutput()) {
          this.outputFor = ImmutableList.of(nodePath, outputParent.nodePath);
        } else {
          // Otherwise the chain extends the parent's: a parent with [P, Q] gives a child at C the
          // chain [C, P, Q].
          this.outputFor = ImmutableList.<String>builder().add(nodePath).addAll(outputParent.outputFor).build();
        }

        this.eventAuthor = parentState == null ? "" : parentState.eventAuthor;

        // A builder-supplied isolation scope wins; otherwise a task-mode agent uses its own node
        // path and anything else inherits the parent's scope.
        if (builder.isolationScope != null) {
            this.isolationScope = builder.isolationScope;
        } else if (node instanceof LlmAgent agent && agent.hasMode(AgentMode.TASK)) {
            this.isolationScope = nodePath;
        } else {
            this.isolationScope = parentState == null ? null : parentState.isolationScope;
        }

        // A node's own schema wins; otherwise the parent's governs.
        this.stateSchema = node.stateSchema().orElse(parentState == null ? null : parentState.stateSchema);

        // The first attempt is 1; a retry increments, passed down the retry chain.
        NodeExecutionState previousAttempt = builder.previousAttempt;
        // Example: a retry built with previousAttempt at attempt 2 becomes attempt 3.
        this.attemptCount = previousAttempt == null ? 1 : previousAttempt.attemptCount + 1;

        // Turn-level records are shared with the parent, else the previous attempt, else the
        // top-level peer. A retry of a top-level Workflow starts its top-level run counts afresh.
        NodeExecutionState turnRecords = parentState != null ? parentState : previousAttempt != null ? previousAttempt : builder.topLevelPeer;
        this.unfinishedNodePaths = turnRecords == null ? ConcurrentHashMap.newKeySet() : turnRecords.unfinishedNodePaths;
        this.failedNodePaths = turnRecords == null ? ConcurrentHashMap.newKeySet() : turnRecords.failedNodePaths;
        // Only a retried root Workflow restarts the counts; a retried root of any other kind keeps
        // sharing them.
        boolean restartsTopLevelRuns = parentState == null && previousAttempt != null && node instanceof Workflow;
        this.topLevelRunCounts = turnRecords != null && !restartsTopLevelRuns
                ? turnRecords.topLevelRunCounts
                : new ConcurrentHashMap<>(ImmutableMap.of(node.name(), 1));

        // A copy taken at build time keeps the builder's insertion order and is unaffected by
        // later changes to the caller's map.
        this.resumeInputs = Collections.unmodifiableMap(
                new LinkedHashMap<>(builder.resumeInputs));

        // Child run counters and the persistent child-run slots. A Workflow retry starts both fresh;
        // other nodes' retries reuse the previous attempt's counters and slots.
        boolean continuesChildRuns = previousAttempt != null && !(node instanceof Workflow);
        this.childRunCounts = continuesChildRuns ? previousAttempt.childRunCounts : new ConcurrentHashMap<>();
        this.childRuns = continuesChildRuns ? previousAttempt.childRuns : new ConcurrentHashMap<>();
    }

    static Builder builder() {
        return new Builder();
    }

    public Node node() {
        return node;
    }

    public String nodePath() {
        return nodePath;
    }

    public String runId() {
        return runId;
    }

    public int attemptCount() {
        return attemptCount;
    }

    public Optional<Context> parent() {
        return Optional.ofNullable(parent);
    }

    public Optional<String> isolationScope() {
        return Optional.ofNullable(isolationScope);
    }

    public String eventAuthor() {
        return eventAuthor;
    }

    public void eventAuthor(String eventAuthor) {
        this.eventAuthor = Preconditions.checkNotNull(eventAuthor);
    }

    /**
     * Returns the stored value in delegated states as well; NONE and DELEGATED hold null and so
     * give an empty Optional.
     */
    public Optional<Object> output() {
        return Optional.ofNullable(outputState.get().value());
    }

    /**
     * Throws in the same cases as tryProduceOutput; only the result is discarded.
     */
    public void produceOutput(Object output) {
        tryProduceOutput(output);
    }

    /**
     * Stores {@code output} unless the node has delegated its output, in which case the call is
     * dropped once; the first non-delegated call wins. Returns whether the output was captured.
     */
    @CanIgnoreReturnValue
    boolean tryProduceOutput(Object output) {
        Preconditions.checkNotNull(output);
        // The check runs inside the update function, so it tests the same snapshot that the update
        // replaces, even when updateAndGet retries under contention.
        OutputState updated = outputState.updateAndGet(current -> {
            if (current.status().isDelegated()) {
                // A delegated state is left untouched, so the child's value is never overwritten
                // by the node's own call.
                return current;
            }
            // Example: a first call in NONE moves to PRODUCED and returns true; a second call sees
            // PRODUCED and throws.
            Preconditions.checkState(
                    current.status() == OutputStatus.NONE && !droppedOwnOutput.get(),
                    SECOND_OUTPUT_MESSAGE,
                    node.name());
            return new OutputState(OutputStatus.PRODUCED, output);
        });
        if (!updated.status().isDelegated()) {
            return true;
        }
        // Only the first own call of a delegated node is dropped; a second one finds the flag
        // already set and throws.
        Preconditions.checkState(
                droppedOwnOutput.compareAndSet(false, true),
                SECOND_OUTPUT_MESSAGE,
                node.name());
        return false;
    }

    public Optional<ImmutableList<Route>> selectedRoutes() {
        return Optional.ofNullable(selectedRoutes);
    }

    public void selectRoutes(List<? extends Route> routes) {
        // A new selection clears routesEmitted, so the new routes are emitted even if earlier
        // routes already were.
        this.selectedRoutes = ImmutableList.copyOf(routes);
        this.routesEmitted = false;
    }

    public ImmutableSet<String> interruptIds() {
        // Returns a snapshot, so later addInterruptIds calls do not change what a caller already
        // holds.
        return ImmutableSet.copyOf(interruptIds);
    }

    public Map<String, @Nullable Object> resumeInputs() {
        return resumeInputs;
    }

    public Optional<Schema> stateSchema() {
        return Optional.ofNullable(stateSchema);
    }

    Object checkStateValue(String key, Object value) {
        return checkStateValue(stateSchema, key, value);
    }

  /**
   * Validates one {@code state}-bag entry against {@code stateSchema}, returning the canonical
   * value. Prefixed keys (those containing {@code ':'}) and removals bypass validation.
   */
  public static Object checkStateValue(@Nullable Schema stateSchema, String key, Object value) {
    Preconditions.checkNotNull(key, "null key");
          Preconditions.checkNotNull(value, "null value");
          // Removal markers are matched by identity with State.REMOVED. Example: a key such as
          // "a:b" is stored as given, without any lookup in the schema.
          if (stateSchema == null || key.contains(":") || value == State.REMOVED) {
            return value;
          }
          Schema propertySchema = stateSchema
              .properties()
              .map(p -> p.get(key))
              .orElse(null);
          // With a schema present, any unprefixed key that the schema's properties do not declare
          // is rejected, including when the schema has no properties at all.
          if (propertySchema == null) {
            throw new StateSchemaException(
                String.format(
                    "validation error: state key '%s' is not declared in the state schema.", key));
          }
          String what = "state key '" + key + "'";
          Object checked;
          try {
            checked = SchemaValues.check(value, propertySchema, what);
          } catch (IllegalArgumentException e) {
            // The schema check's IllegalArgumentException is rethrown as StateSchemaException,
            // keeping its message and cause.
            throw new StateSchemaException(e.getMessage(), e);
          }
          // A check that reduces the value to null is rejected rather than stored.
          if (checked == null) {
            throw new StateSchemaException(
                String.format("validation error: state key '%s' is null.", key));
          }
    return checked;
  }

    /**
     * Validates every entry of a state delta against this node's state schema, keeping the values
     * the schema canonicalised. Without a schema the delta passes through unchanged.
     */
    Map<String, Object> checkStateDelta(Map<String, Object> delta) {
        if (stateSchema == null) {
            // Returns the same map instance, which lets withCheckedStateDelta keep the original
            // event.
            return delta;
        }
        Map<String, Object> checked = new LinkedHashMap<>();
        // Keys keep their delta order; the first invalid entry throws and no partial map is
        // returned.
        delta.forEach((key, value) -> checked.put(key, checkStateValue(key, value)));
        return checked;
    }

    /**
     * Returns {@code event} with its state delta validated against this node's state schema, or the
     * event unchanged when the schema leaves the delta as it stands.
     */
    Event withCheckedStateDelta(Event event) {
        Map<String, Object> delta = event.actions().stateDelta();
        Map<String, Object> checked = checkStateDelta(delta);
        // Values are compared by identity: the event is rebuilt only if at least one value was
        // replaced by a canonical form.
        if (delta.keySet().stream().allMatch(key -> checked.get(key) == delta.get(key))) {
            return event;
        }
        return event.toBuilder()
                .actions(event.actions().toBuilder().stateDelta(checked).build())
                .build();
    }

    NodeRunner.EventSink eventSink() {
        return eventSink;
    }

    /** Emits a node-emitted event through the node's body run; returns false when it has none. */
    public boolean emitFromBody(Event event) {
        // A null event fails the null check; an event with a null or empty ID is rejected before
        // any body run is consulted.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(Preconditions.checkNotNull(event).id()), "Context.emit needs an event ID.");
        FunctionNode.BodyRun run = bodyRun.get();
        // The body run receives withCheckedStateDelta, so its state delta is validated against
        // this node's schema on that path.
        return run != null && run.emit(event, this::withCheckedStateDelta);
    }

    /**
     * Hands the first body run in this node's scope ownership of emission; returns false when a
     * body run is already claimed.
     */
    boolean claimBodyRun(FunctionNode.BodyRun run) {
        // Only the first claim wins; a later body run in the same state gets false and does not
        // own emission.
        return bodyRun.compareAndSet(null, run);
    }

    /** Throws the body run's rejection, if there is a body run. */
    void throwIfBodyRejected() {
        FunctionNode.BodyRun run = bodyRun.get();
        if (run != null) {
            run.throwIfRejected();
        }
    }

    /** Returns the body run's rejection or {@code failure}; {@code failure} when there is no body run. */
    Throwable bodyRejectionOr(Throwable failure) {
        FunctionNode.BodyRun run = bodyRun.get();
        return run != null ? run.rejectionOr(failure) : failure;
    }

    /** Tells the body run that a non-partial emitted event was handled. */
    void markProcessed(Event event) {
        FunctionNode.BodyRun run = bodyRun.get();
        // An event whose partial flag is absent counts as non-partial and is marked processed.
        if (run != null && !Boolean.TRUE.equals(event.partial().orElse(false))) {
            run.markProcessed(event.id());
        }
    }

    /** The enclosing output chain, innermost first. */
    ImmutableList<String> outputFor() {
        return outputFor;
    }

    /**
     * Whether this node's output is delegated, through its output parents, to a non-{@link
     * Workflow} node before reaching a {@code Workflow} that checks its output.
     */
    boolean isDelegatedToANode() {
        // Example: if the first output parent is an LlmAgent, the result is true; if it is a
        // Workflow with an output schema, the result is false; a Workflow without one is passed
        // through and the walk continues.
        for (NodeExecutionState ancestor = outputParent; ancestor != null; ancestor = ancestor.outputParent) {
            if (!(ancestor.node instanceof Workflow)) {
                return true;
            }
            if (ancestor.checksItsOutput()) {
                return false;
            }
        }
        return false;
    }

    private boolean checksItsOutput() {
        return node instanceof Workflow && node.outputSchema().isPresent();
    }

    /** Returns the next run number for a child {@code name}. */
    String nextChildRunId(String name) {
        // merge starts at 1 for an unseen name and adds 1 each call: "x" yields "1", then "2".
        return String.valueOf(childRunCounts.merge(name, 1, Integer::sum));
    }

    /**
     * Returns the next run number for a top-level run of {@code name}, counted in the turn's records.
     */
    String nextTopLevelRunId(String name) {
        // The counts are shared by the turn, so two states can draw from the same sequence; a
        // root's own name is seeded at 1.
        return String.valueOf(topLevelRunCounts.merge(name, 1, Integer::sum));
    }

    /** The run slots retained across this node's repeated runs of one child. */
    ConcurrentMap<String, NodeRunner.SharedChildRun> childRuns() {
        return childRuns;
    }

    /** Records this node's run as started, in the turn-level set shared with its ancestors. */
    void markStarted() {
        unfinishedNodePaths.add(nodePath);
    }

    /** Removes this node's path as it stops running, and notes a failed run in the turn's sets. */
    void markFinished() {
        // A successful finish removes any earlier failure record for this path, so a path that
        // failed and then succeeded no longer counts as failed.
        unfinishedNodePaths.remove(nodePath);
        if (failure == null) {
            failedNodePaths.remove(nodePath);
        } else {
            failedNodePaths.add(nodePath);
        }
    }

    /** The enclosing-scope chain for this node's subtree. */
    ActivationScope scope() {
        return scope;
    }

    /** Whether the child recorded under {@code childKey} started but has not finished. */
    boolean childCanceledMidRun(String childKey) {
        // The child's path is taken to be this node's path, "/", then childKey, matching the
        // separator used when paths are built.
        return unfinishedNodePaths.contains(nodePath + "/" + childKey);
    }

    /** Whether the child recorded under {@code childKey} stopped this turn with a failure. */
    boolean childFailedThisTurn(String childKey) {
        return failedNodePaths.contains(nodePath + "/" + childKey);
    }

    /**
     * Whether the run at {@code path} is not this node and has started but not finished, reading the
     * turn's shared records.
     */
    public boolean otherRunInProgress(String path) {
        // A path equal to this node's own is never reported, even though it is in the set while
        // this node runs.
        return !path.equals(nodePath) && unfinishedNodePaths.contains(path);
    }

    /** Whether a run at {@code path} started but has not finished. */
    boolean runCanceledMidRun(String path) {
        return unfinishedNodePaths.contains(path);
    }

    /** Whether a run at {@code path} stopped this turn with a failure. */
    boolean runFailedThisTurn(String path) {
        return failedNodePaths.contains(path);
    }

    /** This node's children recovered by {@link ResumeScan}, scanned once and cached. */
    synchronized ImmutableMap<String, ResumeScan.RecoveredNode> recoveredChildren(InvocationContext invocationContext) {
        // The scan runs at most once per state; later calls return the cached map and ignore their
        // argument.
        if (recoveredChildren == null) {
            recoveredChildren = ResumeScan.scan(invocationContext, nodePath);
        }
        return recoveredChildren;
    }

    /** The parent this node's output is delegated to, or null unless built with useAsOutput. */
    @Nullable NodeExecutionState outputParent() {
        return outputParent;
    }

    boolean outputEmitted() {
        OutputStatus status = outputState.get().status();
        return status == OutputStatus.EMITTED || status == OutputStatus.DELEGATE_EMITTED;
    }

    void markOutputEmitted() {
        // Only an unsent output can be marked; a second call, or a call with no output, throws.
        Object emitted = outputState.updateAndGet(current -> {
            Preconditions.checkState(
                    current.status() == OutputStatus.PRODUCED || current.status() == OutputStatus.DELEGATE_PRODUCED,
                    "Node '%s' has no unsent output to mark as emitted.",
                    node.name());
            return new OutputState(
                    current.status().isDelegated() ? OutputStatus.DELEGATE_EMITTED : OutputStatus.EMITTED,
                    current.value());
        }).value();

        // The emitted value is pushed up the output parents and stops after the first Workflow
        // that checks its output; that Workflow still records the value.
        for (NodeExecutionState ancestor = outputParent; ancestor != null; ancestor = ancestor.outputParent) {
            ancestor.recordDelegatedOutput(emitted);
            if (ancestor.checksItsOutput()) {
                break;
            }
        }
    }

    private void recordDelegatedOutput(@Nullable Object output) {
        // Only ancestors still waiting on delegation (DELEGATED) or already holding an emitted
        // delegated value take the new value; DELEGATE_PRODUCED and non-delegated ancestors are
        // left unchanged.
        outputState.updateAndGet(current -> current.status() == OutputStatus.DELEGATED || current.status() == OutputStatus.DELEGATE_EMITTED
                ? new OutputState(OutputStatus.DELEGATE_EMITTED, output)
                : current);
    }

    void claimOutputDelegation() {
        outputState.updateAndGet(current -> {
            // A node may delegate its output only once, and only before it has produced anything
            // of its own.
            Preconditions.checkState(
                    !current.status().isDelegated(),
                    "Node '%s' already delegated its output to a useAsOutput child.",
                    node.name());
            Preconditions.checkState(
                    current.status() == OutputStatus.NONE,
                    "Node '%s' already produced an output and cannot delegate it to a useAsOutput child.",
                    node.name());
            return DELEGATED_OUTPUT;
        });
    }

    void releaseOutputDelegation() {
        // Undoes only a delegation that is still pending; once a delegated value has arrived, the
        // state is left as it is.
        outputState.compareAndSet(DELEGATED_OUTPUT, NO_OUTPUT);
    }

    void adoptReplayedOutput(Object output) {
        // A replayed value skips the emitted step and lands as DELEGATE_PRODUCED, so
        // markOutputEmitted can still be called for it; without a pending delegation this throws.
        Preconditions.checkState(
                outputState.compareAndSet(DELEGATED_OUTPUT, new OutputState(OutputStatus.DELEGATE_PRODUCED, Preconditions.checkNotNull(output))),
                "Node '%s' adopted a replayed output without a pending delegation.",
                node.name());
    }

    boolean hasOutputDelegate() {
        return outputState.get().status().isDelegated();
    }

    Optional<Object> delegatedOutput() {
        OutputState current = outputState.get();
        return current.status().isDelegated() ? Optional.ofNullable(current.value()) : Optional.empty();
    }

    void replaceDelegatedOutput(Object output) {
        Preconditions.checkNotNull(output);
        // The replacement resets the status to DELEGATE_PRODUCED, so an already emitted delegated
        // output is treated as unsent again.
        outputState.updateAndGet(current -> {
            Preconditions.checkState(
                    current.status() == OutputStatus.DELEGATE_EMITTED || current.status() == OutputStatus.DELEGATE_PRODUCED,
                    "Node '%s' has no delegated output to replace.",
                    node.name());
            return new OutputState(OutputStatus.DELEGATE_PRODUCED, output);
        });
    }

    boolean isReplay() {
        return replay;
    }

    void markReplay() {
        this.replay = true;
    }

    boolean routesEmitted() {
        return routesEmitted;
    }

    void markRoutesEmitted() {
        this.routesEmitted = true;
    }

    void addInterruptIds(Collection<String> ids) {
        interruptIds.addAll(ids);
    }

    Optional<Exception> failure() {
        return Optional.ofNullable(failure);
    }

    void failure(Exception failure) {
        // Attributes the failure to this node's own path.
        failure(failure, nodePath);
    }

    void failure(Exception failure, String failureNodePath) {
        this.failure = Preconditions.checkNotNull(failure);
        // The failing path may differ from this node's, for example when a descendant's failure is
        // recorded here.
        this.failureNodePath = Preconditions.checkNotNull(failureNodePath);
    }

    Optional<String> failureNodePath() {
        return Optional.ofNullable(failureNodePath);
    }

    /**
     * node, eventSink and runId must be set before build, which otherwise throws
     * IllegalStateException; leaving parent unset builds a root.
     */
    @Experimental
    static final class Builder {
        private @Nullable Node node;
        private NodeRunner.@Nullable EventSink eventSink;
        private @Nullable Context parent;
        private @Nullable String runId;
        private boolean useAsOutput;
        private @Nullable String isolationScope;
        /**
         * Defaults to an empty map, so a state built without resume inputs exposes an empty map.
         */
        private Map<String, @Nullable Object> resumeInputs = ImmutableMap.of();
        private @Nullable NodeExecutionState previousAttempt;
        private @Nullable NodeExecutionState topLevelPeer;
        private @Nullable ActivationScope enclosingScope;

        private Builder() {}

        @CanIgnoreReturnValue
        Builder node(Node node) {
            this.node = Preconditions.checkNotNull(node);
            return this;
        }

        @CanIgnoreReturnValue
        Builder eventSink(NodeRunner.EventSink eventSink) {
            this.eventSink = Preconditions.checkNotNull(eventSink);
            return this;
        }

        @CanIgnoreReturnValue
        Builder parent(@Nullable Context parent) {
            this.parent = parent;
            return this;
        }

        @CanIgnoreReturnValue
        Builder runId(String runId) {
            this.runId = Preconditions.checkNotNull(runId);
            return this;
        }

        @CanIgnoreReturnValue
        Builder useAsOutput(boolean useAsOutput) {
            this.useAsOutput = useAsOutput;
            return this;
        }

        @CanIgnoreReturnValue
        Builder isolationScope(@Nullable String isolationScope) {
            this.isolationScope = isolationScope;
            return this;
        }

        @CanIgnoreReturnValue
        Builder resumeInputs(Map<String, @Nullable Object> resumeInputs) {
            this.resumeInputs = Preconditions.checkNotNull(resumeInputs);
            return this;
        }

        @CanIgnoreReturnValue
        Builder previousAttempt(@Nullable NodeExecutionState previousAttempt) {
            this.previousAttempt = previousAttempt;
            return this;
        }

        @CanIgnoreReturnValue
        Builder topLevelPeer(@Nullable NodeExecutionState topLevelPeer) {
            this.topLevelPeer = topLevelPeer;
            return this;
        }

        @CanIgnoreReturnValue
        Builder enclosingScope(@Nullable ActivationScope enclosingScope) {
            this.enclosingScope = enclosingScope;
            return this;
        }

        NodeExecutionState build() {
            return new NodeExecutionState(this);
        }
    }
}
