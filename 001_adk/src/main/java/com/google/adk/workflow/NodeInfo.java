/*
 * Where an event came from in the node tree: the emitting run's path, the paths whose output the
 * event carries (its own first), and whether the event's message is itself the output.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.List;

/**
 * @param path the path of the node run that sent the event, segments {@code name@runId} joined by
 *     {@code /}
 * @param outputFor the paths whose output the event carries, innermost first
 * @param messageAsOutput whether the event's content is the output
 */
@Experimental
public record NodeInfo(String path, ImmutableList<String> outputFor, boolean messageAsOutput) {

  static Builder builder() {
    return new Builder();
  }

  Builder toBuilder() {
    return builder().path(path).outputFor(outputFor).messageAsOutput(messageAsOutput);
  }

  /** Builder for {@link NodeInfo}; every field has a default. */
  static final class Builder {
    private String path = "";
    private ImmutableList<String> outputFor = ImmutableList.of();
    private boolean messageAsOutput;

    @CanIgnoreReturnValue
    Builder path(String path) {
      this.path = Preconditions.checkNotNull(path);
      return this;
    }

    @CanIgnoreReturnValue
    Builder outputFor(List<String> outputFor) {
      this.outputFor = ImmutableList.copyOf(outputFor);
      return this;
    }

    @CanIgnoreReturnValue
    Builder messageAsOutput(boolean messageAsOutput) {
      this.messageAsOutput = messageAsOutput;
      return this;
    }

    NodeInfo build() {
      return new NodeInfo(path, outputFor, messageAsOutput);
    }
  }
}
