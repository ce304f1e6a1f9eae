package com.google.adk.kt.webserver.dev

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON model of a node in an agent graph. A node may carry nested structure in [graph] and/or
 * [subAgents], plus the [tools] it uses. Graph paths are `/`-separated, and each component may
 * carry an `@N` occurrence suffix.
 */
@Serializable
internal data class GraphNode(
  val name: String,
  val type: String,
  @SerialName("sub_agents") val subAgents: List<GraphNode>? = null,
  val tools: List<GraphTool>? = null,
  val graph: WorkflowGraph? = null,
) {
  /**
   * Immediate children of this node: [graph]'s nodes followed by [subAgents]. Graph nodes come
   * first.
   */
  val children: List<GraphNode>
    get() = (graph?.nodes.orEmpty() + subAgents.orEmpty())

  /**
   * Resolves a `/`-separated [path] from this node, dropping a leading component matching this
   * node's [name] and stripping each component's `@N` occurrence suffix. Returns this node for an
   * empty path; returns `null` if any component doesn't match an immediate child.
   */
  fun find(path: String): GraphNode? {
    // Empty components are dropped, so extra or trailing slashes are ignored; "root/a@1//b"
    // becomes [root, a, b].
    val components =
      path
        .split('/')
        .map { it.substringBefore('@') }
        .filter { it.isNotEmpty() }
    // Only the leading component is dropped, and only when it equals name.
    val effective = if (components.firstOrNull() == name) components.drop(1) else components
    var node: GraphNode? = this
    for (component in effective) {
      // The first child with a matching name wins, so a graph node hides a same-named sub-agent.
      // Once a step misses, node stays null for the rest.
      node = node?.children?.firstOrNull { it.name == component }
    }
    return node
  }

  /** Collects the workflow nodes under this node, keyed by their path starting at [path]. */
  fun workflowsByPath(path: String): Map<String, GraphNode> = buildMap {
    collectWorkflows(this@GraphNode, path, this)
  }
}
