/*
 * Static factories for FunctionNode: the of overloads build a node from a name, port types and
 * body in one step, and the builder overloads return a FunctionNode.Builder for further settings.
 * Both wrap the given Class or TypeReference into input and output port codecs labeled for error
 * messages. The requestInput overloads never return; they throw NodeInterruptedException carrying
 * a RequestInput to stop a running body and ask the user for input.
 */
package com.google.adk.workflow;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.google.adk.annotations.Experimental;
import com.google.genai.types.Schema;

import org.jspecify.annotations.Nullable;

@Experimental
public final class FunctionNodes {
  /**
   * Label used in codec messages when a builder node has no name yet.
   */
  private static final String BUILDER = "a FunctionNodes.builder node";

  /**
   * The four of overloads differ only in taking a Class or a TypeReference for each port.
   */
  public static <I, O> FunctionNode<I, O> of(
      String name, Class<I> inputType, Class<O> outputType, NodeBody<? super I, ? extends O> body) {
    return node(
        name,
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        body);
  }

  public static <I, O> FunctionNode<I, O> of(
      String name,
      TypeReference<I> inputType,
      TypeReference<O> outputType,
      NodeBody<? super I, ? extends O> body) {
    return node(
        name,
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        body);
  }

  public static <I, O> FunctionNode<I, O> of(
      String name,
      Class<I> inputType,
      TypeReference<O> outputType,
      NodeBody<? super I, ? extends O> body) {
    return node(
        name,
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        body);
  }

  public static <I, O> FunctionNode<I, O> of(
      String name,
      TypeReference<I> inputType,
      Class<O> outputType,
      NodeBody<? super I, ? extends O> body) {
    return node(
        name,
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        body);
  }

  /**
   * The builder overloads still need name and body set before build.
   */
  public static <I, O> FunctionNode.Builder<I, O> builder(Class<I> inputType, Class<O> outputType) {
    return builder(
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        BUILDER);
  }

  public static <I, O> FunctionNode.Builder<I, O> builder(
      TypeReference<I> inputType, TypeReference<O> outputType) {
    return builder(
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        BUILDER);
  }

  public static <I, O> FunctionNode.Builder<I, O> builder(
      Class<I> inputType, TypeReference<O> outputType) {
    return builder(
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        BUILDER);
  }

  public static <I, O> FunctionNode.Builder<I, O> builder(
      TypeReference<I> inputType, Class<O> outputType) {
    return builder(
        PortCodec.javaType(inputType),
        PortCodec.javaType(outputType),
        BUILDER);
  }

  /**
   * The input codec and output codec each get a label such as "the input of node 'x'" for their
   * errors.
   */
  private static <I, O> FunctionNode.Builder<I, O> builder(
      JavaType inputType, JavaType outputType, String node) {
    return new FunctionNode.Builder<>(
        PortCodec.input(inputType, "the input of " + node),
        PortCodec.output(outputType, "the output of " + node));
  }

  /**
   * The generic return type lets a call stand wherever a value is expected, such as return
   * FunctionNodes.requestInput("id"); it always throws.
   */
  public static <T> T requestInput(
      String interruptId,
      @Nullable String message,
      @Nullable Object payload,
      @Nullable Schema responseSchema) {
    return requestInput(
        RequestInput.builder()
            .interruptId(interruptId)
            .message(message)
            .payload(payload)
            .responseSchema(responseSchema)
            .build());
  }

  public static <T> T requestInput(
      String interruptId, @Nullable String message, @Nullable Object payload) {
    return requestInput(interruptId, message, payload, null);
  }

  public static <T> T requestInput(String interruptId, @Nullable String message) {
    return requestInput(interruptId, message, null, null);
  }

  public static <T> T requestInput(String interruptId) {
    return requestInput(interruptId, null, null, null);
  }

  public static <T> T requestInput() {
    return requestInput(RequestInput.builder().build());
  }

  public static <T> T requestInput(RequestInput request) {
    // A null payload is left as is; any other payload is encoded through ANY before the interrupt
    // is thrown.
    Object payload = checkNotNull(request).payload().orElse(null);
    throw new NodeInterruptedException(
        payload == null
            ? request
            : request.toBuilder().payload(FunctionNode.ANY.encode(payload, "payload of requestInput")).build());
  }

  private static <I, O> FunctionNode<I, O> node(
      String name,
      JavaType inputType,
      JavaType outputType,
      NodeBody<? super I, ? extends O> body) {
    // The label names the node, so codec errors read "the input of node 'name'".
    return FunctionNodes.<I, O>builder(inputType, outputType, "node '" + name + "'")
        .name(name)
        .body(body)
        .build();
  }

  private FunctionNodes() {}
}
