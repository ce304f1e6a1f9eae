/*
 * Routes a workflow input down one branch by asking a classifier a single question about it. The
 * builder gathers the settings, and the constructor checks the name, question and threshold once.
 * runNode converts the input, calls the classifier, maps the answer to one route, optionally
 * stores the answer in state, and emits an event carrying the original input with that route.
 * validateOutgoingEdges is called separately with the node's edges and compares the routes wired
 * on them with the routes the question can produce. All fields are final and set at build time.
 */
package com.google.adk.classifiers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.adk.JsonBaseModel;
import com.google.adk.agents.Context;
import com.google.adk.agents.InvocationContext;
import com.google.adk.annotations.Experimental;
import com.google.adk.events.Event;
import com.google.adk.events.EventActions;
import com.google.adk.workflow.BaseNode;
import com.google.adk.workflow.Edge;
import com.google.adk.workflow.GraphValidationException;
import com.google.adk.workflow.NodeConfig;
import com.google.adk.workflow.NodeInputValidationException;
import com.google.adk.workflow.NodeNames;
import com.google.adk.workflow.Route;
import com.google.adk.workflow.WorkflowConfigurationException;
import com.google.adk.workflow.WorkflowDataException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A workflow node that routes its input on a {@link Classifier}'s answer to one {@link Question}.
 *
 * <p>A {@link Question.Choice} routes to the label the classifier picked; a {@link Question.Binary}
 * routes to {@code true} when the probability reaches the threshold and to {@code false}
 * otherwise. A {@link Question.Score} is rejected, because it selects no branch.
 *
 * <p>When any outgoing edge carries routes, every wired route must be one the node can emit, and
 * every route the node can emit needs an edge unless a default or unconditional edge catches it.
 * When an answer key is set, the answer is written to state before the event is emitted.
 */
@Experimental
public final class ClassifierNode extends BaseNode {

  /**
   * The key the node asks the classifier's single question under.
   *
   * <p>A node asks one question, so it only needs a handle it can read back from the response.
   */
  private static final String ASK = "route";

  /** The probability a binary question takes as true when the node sets no threshold. */
  private static final double DEFAULT_THRESHOLD = 0.5;

  /** The map type an answer is converted to before it is written to state. */
  private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

  /** Writes a node input as JSON, with dates as text and NaN or infinity as bare numbers. */
  private static final ObjectWriter JSON_WRITER =
      JsonBaseModel.getMapper()
          .writer()
          .without(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
          .without(JsonWriteFeature.WRITE_NAN_AS_STRINGS);

  /** Reads the written JSON back, accepting NaN and infinity as numbers. */
  private static final ObjectReader JSON_READER =
      JsonBaseModel.getMapper().reader().with(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS);

  private final Classifier classifier;
  private final Question question;
  /**
   * Always holds a value: the builder's threshold when one was set, otherwise 0.5. It is only read
   * when routing a Binary question.
   */
  private final double threshold;
  /**
   * Null means the answer is not written to state at all.
   */
  private final @Nullable String answerKey;

  private ClassifierNode(Builder builder) {
    super(
        builder.name,
        builder.description,
        false,
        false,
        builder.config,
        builder.inputSchema,
        builder.outputSchema,
        null);
    // Runs after super so that name() returns the stored name, and before any other field is
    // assigned.
    NodeNames.validate(name());
    this.classifier = builder.classifier;
    this.question = builder.question;
    this.threshold = builder.threshold != null ? builder.threshold : DEFAULT_THRESHOLD;
    this.answerKey = builder.answerKey;
    // Runs last because it reads question and name(). It gets the builder's raw threshold, not the
    // defaulted one, so a Choice can reject a threshold that was set explicitly, even one equal to
    // 0.5.
    checkQuestion(builder.threshold);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Returns the classifier this node delegates to. */
  public Classifier classifier() {
    return classifier;
  }

  /** Returns the question this node asks about its input. */
  public Question question() {
    return question;
  }

  /** Returns the probability at or above which a binary question routes to {@code true}. */
  public double threshold() {
    return threshold;
  }

  /** Returns the state key the answer is written under, when the node names one. */
  public Optional<String> answerKey() {
    return Optional.ofNullable(answerKey);
  }

  @Override
  public Flowable<?> runNode(Context context, @Nullable Object nodeInput) {
    // defer builds the request and calls classify only on subscription. An exception from
    // converting the input therefore arrives as an error on the stream rather than being thrown
    // out of runNode.
    return Single.defer(
            () ->
                classifier.classify(
                    new ClassifierRequest(toClassifierInput(nodeInput), ImmutableMap.of(ASK, question))))
        .map(
            response -> {
              // The request asked its single question under ASK, so only that key is read and any
              // other answers are ignored.
              Answer answer = response.answers().get(ASK);
              if (answer == null) {
                throw new WorkflowDataException(
                    String.format("Classifier for node '%s' returned no answer.", name()));
              }
              // The route is resolved before state is written, so a refusal or a mismatched answer
              // leaves state untouched.
              Route route = routeFor(answer);
              if (answerKey != null) {
                // The answer is stored as a plain map converted through the shared mapper, so
                // state holds JSON-like values rather than the Answer object.
                context.state().put(answerKey, JsonBaseModel.getMapper().convertValue(answer, MAP_TYPE));
              }
              // The event re-emits the node's own input, so the next node receives exactly what
              // this node received.
              return routedEvent(context.invocationContext(), nodeInput, route);
            })
        .toFlowable();
  }

  @Override
  protected void validateOutgoingEdges(Collection<Edge> edges) {
    // Collects every route named on any edge; an edge that names no routes adds nothing here.
    ImmutableSet<Route> edgeRoutes =
        edges.stream().flatMap(e -> e.routes().stream()).collect(ImmutableSet.toImmutableSet());
    // When no edge names a route, there is no route wiring to compare against, so the edges are
    // accepted as they are.
    if (edgeRoutes.isEmpty()) {
      return;
    }

    // The routes this node can emit: a tag for each label of a choice, the two flags for a binary.
    // A node emits an event whose single route is one of these.
    ImmutableSet<Route> routes;
    // For a Choice with the labels "spam" and "ham", this yields Tag("spam") and Tag("ham").
    if (question instanceof Question.Choice choice) {
      routes =
          choice.criteria().keySet().stream()
              .map(Route.Tag::new)
              .collect(ImmutableSet.toImmutableSet());
    } else {
      // Every question other than a Choice is given the two flag routes.
      routes = ImmutableSet.of(new Route.Flag(true), new Route.Flag(false));
    }

    // A wired label the node cannot emit routes nothing, which is a wiring error. A default edge
    // is a valid catch all the node does not emit, so it is set aside first.
    Set<Route> unknown =
        Sets.difference(Sets.difference(edgeRoutes, routes), ImmutableSet.of(Route.Default.INSTANCE));
    // Example: with routes {spam, ham} and edges for spam, other and default, the default is set
    // aside, leaving {other}, which fails.
    if (!unknown.isEmpty()) {
      throw new GraphValidationException(
          String.format(
              "Graph validation failed. ClassifierNode '%s' has edges for routes it never emits: %s."
                  + " Its routes are %s.",
              name(), labels(unknown), labels(routes)));
    }

    // A graph should answer every label with its own edge, or catch the rest with a default or an
    // unconditional edge. Otherwise a predicted class can finish the event stream without waking
    // the next node.
    Set<Route> missing = Sets.difference(routes, edgeRoutes);
    // Example: with routes {spam, ham} and only a spam edge, ham is missing and the check fails.
    // Adding a default edge or an unconditional edge lets it pass.
    if (!missing.isEmpty()
        && !edgeRoutes.contains(Route.Default.INSTANCE)
        && edges.stream().noneMatch(Edge::isUnconditional)) {
      throw new GraphValidationException(
          String.format(
              "Graph validation failed. ClassifierNode '%s' has no edge for routes %s, so the branch"
                  + " would end when the classifier picks one. Add an edge for each, or a default or"
                  + " unconditional edge.",
              name(), labels(missing)));
    }
  }

  /**
   * Fails the build when the question cannot be routed, or when the threshold or labels do not fit
   * it.
   *
   * <p>A score returns a number, not a label, so it selects no branch.
   */
  private void checkQuestion(@Nullable Double requestedThreshold) {
    if (question instanceof Question.Score) {
      throw new WorkflowConfigurationException(
          String.format(
              "ClassifierNode '%s' cannot route on a Score question; use a Choice or a Binary.",
              name()));
    }
    // A choice's criteria are its labels, so it carries no threshold to set: routing is on the
    // label the classifier picked, not on a number crossing a line.
    if (question instanceof Question.Choice choice) {
      // Only an explicitly set threshold is rejected. The 0.5 default is still stored but is never
      // read for a Choice.
      if (requestedThreshold != null) {
        throw new WorkflowConfigurationException(
            String.format(
                "ClassifierNode '%s' takes a threshold only with a Binary question; a Choice always"
                    + " routes to the label the classifier chose.",
                name()));
      }
      // The default route is this node's catch-all, set aside from a classifier answer. A choice
      // criterion with that label chose it as a real destination, and reading that answer as the
      // catch-all would send the branch somewhere it was never wired to go.
      if (choice.criteria().containsKey("__DEFAULT__")) {
        throw new WorkflowConfigurationException(
            String.format(
                "ClassifierNode '%s' cannot route on the label \"%s\", which is reserved for the"
                    + " default route.",
                name(), "__DEFAULT__"));
      }
      return;
    }
    // The comparisons are phrased so NaN fails them, since a NaN compared with anything is false.
    if (requestedThreshold != null
        && !(requestedThreshold >= 0.0 && requestedThreshold <= 1.0)) {
      throw new WorkflowConfigurationException(
          String.format("ClassifierNode '%s' needs a threshold in [0, 1].", name()));
    }
  }

  /**
   * Converts the node input into classifier input.
   *
   * <p>Text and Content are content already, a {@link ClassifierInput} passes through, and anything
   * else is written as JSON and must come out as a JSON object or array.
   */
  private ClassifierInput toClassifierInput(@Nullable Object nodeInput) {
    // Null fails here, inside the deferred call, so it reaches subscribers as a stream error.
    if (nodeInput == null) {
      throw new NodeInputValidationException(
          String.format("ClassifierNode '%s' received no input to classify.", name()));
    }
    if (nodeInput instanceof Content content) {
      return new ClassifierInput.Content(content);
    }
    if (nodeInput instanceof String text) {
      return new ClassifierContent.Text(text);
    }
    // Any other input that is already a ClassifierInput is used unchanged.
    if (nodeInput instanceof ClassifierInput input) {
      return input;
    }
    // Everything else takes a JSON round trip. A bean or map becomes an object and a list becomes
    // an array, while a scalar such as an Integer becomes a number node and falls through to the
    // error below.
    JsonNode json = jsonForm(nodeInput);
    // The content constructors may reject the tree with IllegalArgumentException, which is
    // reported as an input error with the cause kept.
    try {
      if (json instanceof ObjectNode object) {
        return new ClassifierContent.JsonObject(object);
      }
      if (json instanceof ArrayNode array) {
        return new ClassifierContent.JsonArray(array);
      }
    } catch (IllegalArgumentException e) {
      throw new NodeInputValidationException(
          String.format(
              "ClassifierNode '%s' received an input that is not JSON content.", name()),
          e);
    }
    // Reached for JSON scalars such as numbers or booleans, and names their runtime type in the
    // message.
    throw new NodeInputValidationException(
        String.format(
            "ClassifierNode '%s' needs text, Content, or a value whose JSON form is an object or"
                + " array, but got %s.",
            name(), typeName(nodeInput)));
  }

  /**
   * Resolves the route an answer selects.
   *
   * <p>A choice answer is already the route, because its labels are the edges. A binary answer
   * routes to {@code true} when its probability is at or above the threshold.
   */
  private Route routeFor(Answer answer) {
    // A refusal is checked first because it answers neither kind of question and so selects no
    // route.
    if (answer instanceof Answer.RefusalAnswer) {
      throw new WorkflowDataException(
          String.format(
              "Classifier for node '%s' declined to answer, so the node has no route to take.",
              name()));
    }
    if (question instanceof Question.Choice choice
        && answer instanceof Answer.ChoiceAnswer chosen) {
      // A label outside the question's criteria would be a route that validateOutgoingEdges never
      // checked, so the node fails instead of emitting it.
      if (!choice.criteria().containsKey(chosen.choice())) {
        throw new WorkflowDataException(
            String.format(
                "Classifier for node '%s' chose a label that is not one of its question's labels.",
                name()));
      }
      return new Route.Tag(chosen.choice());
    }
    if (question instanceof Question.Binary && answer instanceof Answer.BinaryAnswer binary) {
      // Example: with the default threshold of 0.5, a probability of 0.5 gives Flag(true) and 0.49
      // gives Flag(false).
      return new Route.Flag(binary.probability() >= threshold);
    }
    // Reached for any other pairing, such as a BinaryAnswer to a Choice. A Score question never
    // gets here because the constructor rejects it.
    throw new WorkflowDataException(
        String.format(
            "Classifier for node '%s' returned a %s to a %s question.",
            name(), answerKind(answer), question instanceof Question.Choice ? "Choice" : "Binary"));
  }

  /** Emits this node's input on the branch the answer selected. */
  private static Event routedEvent(
      InvocationContext invocationContext, @Nullable Object input, Route route) {
    // Each event gets a fresh id and the current time from the invocation context. The author is
    // empty and the route list holds exactly one route.
    return Event.builder()
        .id(invocationContext.newUuid())
        .timestamp(invocationContext.now().toEpochMilli())
        .author("")
        .output(input)
        .actions(EventActions.builder().route(ImmutableList.of(route)).build())
        .build();
  }

  /** Returns the value as the JSON node a classifier reads it as. */
  private JsonNode jsonForm(Object input) {
    try {
      // Writing to a string and reading it back gives the same tree a serialized value would
      // produce. The writer emits NaN and infinity as bare numbers and the reader accepts them, so
      // non-finite doubles survive the round trip.
      return JSON_READER.readTree(JSON_WRITER.writeValueAsString(input));
    } catch (JsonProcessingException unused) {
      throw new NodeInputValidationException(
          String.format("ClassifierNode '%s' could not write its input as JSON.", name()));
    }
  }

  private static String typeName(Object value) {
    // Anonymous classes have an empty simple name, so the full class name is used for them.
    String name = value.getClass().getSimpleName();
    return name.isEmpty() ? value.getClass().getName() : name;
  }

  private static String answerKind(Answer answer) {
    if (answer instanceof Answer.ChoiceAnswer) {
      return "ChoiceAnswer";
    }
    // Any answer that is neither a choice nor a binary answer is named ScoreAnswer. Refusals are
    // turned away before this is called.
    return answer instanceof Answer.BinaryAnswer ? "BinaryAnswer" : "ScoreAnswer";
  }

  private static ImmutableList<String> labels(Set<Route> routes) {
    // Sorting the JSON strings keeps error messages the same whatever order the set iterates in.
    return routes.stream()
        .map(JsonBaseModel::toJsonString)
        .sorted()
        .collect(ImmutableList.toImmutableList());
  }

  /** Builder for {@link ClassifierNode}. */
  public static final class Builder {
    private @Nullable String name;
    private @Nullable Classifier classifier;
    private @Nullable Question question;
    /**
     * Boxed so that an unset threshold can be told apart from an explicit one.
     */
    private @Nullable Double threshold;
    private @Nullable String answerKey;
    private String description = "";
    private NodeConfig config = NodeConfig.builder().build();
    private @Nullable Schema inputSchema;
    private @Nullable Schema outputSchema;

    private Builder() {}

    @CanIgnoreReturnValue
    public Builder name(String name) {
      this.name = Preconditions.checkNotNull(name);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder classifier(Classifier classifier) {
      this.classifier = Preconditions.checkNotNull(classifier);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder question(Question question) {
      this.question = Preconditions.checkNotNull(question);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder threshold(double threshold) {
      // Not range-checked here; the constructor checks it against the question's kind.
      this.threshold = threshold;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder answerKey(@Nullable String answerKey) {
      this.answerKey = answerKey;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder description(String description) {
      this.description = Preconditions.checkNotNull(description);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder config(NodeConfig config) {
      this.config = Preconditions.checkNotNull(config);
      return this;
    }

    @CanIgnoreReturnValue
    public Builder inputSchema(@Nullable Schema inputSchema) {
      this.inputSchema = inputSchema;
      return this;
    }

    @CanIgnoreReturnValue
    public Builder outputSchema(@Nullable Schema outputSchema) {
      this.outputSchema = outputSchema;
      return this;
    }

    public ClassifierNode build() {
      // Only name, classifier and question are required; every other setting keeps its default.
      Preconditions.checkState(name != null, "ClassifierNode.Builder requires name to be set.");
      Preconditions.checkState(classifier != null, "ClassifierNode.Builder requires classifier to be set.");
      Preconditions.checkState(question != null, "ClassifierNode.Builder requires question to be set.");
      return new ClassifierNode(this);
    }
  }
}
