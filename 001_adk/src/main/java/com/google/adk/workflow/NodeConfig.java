/*
 * How the runner runs a node: its retry policy and its timeout per attempt.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Duration;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Run settings of a node. */
@Experimental
public final class NodeConfig {

  private final @Nullable RetryConfig retryConfig;
  private final @Nullable Duration timeout;

  private NodeConfig(Builder builder) {
    this.retryConfig = builder.retryConfig;
    this.timeout = builder.timeout;
  }

  public static Builder builder() {
    return new Builder();
  }

  Optional<RetryConfig> retryConfig() {
    return Optional.ofNullable(retryConfig);
  }

  Optional<Duration> timeout() {
    return Optional.ofNullable(timeout);
  }

  /** Builder for {@link NodeConfig}; nothing is required. */
  public static final class Builder {
    private @Nullable RetryConfig retryConfig;
    private @Nullable Duration timeout;

    private Builder() {}

    /** Retries failed attempts under {@code retryConfig}; without one a node runs once. */
    @CanIgnoreReturnValue
    public Builder retryConfig(@Nullable RetryConfig retryConfig) {
      this.retryConfig = retryConfig;
      return this;
    }

    /** Fails an attempt that runs longer than {@code timeout}. */
    @CanIgnoreReturnValue
    public Builder timeout(@Nullable Duration timeout) {
      if (timeout != null && (timeout.isZero() || timeout.isNegative())) {
        throw new WorkflowConfigurationException("A node timeout must be positive: " + timeout);
      }
      this.timeout = timeout;
      return this;
    }

    public NodeConfig build() {
      return new NodeConfig(this);
    }
  }
}
