/*
 * What one invocation of a node tree runs with: the session it reads and writes, the invocation's
 * id, the person's message, the branch a run is on, the scheduler bodies run on and whether the
 * run is resumable. toBuilder copies share the session.
 */
package com.google.adk.agents;

import com.google.adk.flows.llmflows.ResumabilityConfig;
import com.google.adk.sessions.Session;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** The context of one invocation. */
public final class InvocationContext {

  private final Session session;
  private final String invocationId;
  private final @Nullable Content userContent;
  private final @Nullable String branch;
  private final ResumabilityConfig resumabilityConfig;

  private InvocationContext(Builder builder) {
    this.session = Preconditions.checkNotNull(builder.session, "An invocation needs a session.");
    this.invocationId = builder.invocationId;
    this.userContent = builder.userContent;
    this.branch = builder.branch;
    this.resumabilityConfig = builder.resumabilityConfig;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder toBuilder() {
    return builder()
        .session(session)
        .invocationId(invocationId)
        .userContent(userContent)
        .branch(branch)
        .resumabilityConfig(resumabilityConfig);
  }

  public Session session() {
    return session;
  }

  public String invocationId() {
    return invocationId;
  }

  /** The person's message that started the invocation. */
  public Optional<Content> userContent() {
    return Optional.ofNullable(userContent);
  }

  /** The branch of the current run, segments joined by {@code .}. */
  public Optional<String> branch() {
    return Optional.ofNullable(branch);
  }

  /** The scheduler node bodies run on; they may block it. */
  public Scheduler scheduler() {
    return Schedulers.io();
  }

  /** Whether runs send checkpoints and an end-of-agent event, so a host can resume them. */
  public boolean isResumable() {
    return resumabilityConfig.isResumable();
  }

  public String newUuid() {
    return UUID.randomUUID().toString();
  }

  public Instant now() {
    return Instant.now();
  }

  /** Builder for {@link InvocationContext}; a session is required. */
  public static final class Builder {
    private @Nullable Session session;
    private String invocationId = "e-" + UUID.randomUUID();
    private @Nullable Content userContent;
    private @Nullable String branch;
    private ResumabilityConfig resumabilityConfig = new ResumabilityConfig();

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder session(Session session) {
      this.session = Preconditions.checkNotNull(session);
      return this;
    }

    /** Sets the invocation id; a host reuses it for a turn that answers the invocation's requests. */
    @CanIgnoreReturnValue
    public Builder invocationId(String invocationId) {
      this.invocationId = Preconditions.checkNotNull(invocationId);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder userContent(@Nullable Content userContent) {
      this.userContent = userContent;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder branch(@Nullable String branch) {
      this.branch = branch;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder resumabilityConfig(ResumabilityConfig resumabilityConfig) {
      this.resumabilityConfig = Preconditions.checkNotNull(resumabilityConfig);
      return this;
    }

    public InvocationContext build() {
      return new InvocationContext(this);
    }
  }
}
