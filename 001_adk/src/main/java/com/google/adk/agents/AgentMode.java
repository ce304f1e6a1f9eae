/*
 * How an agent takes part in a conversation when it runs as a node: chatting with the person,
 * working a task to its end, or answering once.
 */
package com.google.adk.agents;

import com.google.adk.annotations.Experimental;

/** The mode an agent runs in. */
@Experimental
public enum AgentMode {
  /** Talks with the person turn by turn. */
  CHAT,
  /** Works on a task until it produces its result, in its own isolation scope. */
  TASK,
  /** Answers one request and ends. */
  SINGLE_TURN
}
