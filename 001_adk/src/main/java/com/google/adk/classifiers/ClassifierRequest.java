/*
 * Bundles one input with the questions to ask about it. Any question map is copied into an
 * immutable one, and a null input or an empty question set is rejected. The convenience
 * constructors wrap text or Content before delegating.
 */
package com.google.adk.classifiers;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.genai.types.Content;

import java.util.Map;

/**
 * An input to classify and the ordered map of questions to ask about it.
 *
 * <p>Questions are identified by {@link String} keys so the response can be matched back.
 */
@Experimental
public record ClassifierRequest(ClassifierInput input, ImmutableMap<String, Question> questions) {
  public ClassifierRequest {
    Preconditions.checkNotNull(input);
    // An empty map would ask nothing, so it fails with IllegalArgumentException.
    Preconditions.checkArgument(
        !questions.isEmpty(), "ClassifierRequest requires at least one question.");
  }

  public ClassifierRequest(
      ClassifierInput input, Map<String, ? extends Question> questions) {
    // ImmutableMap.copyOf keeps the caller's iteration order and throws on null keys or values.
    this(input, ImmutableMap.copyOf(questions));
  }

  /** Requests text with the given questions. */
  public ClassifierRequest(String text, Map<String, ? extends Question> questions) {
    this(new ClassifierContent.Text(text), questions);
  }

  /** Requests input content with the given questions. */
  public ClassifierRequest(Content content, Map<String, ? extends Question> questions) {
    this(new ClassifierInput.Content(content), questions);
  }
}
