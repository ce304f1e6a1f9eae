/*
 * Wraps a workflow node so that one run splits its input into items, runs the wrapped worker once
 * per item on its own sub-branch, and gathers the outputs into a list in input order. parallelNode
 * checks the worker and the cap, then builds a ParallelWorkerNode. Its runNode turns the input
 * into items and hands them to a fresh FanOut. The input may be a list, a Content read as JSON or
 * text, or any single value. FanOut reserves one child run id per item, then runs the children
 * through a bounded flatMap. It records each output, failure or interruption in per-item slots
 * that the child threads share, and only after the stream settles does finish choose between an
 * error and the result list.
 */
package com.google.adk.workflow;

import com.google.adk.agents.Context;
import com.google.adk.annotations.Experimental;
import com.google.adk.telemetry.Tracing;
import com.google.common.collect.ImmutableList;
import com.google.genai.types.Content;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

/**
 * Implements dynamic parallel node workers.
 *
 * <p>When this node runs, it runs its underlying worker once per item and returns a list of
 * outputs in the same order as the input. The workers run concurrently, subject to a configurable
 * concurrency cap.
 *
 * <p>The input to this node should be either a list instance or a text JSON that represents a
 * list. If the input is not a list, the node will treat it as a single-item list.
 */
@Experimental
public final class ParallelWorkers {

  /**
   * Runs {@code node} once for every item passed to the returned node.
   *
   * <p>The returned node returns a list of sub-task outputs. {@code node} runs concurrently with
   * all other children. Use {@link #parallelNode(Node, int)} to limit concurrency.
   *
   * @param node the node to run on each item when the wrapper is run
   */
  public static Node parallelNode(Node node) {
    // Integer.MAX_VALUE as the cap lets flatMapSingle subscribe to every item at once, so no item
    // waits for another to finish.
    return parallelNode(node, Integer.MAX_VALUE);
  }

  /**
   * Runs {@code node} once for every item passed to the returned node, with a max number of
   * concurrent workers.
   *
   * <p>If the input is anything other than a list instance, it is treated as a single-item list.
   *
   * @param node the node to run on each item when the wrapper is run.
   * @param maxParallelWorkers the maximum number of concurrent workers. Must be at least 1.
   */
  public static Node parallelNode(Node node, int maxParallelWorkers) {
    // Checked when the wrapper is built, so a bad configuration fails before any run starts.
    if (node instanceof Start) {
      throw new WorkflowConfigurationException("parallelNode cannot wrap Start.");
    }
    // RxJava's flatMapSingle needs a positive concurrency, so a cap below 1 is refused here rather
    // than when the node runs; parallelNode(n, 0) throws.
    if (maxParallelWorkers < 1) {
      throw new WorkflowConfigurationException(
          String.format(
              "maxParallelWorkers must be at least 1, but was %s.", maxParallelWorkers));
    }
    return new ParallelWorkerNode(node, maxParallelWorkers);
  }

  /** Follows the wrapper chain to the innermost worker. */
  static Node unwrap(Node node) {
    // Nested wrappers, as in parallelNode(parallelNode(w)), are peeled one at a time; a node that
    // is not a wrapper is returned as is.
    while (node instanceof ParallelWorkerNode parallelNode) {
      node = parallelNode.worker;
    }
    return node;
  }

  private ParallelWorkers() {}

  private static final class ParallelWorkerNode extends BaseNode {

    // Each item runs on its own sub-branch.
    private static final RunNodeConfig ITEM_CONFIG =
        RunNodeConfig.builder().useSubBranch(true).build();

    private final Node worker;
    private final int maxParallelWorkers;

    ParallelWorkerNode(Node worker, int maxParallelWorkers) {
      // Only the state schema is carried over from the worker.
      super(
          worker.name(),
          worker.description(),
          true,
          false,
          NodeConfig.builder().build(),
          null,
          null,
          worker.stateSchema().orElse(null));
      this.worker = worker;
      this.maxParallelWorkers = maxParallelWorkers;
    }

    /**
     * Delegated so the wrapper waits on its predecessors exactly as the worker would.
     */
    @Override
    public boolean requiresAllPredecessors() {
      return worker.requiresAllPredecessors();
    }

    @Override
    public Flowable<?> runNode(Context context, @Nullable Object nodeInput) {
      // Deferred so the input is read and child run ids are reserved only on subscription; each
      // subscription builds its own FanOut, with its own ids and slots.
      return Flowable.defer(
          () -> {
            // Only Content is converted; a Content that readContent cannot read stays a Content and
            // becomes a single item.
            Object input = nodeInput instanceof Content content ? readContent(content) : nodeInput;
            // Example: the input [a, b, c] gives three items, while a map or the string "x" gives
            // one; null gives a one-item list holding null, so the worker still runs once.
            List<?> items =
                input instanceof List<?> list ? list : Collections.singletonList(input);
            return new FanOut(context, items).run();
          });
    }

    /**
     * Reads an all-text {@link Content} as a value.
     *
     * <p>A JSON array becomes its elements. Other text is read against the worker's input schema
     * when that schema accepts a string, and as JSON otherwise. Content with no parts, or with a
     * part that is not text, is returned unchanged.
     */
    private @Nullable Object readContent(Content content) {
      List<Part> parts = content.parts().orElse(ImmutableList.of());
      // Every part must carry text; a text part next to an inline data part returns the Content
      // unchanged, so it becomes one item.
      if (parts.isEmpty() || parts.stream().anyMatch(part -> part.text().isEmpty())) {
        // A part that is not plain text has no text to read as a value.
        return content;
      }
      String text = content.text();
      Object json = MessageReader.jsonOrText(text);
      // The JSON array check comes before the schema is consulted, so the text "[1,2]" fans out
      // into two items even for a worker whose input schema accepts a string.
      if (json instanceof List<?> list) {
        return list;
      }
      // For any other text, a string-accepting input schema sends the raw text through
      // enumValueOrText; otherwise the value parsed by jsonOrText becomes the single item.
      Schema inputSchema = worker.inputSchema().orElse(null);
      return inputSchema != null && MessageReader.acceptsString(inputSchema)
          ? MessageReader.enumValueOrText(inputSchema, text)
          : json;
    }

    /** One fan-out invocation. */
    private final class FanOut {
      private final Context context;
      private final List<?> items;
      /**
       * Indexed like items: item i always runs under runIds.get(i).
       */
      private final ImmutableList<String> runIds;
      // The caller's trace context, carried to every child.
      private final io.opentelemetry.context.Context traceContext =
          io.opentelemetry.context.Context.current();
      // One slot per item, written only by that item's child.
      private final AtomicReferenceArray<Object> outputs;
      /**
       * Per-item slots for DynamicNodeFailedException; finish raises the one with the lowest
       * index, not the one that happened first.
       */
      private final AtomicReferenceArray<DynamicNodeFailedException> failures;
      /**
       * The first error that is neither a node failure nor an interruption; compareAndSet keeps
       * the earliest, and later ones are dropped.
       */
      private final AtomicReference<@Nullable Throwable> fatal = new AtomicReference<>();
      /**
       * Set by any interrupted child; run reads it to stop starting items, and finish reads it to
       * raise the interruption.
       */
      private final AtomicBoolean interrupted = new AtomicBoolean();

      FanOut(Context context, List<?> items) {
        this.context = context;
        this.items = items;
        // Reserve every child run id up front, before any worker starts, so the ids follow the
        // item order rather than the order the workers finish in.
        NodeExecutionState state = context.requireNodeState();
        ImmutableList.Builder<String> reserved = ImmutableList.builderWithExpectedSize(items.size());
        for (int i = 0; i < items.size(); i++) {
          // Each call takes the next id, so n items take n ids even if an interruption later keeps
          // some of them from starting.
          reserved.add(state.nextChildRunId(worker.name()));
        }
        this.runIds = reserved.build();
        // Both arrays start all null; a slot stays null unless its child stores into it.
        this.outputs = new AtomicReferenceArray<>(items.size());
        this.failures = new AtomicReferenceArray<>(items.size());
      }

      Flowable<?> run() {
        // Example with a cap of 2 and items 0..4: items 0 and 1 start at once. If item 0 ends
        // interrupted, the next request lets range emit 2, which fails the takeWhile test, so
        // items 2..4 never start while item 1 runs to completion.
        return Flowable.range(0, items.size())
            // Once a child is interrupted, items beyond the first batch are not started.
            .takeWhile(i -> i < maxParallelWorkers || !interrupted.get())
            .flatMapSingle(this::runItem, /* delayErrors= */ false, maxParallelWorkers)
            // Stop at the first failed child, which cancels the rest.
            .takeUntil(failed -> failed)
            .ignoreElements()
            .andThen(Flowable.defer(this::finish));
      }

      /**
       * runItem never signals an error, so every outcome reaches run as a boolean, and the stream
       * always completes into finish. A true passes takeUntil and then cancels the flatMap, and
       * with it the children still running.
       */
      private Single<Boolean> runItem(int index) {
        Maybe<Object> run =
            NodeRunner.runChild(context, worker, items.get(index), ITEM_CONFIG, runIds.get(index));
        // The child Maybe is subscribed only after the completeOn step completes, so nothing runs
        // until flatMapSingle subscribes this chain.
        return NodeRunner.completeOn(context.invocationContext().scheduler())
            // Carry the caller's trace context to the child so its spans are not root spans.
            .andThen(run.compose(Tracing.withContext(traceContext)))
            .map(
                output -> {
                  // Stored by index so the results keep the input order.
                  outputs.set(index, output);
                  return false; // did not fail
                })
            // A child with no output leaves its slot null.
            .defaultIfEmpty(false)
            .onErrorResumeNext(error -> settle(index, error));
      }

      /**
       * Maps a child's error to the boolean that takeUntil reads: true stops the fan-out, and
       * false lets the other children go on.
       */
      private Single<Boolean> settle(int index, Throwable error) {
        if (error instanceof DynamicNodeFailedException failure) {
          // Record the failure and stop the fan-out.
          failures.set(index, failure);
          return Single.just(true);
        }
        if (error instanceof NodeInterruptedException) {
          // Raised in finish, after the other children have completed.
          interrupted.set(true);
          return Single.just(false);
        }
        // Any other error stops the fan-out; the first one is raised.
        fatal.compareAndSet(null, error);
        return Single.just(true);
      }

      private Flowable<?> finish() {
        // A fatal error wins over any recorded failure or interruption, even if a
        // DynamicNodeFailedException was recorded first.
        Throwable error = fatal.get();
        if (error != null) {
          return Flowable.error(error);
        }
        List<@Nullable Object> results = new ArrayList<>(items.size());
        // Scanning in index order raises the failure of the lowest item index when several were
        // recorded before cancellation took effect; if items 3 and 1 both failed, item 1's
        // exception is raised.
        for (int i = 0; i < items.size(); i++) {
          DynamicNodeFailedException failure = failures.get(i);
          if (failure != null) {
            return Flowable.error(failure);
          }
          results.add(outputs.get(i));
        }
        // The interruption is raised only when no fatal error and no failure was recorded.
        if (interrupted.get()) {
          // Raised only after every started child has finished.
          return Flowable.error(new NodeInterruptedException());
        }
        // Items whose child yielded no output stay null in the result.
        return Flowable.just(Collections.unmodifiableList(results));
      }
    }
  }
}
