/*
 * Turns a tool call that needs approval into a request input and reads its answer back as a
 * `ToolConfirmation`. Both directions key the exchange by an interrupt id built from the current
 * node's path, so `answer` finds only a request made under the same node state. `RESPONSE_SCHEMA`
 * is both sent with the request and used to limit the keys an answer may carry.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.tools.ToolConfirmation;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Tool confirmation requests as request inputs, and their answers read back into {@link
 * ToolConfirmation}s.
 */
final class ToolConfirmations {
  /** The schema of the answer to a confirmation request. */
  private static final Schema RESPONSE_SCHEMA =
      Schema.builder()
          .type(Type.Known.OBJECT)
          .properties(
              ImmutableMap.of(
                  "hint",
                  Schema.builder().type(Type.Known.STRING).nullable(true).build(),
                  "confirmed",
                  Schema.builder().type(Type.Known.BOOLEAN).nullable(true).build(),
                  "payload",
                  Schema.builder().build()))
          .build();

  /** The prefix of a confirmation request's interrupt identifier. */
  static final String INTERRUPT_ID_PREFIX = "wf_tool_confirmation:";

  /** Builds the request input announcing a confirmation. */
  static RequestInput request(
      Context context,
      String toolName,
      @Nullable Object args,
      @Nullable String hint,
      @Nullable Object confirmationPayload) {
    // Null args are kept in the payload; the confirmation payload is only added when present.
    Map<String, @Nullable Object> payload = new LinkedHashMap<>();
    // "args" is put even when null, so the key is always present; "confirmation_payload" appears
    // only when one is given.
    payload.put("tool_name", toolName);
    payload.put("args", args);
    if (confirmationPayload != null) {
      payload.put("confirmation_payload", confirmationPayload);
    }
    // A null or empty hint is replaced by a default message naming the tool.
    return RequestInput.builder()
        .interruptId(interruptId(context))
        .message(
            Strings.isNullOrEmpty(hint)
                ? "Please approve or reject the tool call " + toolName + "()."
                : hint)
        .payload(payload)
        .responseSchema(RESPONSE_SCHEMA)
        .build();
  }

  /**
   * The answer to a recorded confirmation request, or {@code null} when none has arrived yet. The
   * answer must be a map with only the keys of the response schema, a boolean or null {@code
   * confirmed} and a string or null {@code hint}; anything else is rejected.
   */
  static @Nullable ToolConfirmation answer(Context context, String nodeName) {
    // Uses the same id `request` built, so a missing entry means the request has not been answered
    // yet.
    Object answer = context.resumeInputs().get(interruptId(context));
    if (answer == null) {
      return null;
    }
    // Keys only need to be a subset of the schema's: {} is accepted and yields an unconfirmed
    // answer, while an extra key such as "approved" is rejected.
    if (!(answer instanceof Map<?, ?> map
        && RESPONSE_SCHEMA.properties().orElseThrow().keySet().containsAll(map.keySet()))) {
      throw notAToolConfirmation(nodeName);
    }
    // A missing key and an explicit null both read as null here.
    Object confirmed = map.get("confirmed");
    Object hint = map.get("hint");
    if ((confirmed != null && !(confirmed instanceof Boolean))
        || (hint != null && !(hint instanceof String))) {
      throw notAToolConfirmation(nodeName);
    }
    ToolConfirmation.Builder confirmation = ToolConfirmation.builder();
    if (hint instanceof String text) {
      confirmation.hint(text);
    }
    // Only Boolean true confirms, so a null or absent "confirmed" gives false; "payload" is passed
    // on with any type.
    return confirmation
        .confirmed(Objects.equals(confirmed, true))
        .payload(map.get("payload"))
        .build();
  }

  private static WorkflowDataException notAToolConfirmation(String nodeName) {
    return new WorkflowDataException(
        "The answer to the confirmation request of node '"
            + nodeName
            + "' is not a ToolConfirmation.");
  }

  /**
   * Example: a node path "a/b" gives the id "wf_tool_confirmation:a/b".
   */
  private static String interruptId(Context context) {
    return INTERRUPT_ID_PREFIX + context.requireNodeState().nodePath();
  }

  private ToolConfirmations() {}
}
