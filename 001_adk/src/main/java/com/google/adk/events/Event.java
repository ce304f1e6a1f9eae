/*
 * One event of an invocation: who sent it, where in the node tree it came from, what it says
 * (content or a node's output) and what it asks for (actions). Events are immutable; toBuilder
 * makes changed copies, and every copy owns its own actions.
 */
package com.google.adk.events;

import com.google.adk.workflow.NodeInfo;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.FinishReason;
import com.google.genai.types.FunctionCall;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** An event in a session. */
public final class Event {

  /**
   * Every field except actions may be null. id, invocationId and author come back raw and possibly
   * null, while the other nullable fields are wrapped in Optional by their accessors.
   */
  private final @Nullable String id;
  /**
   * A builder that never sets the timestamp leaves it at 0.
   */
  private final long timestamp;
  private final @Nullable String invocationId;
  private final @Nullable String author;
  private final @Nullable String branch;
  private final @Nullable String isolationScope;
  private final @Nullable Content content;
  private final @Nullable Object output;
  private final @Nullable NodeInfo nodeInfo;
  /**
   * Absent, true and false are all distinct here. Session.appendEvent treats an absent value as
   * not partial, so only an explicit true keeps an event out of the session.
   */
  private final @Nullable Boolean partial;
  private final @Nullable FinishReason errorCode;
  private final @Nullable String errorMessage;
  /**
   * Null means no ids were given, which is distinct from an empty set.
   * hasPendingLongRunningToolCall returns false for null without scanning the content.
   */
  private final @Nullable ImmutableSet<String> longRunningToolIds;
  private final EventActions actions;

  private Event(Builder builder) {
    this.id = builder.id;
    this.timestamp = builder.timestamp;
    this.invocationId = builder.invocationId;
    this.author = builder.author;
    this.branch = builder.branch;
    this.isolationScope = builder.isolationScope;
    this.content = builder.content;
    this.output = builder.output;
    this.nodeInfo = builder.nodeInfo;
    this.partial = builder.partial;
    this.errorCode = builder.errorCode;
    this.errorMessage = builder.errorMessage;
    this.longRunningToolIds = builder.longRunningToolIds;
    // The actions are rebuilt through toBuilder().build(), so this event gets its own concurrent
    // delta maps. A context that later removes entries from the builder's EventActions, or from
    // another event's, cannot change this event's deltas.
    this.actions = builder.actions.toBuilder().build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The copy gets the same actions instance, but build() copies it again. So the new event and
   * this one never share delta maps.
   */
  public Builder toBuilder() {
    return builder()
        .id(id)
        .timestamp(timestamp)
        .invocationId(invocationId)
        .author(author)
        .branch(branch)
        .isolationScope(isolationScope)
        .content(content)
        .output(output)
        .nodeInfo(nodeInfo)
        .partial(partial)
        .errorCode(errorCode)
        .errorMessage(errorMessage)
        .longRunningToolIds(longRunningToolIds)
        .actions(actions);
  }

  public @Nullable String id() {
    return id;
  }

  public long timestamp() {
    return timestamp;
  }

  public @Nullable String invocationId() {
    return invocationId;
  }

  public @Nullable String author() {
    return author;
  }

  public Optional<String> branch() {
    return Optional.ofNullable(branch);
  }

  public Optional<String> isolationScope() {
    return Optional.ofNullable(isolationScope);
  }

  public Optional<Content> content() {
    return Optional.ofNullable(content);
  }

  public Optional<Object> output() {
    return Optional.ofNullable(output);
  }

  public Optional<NodeInfo> nodeInfo() {
    return Optional.ofNullable(nodeInfo);
  }

  public Optional<Boolean> partial() {
    return Optional.ofNullable(partial);
  }

  public Optional<FinishReason> errorCode() {
    return Optional.ofNullable(errorCode);
  }

  public Optional<String> errorMessage() {
    return Optional.ofNullable(errorMessage);
  }

  public Optional<ImmutableSet<String>> longRunningToolIds() {
    return Optional.ofNullable(longRunningToolIds);
  }

  public EventActions actions() {
    return actions;
  }

  /** The function calls in this event's content, in order. */
  public List<FunctionCall> functionCalls() {
    // An absent content, or content without parts, gives an empty list. Each part adds zero or one
    // call through Optional.stream. For parts [text, call A, call B] the result is [A, B], as an
    // unmodifiable list.
    return content().flatMap(Content::parts).orElse(List.of()).stream()
        .flatMap(part -> part.functionCall().stream())
        .toList();
  }

  /** Whether one of this event's function calls is marked long-running. */
  public boolean hasPendingLongRunningToolCall() {
    // A call without an id never matches. With ids {"t1"} and calls with ids "t0" and "t1", the
    // result is true; with the same calls and null ids, it is false.
    return longRunningToolIds != null
        && functionCalls().stream()
            .anyMatch(call -> call.id().map(longRunningToolIds::contains).orElse(false));
  }

  @Override
  public String toString() {
    // The timestamp, invocationId, isolationScope and partial fields are not included in this
    // text.
    return "Event{id=" + id + ", author=" + author + ", branch=" + branch + ", nodeInfo="
        + nodeInfo + ", content=" + content + ", output=" + output + ", errorCode=" + errorCode
        + ", errorMessage=" + errorMessage + ", longRunningToolIds=" + longRunningToolIds
        + ", actions=" + actions + "}";
  }

  /** Builder for {@link Event}. */
  public static final class Builder {
    private @Nullable String id;
    private long timestamp;
    private @Nullable String invocationId;
    private @Nullable String author;
    private @Nullable String branch;
    private @Nullable String isolationScope;
    private @Nullable Content content;
    private @Nullable Object output;
    private @Nullable NodeInfo nodeInfo;
    private @Nullable Boolean partial;
    private @Nullable FinishReason errorCode;
    private @Nullable String errorMessage;
    private @Nullable ImmutableSet<String> longRunningToolIds;
    /**
     * Starts as an empty EventActions, so an event built without calling actions still has
     * non-null actions with empty deltas.
     */
    private EventActions actions = EventActions.builder().build();

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder timestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder invocationId(@Nullable String invocationId) {
      this.invocationId = invocationId;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder author(@Nullable String author) {
      this.author = author;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder branch(@Nullable String branch) {
      this.branch = branch;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder isolationScope(@Nullable String isolationScope) {
      this.isolationScope = isolationScope;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder content(@Nullable Content content) {
      this.content = content;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder output(@Nullable Object output) {
      this.output = output;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder nodeInfo(@Nullable NodeInfo nodeInfo) {
      this.nodeInfo = nodeInfo;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder partial(@Nullable Boolean partial) {
      this.partial = partial;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder errorCode(@Nullable FinishReason errorCode) {
      this.errorCode = errorCode;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder errorMessage(@Nullable String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder longRunningToolIds(@Nullable Collection<String> longRunningToolIds) {
      // Copied into an ImmutableSet, so duplicate ids collapse and later changes to the caller's
      // collection do not reach the event. Null stays null rather than becoming an empty set.
      this.longRunningToolIds =
          longRunningToolIds == null ? null : ImmutableSet.copyOf(longRunningToolIds);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder actions(EventActions actions) {
      this.actions = actions;
      return this;
    }

    public Event build() {
      return new Event(this);
    }
  }
}
