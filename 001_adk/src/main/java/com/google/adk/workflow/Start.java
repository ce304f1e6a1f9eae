/*
 * The start of every workflow graph: edges from it lead to the nodes that receive the workflow's
 * input. The scheduler never runs it.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;

import io.reactivex.rxjava3.core.Flowable;

import org.jspecify.annotations.Nullable;

/** The start node of a workflow graph. */
@Experimental
public final class Start extends BaseNode {

  /** The start node's name, which no other node may take. */
  public static final String NAME = "__START__";

  public static final Start INSTANCE = new Start();

  private Start() {
    super(NAME, "", false, false, NodeConfig.builder().build(), null, null, null);
  }

  @Override
  public Flowable<?> runNode(Context context, @Nullable Object input) {
    return input == null ? Flowable.empty() : Flowable.just(input);
  }
}
