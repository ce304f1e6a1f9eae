/*
 * What an event asks of the session and the engine besides its content: state and artifact
 * deltas, selected routes, a transfer to another agent, checkpointed agent state and the end of
 * an agent's run. Each instance owns its own concurrent delta maps, which build() copies.
 */
package com.google.adk.events;

import com.google.adk.workflow.Route;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/** The actions an event carries. */
public final class EventActions {

  // Live maps: a context moves its pending entries out of them with remove(key, value).
  private final Map<String, Object> stateDelta;
  /**
   * Maps an artifact name to its version. Like stateDelta, it is a live concurrent map that
   * callers may edit after build.
   */
  private final Map<String, Integer> artifactDelta;
  private final @Nullable ImmutableList<Route> route;
  /**
   * Not final: setTransferToAgent changes this instance in place. The change is seen by the event
   * whose actions() returned it, but not by events built from it earlier, since Event copies its
   * actions.
   */
  private @Nullable String transferToAgent;
  private @Nullable Boolean skipSummarization;
  /**
   * An immutable copy, so it is shared, not copied, by toBuilder.
   */
  private final @Nullable ImmutableMap<String, Object> agentState;
  private final boolean endOfAgent;

  private EventActions(Builder builder) {
    // Each instance gets fresh ConcurrentHashMaps, so builders and other instances never share
    // delta maps. ConcurrentHashMap rejects null keys and values, so a removal must be written as
    // State.REMOVED, not null.
    this.stateDelta = new ConcurrentHashMap<>(builder.stateDelta);
    this.artifactDelta = new ConcurrentHashMap<>(builder.artifactDelta);
    this.route = builder.route;
    this.transferToAgent = builder.transferToAgent;
    this.skipSummarization = builder.skipSummarization;
    this.agentState = builder.agentState;
    this.endOfAgent = builder.endOfAgent;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The builder's maps are filled from this instance's current deltas. Route and agentState are
   * immutable and passed as is. Building from the result gives an equal but independent instance.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.stateDelta.putAll(stateDelta);
    builder.artifactDelta.putAll(artifactDelta);
    builder.route = route;
    builder.transferToAgent = transferToAgent;
    builder.skipSummarization = skipSummarization;
    builder.agentState = agentState;
    builder.endOfAgent = endOfAgent;
    return builder;
  }

  /** The state delta; mutable, with {@code State.REMOVED} marking a removed key. */
  public Map<String, Object> stateDelta() {
    return stateDelta;
  }

  /** The artifact delta, artifact name to version; mutable. */
  public Map<String, Integer> artifactDelta() {
    return artifactDelta;
  }

  public Optional<ImmutableList<Route>> route() {
    return Optional.ofNullable(route);
  }

  public Optional<String> transferToAgent() {
    return Optional.ofNullable(transferToAgent);
  }

  /**
   * Sets the value after build on this shared instance rather than through a builder.
   */
  public void setTransferToAgent(String transferToAgent) {
    this.transferToAgent = transferToAgent;
  }

  public Optional<Boolean> skipSummarization() {
    return Optional.ofNullable(skipSummarization);
  }

  public void setSkipSummarization(boolean skipSummarization) {
    this.skipSummarization = skipSummarization;
  }

  public Optional<ImmutableMap<String, Object>> agentState() {
    return Optional.ofNullable(agentState);
  }

  public boolean endOfAgent() {
    return endOfAgent;
  }

  /**
   * Equality and hashCode follow the current contents of the live delta maps, so both change
   * whenever a delta is edited.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof EventActions other
        && stateDelta.equals(other.stateDelta)
        && artifactDelta.equals(other.artifactDelta)
        && Objects.equals(route, other.route)
        && Objects.equals(transferToAgent, other.transferToAgent)
        && Objects.equals(skipSummarization, other.skipSummarization)
        && Objects.equals(agentState, other.agentState)
        && endOfAgent == other.endOfAgent;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        stateDelta, artifactDelta, route, transferToAgent, skipSummarization, agentState,
        endOfAgent);
  }

  @Override
  public String toString() {
    // The artifactDelta, transferToAgent's companion skipSummarization, and the artifact versions
    // are not included in this text.
    return "EventActions{stateDelta=" + stateDelta + ", route=" + route + ", transferToAgent="
        + transferToAgent + ", agentState=" + agentState + ", endOfAgent=" + endOfAgent + "}";
  }

  /** Builder for {@link EventActions}. */
  public static final class Builder {
    /**
     * Final and owned by the builder. Setters fill these maps rather than replacing them, and
     * build() copies them again.
     */
    private final Map<String, Object> stateDelta = new ConcurrentHashMap<>();
    private final Map<String, Integer> artifactDelta = new ConcurrentHashMap<>();
    private @Nullable ImmutableList<Route> route;
    private @Nullable String transferToAgent;
    private @Nullable Boolean skipSummarization;
    private @Nullable ImmutableMap<String, Object> agentState;
    private boolean endOfAgent;

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder stateDelta(Map<String, Object> stateDelta) {
      // Replaces instead of merging: with {a=1} already set, passing {b=2} leaves only {b=2}.
      this.stateDelta.clear();
      this.stateDelta.putAll(stateDelta);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder route(@Nullable List<? extends Route> route) {
      // Null keeps the route absent, while an empty list makes route() present and empty. A
      // non-null list is copied, so later edits to it do not reach the actions.
      this.route = route == null ? null : ImmutableList.copyOf(route);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder transferToAgent(@Nullable String transferToAgent) {
      this.transferToAgent = transferToAgent;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder agentState(@Nullable Map<String, Object> agentState) {
      this.agentState = agentState == null ? null : ImmutableMap.copyOf(agentState);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder endOfAgent(boolean endOfAgent) {
      this.endOfAgent = endOfAgent;
      return this;
    }

    public EventActions build() {
      return new EventActions(this);
    }
  }
}
