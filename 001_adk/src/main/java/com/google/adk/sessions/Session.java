/*
 * One conversation: its events in order and its state. The host appends each processed event
 * and applies its state delta; the engine reads the events back to resume a run.
 */
package com.google.adk.sessions;

import com.google.adk.events.Event;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A session's events and state. */
public final class Session {

  private final String id;
  // Copy-on-write, so a resume scan can iterate while the host appends.
  private final List<Event> events = new CopyOnWriteArrayList<>();
  private final ConcurrentMap<String, Object> state = new ConcurrentHashMap<>();

  public Session(String id) {
    this.id = Preconditions.checkNotNull(id);
  }

  public String id() {
    return id;
  }

  public List<Event> events() {
    return events;
  }

  public ConcurrentMap<String, Object> state() {
    return state;
  }

  /** Appends a complete event and applies its state delta; partial events are not stored. */
  public void appendEvent(Event event) {
    if (event.partial().orElse(false)) {
      return;
    }
    events.add(event);
    State.apply(event.actions().stateDelta(), state);
  }
}
