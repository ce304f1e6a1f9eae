/*
 * A node's retry policy: how many attempts, how long to wait between them (exponential backoff
 * with optional jitter), and which failures are retried.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Duration;
import java.util.Random;

/** When and how often a failed node attempt is tried again. */
@Experimental
public final class RetryConfig {

  private final int maxAttempts;
  private final Duration initialDelay;
  private final Duration maxDelay;
  private final double backoffFactor;
  private final double jitter;
  private final ImmutableSet<String> retryOn;

  private RetryConfig(Builder builder) {
    this.maxAttempts = builder.maxAttempts;
    this.initialDelay = builder.initialDelay;
    this.maxDelay = builder.maxDelay;
    this.backoffFactor = builder.backoffFactor;
    this.jitter = builder.jitter;
    this.retryOn = builder.retryOn;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The most attempts a node gets, the first included. */
  public int maxAttempts() {
    return maxAttempts;
  }

  /**
   * The wait before the next attempt, after {@code retryNumber} failed attempts: the initial delay
   * grown by the backoff factor per earlier retry, stretched by up to the jitter share, and never
   * past the maximum delay.
   */
  Duration delayFor(int retryNumber, Random random) {
    double millis =
        initialDelay.toMillis() * Math.pow(backoffFactor, Math.max(0, retryNumber - 1));
    millis *= 1 + jitter * random.nextDouble();
    return Duration.ofMillis((long) Math.min(millis, maxDelay.toMillis()));
  }

  /** Whether attempt {@code attemptCount}, which failed with {@code failure}, is tried again. */
  boolean shouldRetry(Exception failure, int attemptCount) {
    return attemptCount < maxAttempts
        && (retryOn.isEmpty() || retryOn.contains(errorTypeName(failure)));
  }

  /** The name a failure is reported and matched under: its class's simple name. */
  static String errorTypeName(Exception failure) {
    String name = failure.getClass().getSimpleName();
    return name.isEmpty() ? failure.getClass().getName() : name;
  }

  /** Builder for {@link RetryConfig}. */
  public static final class Builder {
    private int maxAttempts = 3;
    private Duration initialDelay = Duration.ofSeconds(1);
    private Duration maxDelay = Duration.ofSeconds(60);
    private double backoffFactor = 2.0;
    private double jitter;
    private ImmutableSet<String> retryOn = ImmutableSet.of();

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder maxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder initialDelay(Duration initialDelay) {
      Preconditions.checkArgument(!initialDelay.isNegative(), "A delay cannot be negative.");
      this.initialDelay = initialDelay;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder maxDelay(Duration maxDelay) {
      Preconditions.checkArgument(!maxDelay.isNegative(), "A delay cannot be negative.");
      this.maxDelay = maxDelay;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder backoffFactor(double backoffFactor) {
      Preconditions.checkArgument(backoffFactor >= 1, "The backoff factor must be at least 1.");
      this.backoffFactor = backoffFactor;
      return this;
    }

    /** Stretches each delay by a random share of up to {@code jitter}, from 0 to 1. */
    @CanIgnoreReturnValue
    public Builder jitter(double jitter) {
      Preconditions.checkArgument(jitter >= 0 && jitter <= 1, "The jitter must lie in [0, 1].");
      this.jitter = jitter;
      return this;
    }

    /** Retries only failures of these type names; by default every failure is retried. */
    @CanIgnoreReturnValue
    public Builder retryOn(String... errorTypeNames) {
      this.retryOn = ImmutableSet.copyOf(errorTypeNames);
      return this;
    }

    public RetryConfig build() {
      return new RetryConfig(this);
    }
  }
}
