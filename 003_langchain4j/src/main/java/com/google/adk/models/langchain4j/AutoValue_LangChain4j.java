/*
 * Immutable value holder for one LangChain4j model setup: a chat model, a streaming chat model, a
 * JSON object mapper, a model name and a token count estimator. The private constructor is reached
 * only through the nested Builder. Its chained setters collect values, and build() checks the two
 * required ones before creating an instance. Equality and hashing compare all five properties by
 * value, and toString lists them in declaration order.
 */
package com.google.adk.models.langchain4j;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import org.jspecify.annotations.Nullable;

final class AutoValue_LangChain4j extends LangChain4j {

  /**
   * The chat model, streaming chat model and token count estimator may each be null. The object
   * mapper and model name are never null in a built instance, because build() rejects them when
   * missing.
   */
  private final @Nullable ChatModel chatModel;
  private final @Nullable StreamingChatModel streamingChatModel;
  private final ObjectMapper objectMapper;
  private final String modelName;
  private final @Nullable TokenCountEstimator tokenCountEstimator;

  private AutoValue_LangChain4j(
      @Nullable ChatModel chatModel,
      @Nullable StreamingChatModel streamingChatModel,
      ObjectMapper objectMapper,
      String modelName,
      @Nullable TokenCountEstimator tokenCountEstimator) {
    this.chatModel = chatModel;
    this.streamingChatModel = streamingChatModel;
    this.objectMapper = objectMapper;
    this.modelName = modelName;
    this.tokenCountEstimator = tokenCountEstimator;
  }

  @Override
  public @Nullable ChatModel chatModel() {
    return chatModel;
  }

  @Override
  public @Nullable StreamingChatModel streamingChatModel() {
    return streamingChatModel;
  }

  @Override
  public ObjectMapper objectMapper() {
    return objectMapper;
  }

  @Override
  public String modelName() {
    return modelName;
  }

  @Override
  public @Nullable TokenCountEstimator tokenCountEstimator() {
    return tokenCountEstimator;
  }

  @Override
  public String toString() {
    return "LangChain4j{"
        + "chatModel=" + chatModel + ", "
        + "streamingChatModel=" + streamingChatModel + ", "
        + "objectMapper=" + objectMapper + ", "
        + "modelName=" + modelName + ", "
        + "tokenCountEstimator=" + tokenCountEstimator
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The comparison goes through the accessors of any LangChain4j, not just this class, so
    // another subclass with equal properties also compares equal. A null optional property matches
    // only a null.
    if (o instanceof LangChain4j) {
      LangChain4j that = (LangChain4j) o;
      return (this.chatModel == null ? that.chatModel() == null : this.chatModel.equals(that.chatModel()))
          && (this.streamingChatModel == null ? that.streamingChatModel() == null : this.streamingChatModel.equals(that.streamingChatModel()))
          && this.objectMapper.equals(that.objectMapper())
          && this.modelName.equals(that.modelName())
          && (this.tokenCountEstimator == null ? that.tokenCountEstimator() == null : this.tokenCountEstimator.equals(that.tokenCountEstimator()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running hash by 1000003 and XORs in one property's hash, using 0
    // for null. Because of this, the order of properties changes the result, and equal instances,
    // as defined by equals, always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (chatModel == null) ? 0 : chatModel.hashCode();
    h$ *= 1000003;
    h$ ^= (streamingChatModel == null) ? 0 : streamingChatModel.hashCode();
    h$ *= 1000003;
    h$ ^= objectMapper.hashCode();
    h$ *= 1000003;
    h$ ^= modelName.hashCode();
    h$ *= 1000003;
    h$ ^= (tokenCountEstimator == null) ? 0 : tokenCountEstimator.hashCode();
    return h$;
  }

  static final class Builder extends LangChain4j.Builder {
    /**
     * Every field starts as null. For objectMapper and modelName, null means "not yet set", and
     * build() checks for exactly that.
     */
    private @Nullable ChatModel chatModel;
    private @Nullable StreamingChatModel streamingChatModel;
    private @Nullable ObjectMapper objectMapper;
    private @Nullable String modelName;
    private @Nullable TokenCountEstimator tokenCountEstimator;
    Builder() {
    }
    @Override
    public LangChain4j.Builder chatModel(ChatModel chatModel) {
      this.chatModel = chatModel;
      return this;
    }
    @Override
    public LangChain4j.Builder streamingChatModel(StreamingChatModel streamingChatModel) {
      this.streamingChatModel = streamingChatModel;
      return this;
    }
    @Override
    public LangChain4j.Builder objectMapper(ObjectMapper objectMapper) {
      // Required setters fail fast on null. Optional setters accept null, so they can clear a
      // value set earlier.
      if (objectMapper == null) {
        throw new NullPointerException("Null objectMapper");
      }
      this.objectMapper = objectMapper;
      return this;
    }
    @Override
    public LangChain4j.Builder modelName(String modelName) {
      if (modelName == null) {
        throw new NullPointerException("Null modelName");
      }
      this.modelName = modelName;
      return this;
    }
    @Override
    public LangChain4j.Builder tokenCountEstimator(TokenCountEstimator tokenCountEstimator) {
      this.tokenCountEstimator = tokenCountEstimator;
      return this;
    }
    @Override
    public LangChain4j build() {
      // Every missing required name is gathered before throwing. For example, setting neither
      // gives "Missing required properties: objectMapper modelName".
      if (this.objectMapper == null
          || this.modelName == null) {
        StringBuilder missing = new StringBuilder();
        if (this.objectMapper == null) {
          missing.append(" objectMapper");
        }
        if (this.modelName == null) {
          missing.append(" modelName");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its state after build(), so it can build again. Instances built that way
      // hold the same model, mapper and estimator references.
      return new AutoValue_LangChain4j(
          this.chatModel,
          this.streamingChatModel,
          this.objectMapper,
          this.modelName,
          this.tokenCountEstimator);
    }
  }

}
