/*
 * Tracks pieces of running work, each a handle that asks it to cancel plus a signal that completes
 * once it has really finished, and refuses new work after the scope closes. A child scope joins
 * its parent through open(), so the parent's close waits for the child's own stopped signal.
 * cancel() only disposes the work. close() disposes it, waits for every stopped signal and then
 * completes this scope's signal. Finished work removes itself from the running set.
 */
package com.google.adk.workflow;

import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

final class ActivationScope {

  /**
   * Records compare by component, so adding the same cancel/stopped pair twice keeps a single
   * entry.
   */
  private record Work(Disposable cancel, Completable stopped) {}

  private final @Nullable ActivationScope parent;
  /**
   * Completes only after close() has seen all registered work stop; open() gives it to the parent
   * to wait on.
   */
  private final CompletableSubject stopped = CompletableSubject.create();

  @GuardedBy("this")
  private final Set<Work> running = new LinkedHashSet<>();

  @GuardedBy("this")
  private boolean closed;

  @GuardedBy("this")
  private @Nullable Completable closing;

  ActivationScope(@Nullable ActivationScope parent) {
    this.parent = parent;
  }

  boolean open() {
    // A root scope is always open; a child fails to open if the parent is already closed.
    return parent == null || parent.add(Disposable.empty(), stopped);
  }

  boolean add(Disposable cancel, Completable stopped) {
    Work work = new Work(cancel, stopped);
    synchronized (this) {
      if (closed) {
        return false;
      }
      running.add(work);
    }
    // The work is added under the lock before this subscription, so removal never runs ahead of
    // the add; an already-completed signal removes it at once.
    stopped.subscribe(() -> remove(work));
    return true;
  }

  private synchronized void remove(Work work) {
    running.remove(work);
  }

  synchronized boolean isClosed() {
    return closed;
  }

  /**
   * The supplier runs while holding the lock, so no close or cancel can slip in between the check
   * and the call.
   */
  synchronized <T> Optional<T> ifOpen(Supplier<T> supplier) {
    return closed ? Optional.empty() : Optional.of(supplier.get());
  }

  void cancel() {
    ImmutableList<Work> toCancel;
    synchronized (this) {
      closed = true;
      // Reversed so the most recently added work is cancelled first.
      toCancel = ImmutableList.copyOf(running).reverse();
    }
    toCancel.forEach(work -> disposeReporting(work.cancel()));
  }

  Completable close() {
    CompletableSubject allStopped = CompletableSubject.create();
    ImmutableList<Work> toStop;
    Completable done;
    synchronized (this) {
      closed = true;
      // A second close returns the same Completable without disposing anything again; a prior
      // cancel() does not set closing, so close still disposes.
      if (closing != null) {
        return closing;
      }
      toStop = ImmutableList.copyOf(running).reverse();
      // Completes at once if everything has already stopped; otherwise completion is delivered on
      // the io scheduler rather than on the thread that finished the last work.
      done =
          Completable.defer(
              () ->
                  allStopped.hasComplete()
                      ? Completable.complete()
                      : allStopped.observeOn(
                          Schedulers.from(Schedulers.io()::scheduleDirect)));
      closing = done;
    }
    toStop.forEach(work -> disposeReporting(work.cancel()));
    // Merging an empty list completes immediately, so closing a scope with nothing running
    // finishes at once.
    Completable.merge(toStop.stream().map(Work::stopped).collect(ImmutableList.toImmutableList()))
        .subscribe(allStopped);
    allStopped.subscribe(stopped::onComplete);
    return done;
  }

  /**
   * Failures are reported to the global RxJava handler rather than thrown, so one failing dispose
   * does not stop the rest; fatal errors are still rethrown.
   */
  static void disposeReporting(Disposable disposable) {
    try {
      disposable.dispose();
    } catch (Throwable e) {
      Exceptions.throwIfFatal(e);
      RxJavaPlugins.onError(e);
    }
  }
}
