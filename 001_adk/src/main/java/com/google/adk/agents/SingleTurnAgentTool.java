/*
 * Exposes an LlmAgent as a function tool whose call runs the agent as a child node of the calling
 * workflow node. The declaration is taken once from AgentTool.create at construction. runAsync
 * turns the call args into node input, validates them when the agent has an input schema, and asks
 * the parent node context to run the agent. The output, or any known failure, comes back as a map
 * the model can read.
 */
package com.google.adk.agents;

import com.google.adk.SchemaUtils;
import com.google.adk.models.LlmRequest;
import com.google.adk.tools.AgentTool;
import com.google.adk.tools.BaseTool;
import com.google.adk.tools.ToolContext;
import com.google.adk.workflow.DynamicNodeFailedException;
import com.google.adk.workflow.RunNodeConfig;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * {@link BaseTool} for single_turn agent nodes.
 *
 * <p>The tool takes the JSON function call args and runs the agent as a node of the calling node.
 * The call arguments become the node input. Hence, the node output becomes the tool output. Input
 * is validated against the agent's input schema.
 */
final class SingleTurnAgentTool extends BaseTool {

  private final LlmAgent agent;
  /**
   * Computed once in the constructor, so every call to declaration() returns the same Optional.
   */
  private final Optional<FunctionDeclaration> declaration;

  SingleTurnAgentTool(LlmAgent agent) {
    super(agent.name(), agent.description());
    this.agent = agent;
    this.declaration = AgentTool.create(agent).declaration();
  }

  @Override
  public Optional<FunctionDeclaration> declaration() {
    return declaration;
  }

  @Override
  public Completable processLlmRequest(
      LlmRequest.Builder llmRequestBuilder, ToolContext toolContext) {
    // Outside any workflow node (empty node path) nothing is added to the request; inside one, the
    // base tool's handling applies.
    return toolContext.invocationContext().nodePath().isEmpty()
        ? Completable.complete()
        : super.processLlmRequest(llmRequestBuilder, toolContext);
  }

  @Override
  public Single<Map<String, Object>> runAsync(Map<String, Object> args, ToolContext toolContext) {
    // A node behaves like a sub-agent; its args map to the request parameter,
    // unless its input is a structured object.
    Object nodeInput = args.get("request");
    if (agent.inputSchema().isPresent()) {
      try {
        SchemaUtils.validateMapOnSchema(args, agent.inputSchema().get(), true);
      } catch (IllegalArgumentException e) {
        // A validation failure becomes a normal tool result rather than an error, so the model
        // sees the message and can retry.
        return Single.just(result("Error validating input: " + e.getMessage()));
      }
      // With a schema, the whole args map with schema defaults filled in replaces the "request"
      // value as node input.
      nodeInput = SchemaUtils.withDefaults(args, agent.inputSchema().get());
    }

    Optional<Context> parentNode = toolContext.invocationContext().nodeContext();
    // No node context means the calling agent is not running inside a workflow node, so there is
    // no parent node to run this agent under.
    if (parentNode.isEmpty()) {
      return Single.just(
          result(
              "Error running sub-agent: single-turn agent '"
                  + agent.name()
                  + "' can only run as a tool of the agent that a workflow node runs."));
    }
    // Copied into an effectively final local so the deferred lambda can capture it.
    Object input = nodeInput;
    return Single.defer(
            () -> {
              // The function call id, when present, becomes the run id, and the agent runs on a
              // sub-branch of the parent node.
              RunNodeConfig config =
                  RunNodeConfig.builder()
                      .runId(toolContext.functionCallId().orElse(null))
                      .useSubBranch(true)
                      .build();
              return parentNode
                  .get()
                  .runNode(agent, input, config)
                  .map(SingleTurnAgentTool::asResponse)
                  .defaultIfEmpty(result(/* value= */ null));
            })
        .onErrorResumeNext(
            error -> {
              // Dynamic node failures and illegal arguments become readable "Error running
              // sub-agent" results; any other error still fails the Single.
              if (error instanceof DynamicNodeFailedException failure) {
                return Single.just(result("Error running sub-agent: " + failure.error().getMessage()));
              }
              if (error instanceof IllegalArgumentException) {
                return Single.just(result("Error running sub-agent: " + error.getMessage()));
              }
              return Single.error(error);
            });
  }

  private static Map<String, Object> asResponse(Object output) {
    // Passing map outputs through directly lets a structured agent output serve as the whole tool
    // response without an extra "result" wrapper.
    return output instanceof Map<?, ?> map
        ? (Map<String, Object>) map
        : result(/* value= */ output);
  }

  private static Map<String, Object> result(@Nullable Object value) {
    // Single.just() rejects null, singletonMap does not.
    return Collections.singletonMap("result", value);
  }
}
