/*
 * Where a node of a workflow run stands, as the scheduler tracks and checkpoints it.
 */
package com.google.adk.workflow;

/** The status of a node in a workflow run. */
enum NodeStatus {
  RUNNING,
  WAITING,
  COMPLETED
}
