/*
 * The state a node writes through its Context: each put is checked against the node's state
 * schema and recorded as a pending state delta, which leaves with the node's next event.
 */
package com.google.adk.sessions;

import com.google.adk.workflow.NodeExecutionState;
import com.google.common.base.Preconditions;
import com.google.genai.types.Schema;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;

/**
 * A view of the session state plus the values written since the last event. Reads see the pending
 * values first.
 */
public final class State extends AbstractMap<String, Object> {

  /** Marks a key as removed in a state delta; compared by identity. */
  public static final Object REMOVED = new Object();

  private final Map<String, Object> committed;
  private final Map<String, Object> delta;
  private final @Nullable Schema schema;

  /**
   * @param committed the session's state
   * @param delta the pending delta that puts are recorded in
   * @param schema the state schema each put is checked against, if any
   */
  public State(Map<String, Object> committed, Map<String, Object> delta, @Nullable Schema schema) {
    this.committed = Preconditions.checkNotNull(committed);
    this.delta = Preconditions.checkNotNull(delta);
    this.schema = schema;
  }

  @Override
  public @Nullable Object get(Object key) {
    Object pending = delta.get(key);
    if (pending != null) {
      return pending == REMOVED ? null : pending;
    }
    return committed.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return get(key) != null;
  }

  /** Checks {@code value} against the state schema and records it in the pending delta. */
  @Override
  public @Nullable Object put(String key, Object value) {
    Object previous = get(key);
    delta.put(key, NodeExecutionState.checkStateValue(schema, key, value));
    return previous;
  }

  @Override
  public @Nullable Object remove(Object key) {
    Object previous = get(key);
    delta.put((String) key, REMOVED);
    return previous;
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    // A snapshot of the merged view; writes go through put and remove.
    Map<String, Object> merged = new HashMap<>(committed);
    delta.forEach((key, value) -> {
      if (value == REMOVED) {
        merged.remove(key);
      } else {
        merged.put(key, value);
      }
    });
    return merged.entrySet();
  }

  /** Applies a state delta to {@code state}, dropping the keys it marks as removed. */
  public static void apply(Map<String, Object> delta, ConcurrentMap<String, Object> state) {
    delta.forEach((key, value) -> {
      if (value == REMOVED) {
        state.remove(key);
      } else {
        state.put(key, value);
      }
    });
  }
}
