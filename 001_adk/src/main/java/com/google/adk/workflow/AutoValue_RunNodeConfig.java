/*
 * Immutable settings for running a node: an optional run id, optional branch and isolation-scope
 * overrides, and three flags. The Builder collects the values. The Optional fields default to
 * empty, while each flag must be set explicitly, and a bit in set$0 records which flags have been
 * set. Equality and hashing cover all six fields and accept any RunNodeConfig, not only this
 * class.
 */
package com.google.adk.workflow;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_RunNodeConfig extends RunNodeConfig {

  /**
   * Empty when the builder was given null or never set it.
   */
  private final Optional<String> runId;

  private final boolean useAsOutput;

  private final boolean useSubBranch;

  private final Optional<String> overrideBranch;

  private final Optional<String> overrideIsolationScope;

  private final boolean raiseOnWait;

  /**
   * Reached only through Builder.autoBuild, which guarantees the Optional fields are never null.
   */
  private AutoValue_RunNodeConfig(
      Optional<String> runId,
      boolean useAsOutput,
      boolean useSubBranch,
      Optional<String> overrideBranch,
      Optional<String> overrideIsolationScope,
      boolean raiseOnWait) {
    this.runId = runId;
    this.useAsOutput = useAsOutput;
    this.useSubBranch = useSubBranch;
    this.overrideBranch = overrideBranch;
    this.overrideIsolationScope = overrideIsolationScope;
    this.raiseOnWait = raiseOnWait;
  }

  @Override
  public Optional<String> runId() {
    return runId;
  }

  @Override
  public boolean useAsOutput() {
    return useAsOutput;
  }

  @Override
  public boolean useSubBranch() {
    return useSubBranch;
  }

  @Override
  public Optional<String> overrideBranch() {
    return overrideBranch;
  }

  @Override
  public Optional<String> overrideIsolationScope() {
    return overrideIsolationScope;
  }

  @Override
  public boolean raiseOnWait() {
    return raiseOnWait;
  }

  @Override
  public String toString() {
    return "RunNodeConfig{"
        + "runId=" + runId + ", "
        + "useAsOutput=" + useAsOutput + ", "
        + "useSubBranch=" + useSubBranch + ", "
        + "overrideBranch=" + overrideBranch + ", "
        + "overrideIsolationScope=" + overrideIsolationScope + ", "
        + "raiseOnWait=" + raiseOnWait
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors, so an equal instance of another RunNodeConfig subclass also
    // matches.
    if (o instanceof RunNodeConfig that) {
      return this.runId.equals(that.runId())
          && this.useAsOutput == that.useAsOutput()
          && this.useSubBranch == that.useSubBranch()
          && this.overrideBranch.equals(that.overrideBranch())
          && this.overrideIsolationScope.equals(that.overrideIsolationScope())
          && this.raiseOnWait == that.raiseOnWait();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and xors in one field; booleans add 1231 or 1237. For
    // example, an empty runId hashes to 0, so after the first field h$ is 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.runId.hashCode();
    h$ *= 1000003;
    h$ ^= this.useAsOutput ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.useSubBranch ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.overrideBranch.hashCode();
    h$ *= 1000003;
    h$ ^= this.overrideIsolationScope.hashCode();
    h$ *= 1000003;
    h$ ^= this.raiseOnWait ? 1231 : 1237;
    return h$;
  }

  @Override
  public RunNodeConfig.Builder toBuilder() {
    // The new builder starts with every flag marked as set, so it can be built again without
    // repeating them.
    return new AutoValue_RunNodeConfig.Builder(this);
  }

  static final class Builder extends RunNodeConfig.Builder {
    private Optional<String> runId = Optional.empty();
    private boolean useAsOutput;
    private boolean useSubBranch;
    private Optional<String> overrideBranch = Optional.empty();
    private Optional<String> overrideIsolationScope = Optional.empty();
    private boolean raiseOnWait;
    /**
     * Bit 1 means useAsOutput is set, bit 2 useSubBranch and bit 4 raiseOnWait; 7 means all three
     * are set.
     */
    private byte set$0;
    Builder() {
    }
    Builder(RunNodeConfig source) {
      this.runId = source.runId();
      this.useAsOutput = source.useAsOutput();
      this.useSubBranch = source.useSubBranch();
      this.overrideBranch = source.overrideBranch();
      this.overrideIsolationScope = source.overrideIsolationScope();
      this.raiseOnWait = source.raiseOnWait();
      // Every flag was copied from a built value, so all three bits are marked.
      set$0 = 7;
    }
    @Override
    public RunNodeConfig.Builder runId(@Nullable String runId) {
      // Passing null clears the value to empty instead of failing.
      this.runId = Optional.ofNullable(runId);
      return this;
    }
    @Override
    Optional<String> runId() {
      return this.runId;
    }
    @Override
    public RunNodeConfig.Builder useAsOutput(boolean useAsOutput) {
      this.useAsOutput = useAsOutput;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public RunNodeConfig.Builder useSubBranch(boolean useSubBranch) {
      this.useSubBranch = useSubBranch;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public RunNodeConfig.Builder overrideBranch(@Nullable String overrideBranch) {
      this.overrideBranch = Optional.ofNullable(overrideBranch);
      return this;
    }
    @Override
    public RunNodeConfig.Builder overrideIsolationScope(@Nullable String overrideIsolationScope) {
      this.overrideIsolationScope = Optional.ofNullable(overrideIsolationScope);
      return this;
    }
    @Override
    public RunNodeConfig.Builder raiseOnWait(boolean raiseOnWait) {
      this.raiseOnWait = raiseOnWait;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    RunNodeConfig autoBuild() {
      // Example: if only useAsOutput was set, set$0 is 1 and the message lists " useSubBranch
      // raiseOnWait".
      if (set$0 != 7) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" useAsOutput");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" useSubBranch");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" raiseOnWait");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RunNodeConfig(
          this.runId,
          this.useAsOutput,
          this.useSubBranch,
          this.overrideBranch,
          this.overrideIsolationScope,
          this.raiseOnWait);
    }
  }

}
