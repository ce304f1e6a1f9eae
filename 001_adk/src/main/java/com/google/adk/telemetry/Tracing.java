/*
 * Carries an OpenTelemetry context across the threads a reactive flow hops between: the context
 * is made current around the subscription and around every signal of the flow.
 */
package com.google.adk.telemetry;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;

import org.reactivestreams.Subscription;

/** Tracing helpers for reactive flows. */
public final class Tracing {

  /** Returns a transformer that runs a flow, and each of its signals, under {@code context}. */
  public static <T> ContextTransformer<T> withContext(Context context) {
    return new ContextTransformer<>(context);
  }

  /** Makes a context current around subscription and signals of any kind of flow. */
  public static final class ContextTransformer<T>
      implements FlowableTransformer<T, T>,
          SingleTransformer<T, T>,
          MaybeTransformer<T, T>,
          CompletableTransformer {

    private final Context context;

    private ContextTransformer(Context context) {
      this.context = context;
    }

    private void run(Runnable action) {
      try (Scope scope = context.makeCurrent()) {
        action.run();
      }
    }

    @Override
    public Flowable<T> apply(Flowable<T> upstream) {
      return Flowable.<T>fromPublisher(
          downstream ->
              run(
                  () ->
                      upstream.subscribe(
                          new FlowableSubscriber<T>() {
                            @Override
                            public void onSubscribe(Subscription s) {
                              run(() -> downstream.onSubscribe(s));
                            }

                            @Override
                            public void onNext(T item) {
                              run(() -> downstream.onNext(item));
                            }

                            @Override
                            public void onError(Throwable error) {
                              run(() -> downstream.onError(error));
                            }

                            @Override
                            public void onComplete() {
                              run(downstream::onComplete);
                            }
                          })));
    }

    // The other kinds go through the Flowable form; their operators signal downstream from within
    // the Flowable's signals, so the context is current there too.
    @Override
    public SingleSource<T> apply(Single<T> upstream) {
      return apply(upstream.toFlowable()).singleOrError();
    }

    @Override
    public MaybeSource<T> apply(Maybe<T> upstream) {
      return apply(upstream.toFlowable()).singleElement();
    }

    @Override
    public CompletableSource apply(Completable upstream) {
      return apply(upstream.<T>toFlowable()).ignoreElements();
    }
  }

  private Tracing() {}
}
