package com.google.adk.kt.webserver.dev

import kotlinx.serialization.Serializable

/**
 * JSON model of a tool used by a [GraphNode]. Only [name] is modelled; nothing reads other fields.
 */
// Must be @Serializable, or the serialization plugin rejects GraphNode.tools.
@Serializable
internal data class GraphTool(val name: String)

/** Nested graph structure of a workflow [GraphNode]: the [nodes] it is made of. */
// Internal because a public class may not expose the internal GraphNode.
@Serializable
internal data class WorkflowGraph(val nodes: List<GraphNode> = emptyList())

/**
 * Visits [node] at [path] and its descendants, putting every workflow node (one with a non-null
 * [GraphNode.graph]) into [out] keyed by its path. The root is included when it is a workflow. A
 * child's path is `"$path/${child.name}"`, or just the child's name when [path] is empty. Keys
 * carry no `@N` suffix: that is a run id, which [GraphNode.find] strips anyway.
 */
internal fun collectWorkflows(node: GraphNode, path: String, out: MutableMap<String, GraphNode>) {
  // The first node found for a path wins, as in find().
  if (node.graph != null) out.putIfAbsent(path, node)
  // find() only ever reaches the first child of a given name, so later same-named children (e.g.
  // a sub-agent hidden by a graph node) are skipped; every key then resolves back through find().
  for (child in node.children.distinctBy { it.name }) {
    collectWorkflows(child, if (path.isEmpty()) child.name else "$path/${child.name}", out)
  }
}
