/*
 * Sealed input type that is either classifier content (text or JSON) or a wrapped GenAI Content,
 * whose wrapped value must not be null.
 */
package com.google.adk.classifiers;

import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;

/** Abstracts the type of input a classifier can accept, such as content or criteria. */
@Experimental
public sealed interface ClassifierInput permits ClassifierContent, ClassifierInput.Content {
  /** Content input, which is used to classify. */
  record Content(com.google.genai.types.Content content) implements ClassifierInput {
    public Content {
      Preconditions.checkNotNull(content);
    }
  }

  /** Creates a text classifier input. */
  static ClassifierInput of(String text) {
    // Returns the text variant of ClassifierContent, which is itself a ClassifierInput.
    return new ClassifierContent.Text(text);
  }
}
