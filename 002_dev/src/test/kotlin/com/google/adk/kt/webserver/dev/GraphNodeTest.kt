/*
 * Decodes a small tree of agents, workflows and graph nodes from JSON, then checks how find
 * resolves paths, that each key of workflowsByPath leads back to the same node through find, and
 * the JSON form of DotGraph.
 */
package com.google.adk.kt.webserver.dev

import com.google.adk.kt.webserver.dev.routes.DotGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.serialization.json.Json

class GraphNodeTest {
  // The root is a workflow whose graph node "x" hides the (also workflow) sub-agent "x".
  private val root =
    Json.decodeFromString<GraphNode>(
      """
      {"name": "root", "type": "agent", "tools": [{"name": "search"}],
       "graph": {"nodes": [{"name": "x", "type": "node"}]},
       "sub_agents": [
         {"name": "wf", "type": "workflow", "graph": {"nodes": [
           {"name": "step", "type": "agent"},
           {"name": "inner", "type": "workflow", "graph": {}}]}},
         {"name": "x", "type": "workflow", "graph": {}}]}
      """
    )

  @Test
  fun findResolvesPaths() {
    assertEquals(listOf(GraphTool("search")), root.tools)
    assertSame(root, root.find(""))
    // The root's own name may lead the path or be left out, and @N suffixes and empty segments are
    // skipped.
    assertEquals("inner", root.find("root/wf@2//inner@1/")?.name)
    assertEquals("step", root.find("wf/step")?.name)
    // The graph node x is found ahead of the sub-agent x of the same name, so the result has type
    // "node".
    assertEquals("node", root.find("root/x")?.type)
    assertNull(root.find("wf/missing"))
    assertNull(root.find("nope/step"))
  }

  @Test
  fun workflowsByPathKeysResolveThroughFind() {
    val workflows = root.workflowsByPath("root")
    // "root/x" is absent because that path reaches the graph node, which has no graph; inner
    // counts, since an empty graph object still decodes to a graph.
    assertEquals(setOf("root", "root/wf", "root/wf/inner"), workflows.keys)
    workflows.forEach { (path, node) -> assertSame(node, root.find(path)) }
  }

  @Test
  fun dotGraphRoundTrips() {
    val json = Json.encodeToString(DotGraph("digraph {}"))
    assertEquals("""{"dotSrc":"digraph {}"}""", json)
    assertEquals(DotGraph("digraph {}"), Json.decodeFromString<DotGraph>(json))
  }
}
