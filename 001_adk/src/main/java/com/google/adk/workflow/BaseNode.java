/*
 * The base of the workflow's own node classes: it holds a node's settings, checks its input and
 * output against its schemas, and turns what runNode emits into the events the runner tracks.
 * A value becomes an output event, an event passes through with its output checked, and a
 * RequestInput pauses the node to ask for input.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.common.base.Preconditions;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Collection;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A node with fixed settings and schema checks. */
@Experimental
public abstract class BaseNode implements Node {

  private final String name;
  private final String description;
  private final boolean rerunOnResume;
  private final boolean waitForOutput;
  private final NodeConfig config;
  private final @Nullable Schema inputSchema;
  private final @Nullable Schema outputSchema;
  private final @Nullable Schema stateSchema;

  protected BaseNode(
      String name,
      String description,
      boolean rerunOnResume,
      boolean waitForOutput,
      NodeConfig config,
      @Nullable Schema inputSchema,
      @Nullable Schema outputSchema,
      @Nullable Schema stateSchema) {
    // The name is not validated here: subclasses validate it after this call, and the graph
    // validates every node it holds.
    this.name = Preconditions.checkNotNull(name, "A node needs a name.");
    this.description = Preconditions.checkNotNull(description);
    this.rerunOnResume = rerunOnResume;
    this.waitForOutput = waitForOutput;
    this.config = Preconditions.checkNotNull(config);
    this.inputSchema = inputSchema;
    this.outputSchema = outputSchema;
    this.stateSchema = stateSchema;
  }

  @Override
  public final String name() {
    return name;
  }

  @Override
  public final String description() {
    return description;
  }

  @Override
  public final boolean rerunOnResume() {
    return rerunOnResume;
  }

  @Override
  public final boolean waitForOutput() {
    return waitForOutput;
  }

  @Override
  public final NodeConfig config() {
    return config;
  }

  @Override
  public Optional<Schema> inputSchema() {
    return Optional.ofNullable(inputSchema);
  }

  @Override
  public Optional<Schema> outputSchema() {
    return Optional.ofNullable(outputSchema);
  }

  @Override
  public final Optional<Schema> stateSchema() {
    return Optional.ofNullable(stateSchema);
  }

  @Override
  public boolean requiresAllPredecessors() {
    return false;
  }

  /**
   * Checks the node's outgoing edges when its workflow is built; throws {@link
   * GraphValidationException} for wiring the node cannot serve. Accepts any wiring by default.
   */
  protected void validateOutgoingEdges(Collection<Edge> edges) {}

  /** Checks {@code input} against the input schema, returning its canonical form. */
  @Nullable Object checkedInput(@Nullable Object input) {
    Schema schema = inputSchema().orElse(null);
    if (schema == null || input == null) {
      return input;
    }
    try {
      return SchemaValues.check(input, schema, "input of node '" + name + "'");
    } catch (IllegalArgumentException e) {
      throw new NodeInputValidationException(e.getMessage(), e);
    }
  }

  /** The input a child run of this node starts with, checked before the run starts. */
  @Nullable Object childInput(@Nullable Object input) {
    return checkedInput(input);
  }

  /** Checks {@code output} against the output schema; a null result drops the output. */
  @Nullable Object checkedOutput(Object output) {
    Schema schema = outputSchema().orElse(null);
    return schema == null ? output : SchemaValues.check(output, schema, "output of node '" + name + "'");
  }

  /**
   * Runs the node and turns each item it emits into an event: an event passes through with the
   * same id and its output checked, a {@link RequestInput} pauses the node, and any other value
   * becomes an output event.
   */
  final Flowable<Event> run(Context context, @Nullable Object input, boolean checkInput) {
    return Flowable.defer(
        () -> {
          Object in = checkInput ? checkedInput(input) : input;
          InvocationContext invocationContext = context.invocationContext();
          return runNode(context, in)
              .concatMap(
                  item -> {
                    if (item instanceof RequestInput request) {
                      return Flowable.<Event>error(new NodeInterruptedException(request));
                    }
                    if (item instanceof Event event) {
                      if (event.output().isEmpty()) {
                        return Flowable.just(event);
                      }
                      return Flowable.just(
                          event.toBuilder().output(checkedOutput(event.output().get())).build());
                    }
                    Object checked = checkedOutput(item);
                    return checked == null
                        ? Flowable.<Event>empty()
                        : Flowable.just(newEventBuilder(invocationContext).output(checked).build());
                  });
        });
  }

  /** A builder for an event of this invocation, with a fresh id and the current time. */
  static Event.Builder newEventBuilder(InvocationContext invocationContext) {
    // The author is left empty: the runner stamps the node's name, and an empty author lets the
    // node's own events select routes.
    return Event.builder()
        .id(invocationContext.newUuid())
        .timestamp(invocationContext.now().toEpochMilli())
        .invocationId(invocationContext.invocationId())
        .author("");
  }
}
