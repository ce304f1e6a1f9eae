/*
 * Holds the immutable settings for one node run: an optional run id, optional branch and
 * isolation-scope overrides, and flags for output reuse, sub-branch execution and raising on wait.
 * The builder starts all three flags at false, and build() turns an empty runId into an absent one
 * before it checks the id.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.auto.value.AutoValue;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Configuration for running a node. */
@Experimental
@AutoValue
public abstract class RunNodeConfig {
  /** Optional run identifier for the node invocation. */
  public abstract Optional<String> runId();

  /** Return the executed node output directly as the current node's output. */
  public abstract boolean useAsOutput();

  /** The node execution as a child branch of the current node. */
  public abstract boolean useSubBranch();

  /** Overrides the default branch. */
  public abstract Optional<String> overrideBranch();

  /** The isolation scope for the execution. */
  public abstract Optional<String> overrideIsolationScope();

  /** If true, raises on wait instead of blocking. */
  public abstract boolean raiseOnWait();

  /**
   * The flags are preset because AutoValue needs every non-Optional property set before autoBuild;
   * the Optional ones default to empty.
   */
  public static Builder builder() {
    return new AutoValue_RunNodeConfig.Builder().useAsOutput(false).useSubBranch(false).raiseOnWait(
        false);
  }

  /**
   * Copies every property into a new builder, so a derived config passes through build() and its
   * runId checks again.
   */
  public abstract Builder toBuilder();

  /** Builder for {@link RunNodeConfig}. */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * Passing null leaves runId empty.
     */
    @CanIgnoreReturnValue
    public abstract Builder runId(@Nullable String runId);

    /**
     * Lets build() read the pending runId before autoBuild runs.
     */
    abstract Optional<String> runId();

    @CanIgnoreReturnValue
    public abstract Builder useAsOutput(boolean useAsOutput);

    @CanIgnoreReturnValue
    public abstract Builder useSubBranch(boolean useSubBranch);

    @CanIgnoreReturnValue
    public abstract Builder overrideBranch(@Nullable String overrideBranch);

    @CanIgnoreReturnValue
    public abstract Builder overrideIsolationScope(@Nullable String overrideIsolationScope);

    @CanIgnoreReturnValue
    public abstract Builder raiseOnWait(boolean raiseOnWait);

    abstract RunNodeConfig autoBuild();

    /**
     * Only entry point for a config, so a built config never holds an empty runId.
     */
    public final RunNodeConfig build() {
      // An empty runId is treated as absent.
      if (runId().map(String::isEmpty).orElse(false)) {
        // Clears "" so the digit check below never sees it, since an empty string would pass
        // allMatch.
        runId(null);
      }
      RunNodeConfig config = autoBuild();

      config
          .runId()
          .ifPresent(
              runId -> {
                // "123" fails because every character is a digit; "a1" passes.
                Preconditions.checkArgument(
                    !runId.chars().allMatch(Character::isDigit),
                    "runId \"%s\" must contain a non-digit character.",
                    runId);
                // "a/b" or "x.y" fails on a separator character.
                Preconditions.checkArgument(
                    NodeNames.PATH_SEPARATORS.matchesNoneOf(runId),
                    "runId \"%s\" must not contain '/', '@', or '.'.",
                    runId);
              });
      return config;
    }
  }
}
