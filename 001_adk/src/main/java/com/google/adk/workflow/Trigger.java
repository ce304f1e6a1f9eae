/*
 * A pending activation of a node in a workflow run: its input and the branch it runs on.
 */
package com.google.adk.workflow;

import org.jspecify.annotations.Nullable;

/**
 * @param input the node's input
 * @param useSubBranch whether the run appends its own segment to the branch
 * @param branch the branch to run on, or null for the workflow's
 */
record Trigger(@Nullable Object input, boolean useSubBranch, @Nullable String branch) {}
