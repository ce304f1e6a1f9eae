/*
 * Closed set of content forms a classifier works with: plain text, a JSON object or a JSON array.
 * JSON variants pass their node through ClassifierValidation.normalizedJson on construction and
 * hand out deep copies on read, so the stored tree cannot be changed from outside.
 */
package com.google.adk.classifiers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.adk.annotations.Experimental;
import com.google.common.base.Preconditions;

/**
 * Content of a classifier request, such as an example to classify, or instructions, or criterion.
 */
@Experimental
public sealed interface ClassifierContent extends ClassifierInput
    permits ClassifierContent.Text, ClassifierContent.JsonObject, ClassifierContent.JsonArray {

  /** A text. */
  record Text(String text) implements ClassifierContent {
    public Text {
      Preconditions.checkNotNull(text);
    }
  }

  /** A JSON object. */
  record JsonObject(ObjectNode json) implements ClassifierContent {
    public JsonObject {
      // The cast relies on normalizedJson returning an ObjectNode when given one.
      json = (ObjectNode) ClassifierValidation.normalizedJson(json);
    }

    /** Returns a copy of the JSON object. */
    public ObjectNode json() {
      // Allocates a fresh tree on every call; edits by the caller never reach the stored node.
      return json.deepCopy();
    }
  }

  /** A JSON array. */
  record JsonArray(ArrayNode json) implements ClassifierContent {
    public JsonArray {
      json = (ArrayNode) ClassifierValidation.normalizedJson(json);
    }

    /** Returns a copy of the JSON array. */
    public ArrayNode json() {
      return json.deepCopy();
    }
  }

  /** Creates a classifier content from a string. */
  static ClassifierContent of(String text) {
    return new Text(text);
  }

  /** Parses from a string. */
  static ClassifierContent parse(String json) {
    // ClassifierValidation decides both the parsing and which variant is returned.
    return ClassifierValidation.parseContent(json);
  }
}
