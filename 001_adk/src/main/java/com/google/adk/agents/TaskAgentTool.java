/*
 * Exposes an LlmAgent in task mode as a function tool that never executes the agent itself. Its
 * declaration advertises the agent's input schema, or else a single required "request" string,
 * plus a warning against parallel calls. At call time it only checks whether the calling agent
 * runs in chat or task mode. It answers with an empty map in that case and with an error-message
 * result otherwise.
 */
package com.google.adk.agents;

import com.google.adk.models.LlmRequest;
import com.google.adk.tools.BaseTool;
import com.google.adk.tools.ToolContext;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.Map;
import java.util.Optional;

/**
 * {@link BaseTool} for task agent nodes ({@code mode="task"}).
 *
 * <p>Execution: {@code runAsync()} runs nothing. Called from a chat or task agent it returns an
 * empty response; otherwise it returns an error result.
 */
final class TaskAgentTool extends BaseTool {

  private static final String SUFFIX =
      "\nIMPORTANT: This tool delegates execution to a specialized agent. Do NOT call this tool in"
          + " parallel with any other tools.";

  /**
   * Used only when the agent has no input schema: an object with one required string property,
   * "request".
   */
  private static final Schema DEFAULT_INPUT_SCHEMA =
      Schema.builder()
          .type("OBJECT")
          .properties(
              ImmutableMap.of(
                  "request",
                  Schema.builder()
                      .type("STRING")
                      .description("Detailed instructions or context for the task sub-agent.")
                      .build()))
          .required(ImmutableList.of("request"))
          .build();

  private final LlmAgent agent;

  TaskAgentTool(LlmAgent agent) {
    super(agent.name(), agent.description());
    this.agent = agent;
  }

  LlmAgent agent() {
    return agent;
  }

  @Override
  public Completable processLlmRequest(
      LlmRequest.Builder llmRequestBuilder, ToolContext toolContext) {
    // Only inside a workflow node (non-empty node path) does the base tool's request processing
    // run; otherwise the request is left unchanged.
    return toolContext.invocationContext().nodePath().isEmpty()
        ? Completable.complete()
        : super.processLlmRequest(llmRequestBuilder, toolContext);
  }

  @Override
  public Optional<FunctionDeclaration> declaration() {
    return Optional.of(
        FunctionDeclaration.builder()
            .name(name())
            .description((Strings.nullToEmpty(description()) + SUFFIX).trim())
            .parameters(agent.inputSchema().orElse(DEFAULT_INPUT_SCHEMA))
            .build());
  }

  @Override
  public Single<Map<String, Object>> runAsync(Map<String, Object> args, ToolContext toolContext) {
    InvocationContext context = toolContext.invocationContext();
    // Reads the mode of the calling agent (context.agent()), not of this tool's agent; an absent
    // mode counts as neither chat nor task.
    boolean runsDelegations =
        context
            .agentMode(context.agent())
            .filter(mode -> mode == AgentMode.CHAT || mode == AgentMode.TASK)
            .isPresent();
    if (runsDelegations) {
      // For chat and task agents the tool itself runs nothing and returns an empty response.
      return Single.just(ImmutableMap.of());
    }
    // Any other caller gets the error text in a "result" entry rather than a failed Single, so the
    // model can read why the call did nothing.
    return Single.just(
        ImmutableMap.of(
            "result",
            "Error running sub-agent: Task agent '"
                + agent.name()
                + "' can only run as a tool of a chat "
                + "or task agent in a workflow node."));
  }
}
