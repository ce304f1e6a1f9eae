/*
 * Contract for named classifiers; classify returns a Single that emits one ClassifierResponse for
 * the given request.
 */
package com.google.adk.classifiers;

import com.google.adk.annotations.Experimental;

import io.reactivex.rxjava3.core.Single;

/**
 * Classifier interface.
 *
 * <p>Classifiers take a ClassifierRequest and asynchronously return a ClassifierResponse.
 */
@Experimental
public interface Classifier {
  String name();

  Single<ClassifierResponse> classify(ClassifierRequest request);
}
