/*
 * Defines a graph node that acts as a barrier: it reports that all predecessors are required and
 * forwards its input unchanged. Instances come only from the builder, which requires a name and
 * leaves the description empty and both schemas optional unless set.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;

import org.jspecify.annotations.Nullable;

/** Barrier node that requires all of its predecessors and passes its input through. */
@Experimental
public final class JoinNode extends BaseNode {

  private JoinNode(Builder builder) {
    super(
        builder.name,
        builder.description,
        false,
        false,
        NodeConfig.builder().build(),
        builder.inputSchema,
        builder.outputSchema,
        null);
    // Checked after the super call, because name() reads the value the base class stored.
    NodeNames.validate(name());
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Creates a join node with a specific name. */
  public static JoinNode create(String name) {
    return builder().name(name).build();
  }

  @Override
  public boolean requiresAllPredecessors() {
    // Unconditionally true, so a join's barrier behaviour cannot be switched off per instance.
    return true;
  }

  @Override
  public Flowable<?> runNode(Context ctx, @Nullable Object nodeInput) {
    // A null input emits nothing and just completes; any other input, such as "x", is emitted
    // exactly once as-is.
    return nodeInput == null ? Flowable.empty() : Flowable.just(nodeInput);
  }

  /** Builder for {@link JoinNode}. */
  public static final class Builder {
    private @Nullable String name;
    /**
     * Defaults to empty, so build() succeeds without a description.
     */
    private String description = "";
    private @Nullable Schema inputSchema;
    private @Nullable Schema outputSchema;

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder name(String name) {
      this.name = Preconditions.checkNotNull(name);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder description(String description) {
      this.description = Preconditions.checkNotNull(description);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder inputSchema(@Nullable Schema inputSchema) {
      this.inputSchema = inputSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder outputSchema(@Nullable Schema outputSchema) {
      this.outputSchema = outputSchema;
      return this;
    }

    public JoinNode build() {
      // name() already rejects null with a NullPointerException, so this only catches a builder
      // whose name was never set.
      Preconditions.checkState(name != null, "JoinNode.Builder requires name to be set.");
      return new JoinNode(this);
    }
  }
}
