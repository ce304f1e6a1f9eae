/*
 * Converts the classifier model of questions, answers and responses to and from JSON for Jackson.
 * The serializers walk a value, write a "type" discriminator where the kind matters, and then
 * write that kind's fields. Every deserializer goes through Reader, which reads the whole value
 * into a tree, requires an object and hands it to one static read function. The read functions
 * check field names against a per-kind allow list, then check or dispatch on "type", and convert
 * content and numbers through shared helpers. Any IllegalArgumentException they raise becomes a
 * JsonMappingException.
 */
package com.google.adk.classifiers;

import static com.google.common.base.Preconditions.checkArgument;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Jackson serializers and deserializers for the public classifier model.
 *
 * <p>The classes are package-private, state-free Jackson components. Unknown fields are rejected
 * rather than ignored.
 */
final class ClassifierJson {
  /**
   * No instances: the class only holds constants, nested Jackson components and static helpers.
   */
  private ClassifierJson() {}

  /**
   * Wire field names shared by the serializers, the allow lists and the read functions, so
   * changing one renames the field in both directions.
   */
  private static final String TYPE = "type";
  private static final String INSTRUCTIONS = "instructions";
  private static final String CRITERIA = "criteria";
  private static final String CHOICE = "choice";
  private static final String PROBABILITY = "probability";
  private static final String PROBABILITIES = "probabilities";
  private static final String SCORE = "score";
  private static final String CONFIDENCE = "confidence";
  private static final String ANSWERS = "answers";
  private static final String MODEL_VERSION = "model_version";

  /**
   * Values of the "type" discriminator. CHOICE_TYPE and SCORE_TYPE equal the CHOICE and SCORE
   * field names but play a different role: one is a value of "type", the other a field key.
   */
  private static final String CHOICE_TYPE = "choice";
  private static final String BINARY_TYPE = "binary";
  private static final String SCORE_TYPE = "score";
  private static final String REFUSAL_TYPE = "refusal";

  /**
   * Allow lists used by checkFields: a key outside the set for a kind makes parsing fail, so a new
   * wire field must be added here as well as to the read and write code. All three question kinds
   * share QUESTION_FIELDS.
   */
  private static final ImmutableSet<String> QUESTION_FIELDS =
      ImmutableSet.of(TYPE, INSTRUCTIONS, CRITERIA);
  private static final ImmutableSet<String> CHOICE_ANSWER_FIELDS =
      ImmutableSet.of(TYPE, CHOICE, PROBABILITIES, CONFIDENCE);
  private static final ImmutableSet<String> BINARY_ANSWER_FIELDS =
      ImmutableSet.of(TYPE, PROBABILITY, CONFIDENCE);
  private static final ImmutableSet<String> SCORE_ANSWER_FIELDS =
      ImmutableSet.of(TYPE, SCORE, PROBABILITIES, CONFIDENCE);
  private static final ImmutableSet<String> REFUSAL_FIELDS = ImmutableSet.of(TYPE);
  private static final ImmutableSet<String> RESPONSE_FIELDS =
      ImmutableSet.of(ANSWERS, MODEL_VERSION);

  /**
   * Only readLevel uses this pattern, through matches(), which requires the whole key to fit and
   * not just a prefix.
   */
  private static final Pattern JSON_INTEGER = Pattern.compile("0|-?[1-9][0-9]*");

  /**
   * Serializes a polymorphic {@link Question} according to its concrete question type, writing
   * the type as a {@code type} field.
   */
  static final class QuestionSerializer extends StdSerializer<Question> {
    QuestionSerializer() {
      super(Question.class);
    }

    @Override
    public void serialize(Question question, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      gen.writeStartObject();
      // Each branch writes "type" first, then instructions, then criteria. Absent instructions or
      // criteria are written as JSON null, so the output always carries all three fields.
      if (question instanceof Question.Choice choice) {
        gen.writeStringField(TYPE, CHOICE_TYPE);
        writeInstructions(choice, gen);
        // Choice criteria become an object keyed by label, in the map's iteration order. A null
        // value is written as JSON null, which readChoice reads back as null content.
        gen.writeObjectFieldStart(CRITERIA);
        for (Map.Entry<String, @Nullable ClassifierContent> entry : choice.criteria().entrySet()) {
          gen.writeFieldName(entry.getKey());
          writeContent(entry.getValue(), gen);
        }
        gen.writeEndObject();
      } else if (question instanceof Question.Binary binary) {
        gen.writeStringField(TYPE, BINARY_TYPE);
        writeInstructions(binary, gen);
        // Binary criteria is a single content value, or JSON null when absent.
        gen.writeFieldName(CRITERIA);
        writeContent(binary.criteria().orElse(null), gen);
      } else {
        gen.writeStringField(TYPE, SCORE_TYPE);
        writeInstructions(question, gen);
        // Score criteria are written as an array in list order; readScore reads them back in the
        // same order.
        gen.writeArrayFieldStart(CRITERIA);
        for (ClassifierContent level : ((Question.Score) question).criteria()) {
          writeContent(level, gen);
        }
        gen.writeEndArray();
      }
      gen.writeEndObject();
    }

    /** Writes the instructions field shared by every question type. */
    private static void writeInstructions(Question question, JsonGenerator gen) throws IOException {
      gen.writeFieldName(INSTRUCTIONS);
      // Missing instructions become JSON null, and readContent maps null back to no content.
      writeContent(question.instructions().orElse(null), gen);
    }
  }

  /**
   * Writes one content value: null as JSON null, text as a JSON string, and object or array
   * content as its stored tree. Anything that is neither Text nor JsonObject is cast to JsonArray.
   * readContent performs the reverse mapping.
   */
  private static void writeContent(@Nullable ClassifierContent content, JsonGenerator gen)
      throws IOException {
    if (content == null) {
      gen.writeNull();
    } else if (content instanceof ClassifierContent.Text text) {
      gen.writeString(text.text());
    } else if (content instanceof ClassifierContent.JsonObject object) {
      gen.writeTree(object.json());
    } else {
      gen.writeTree(((ClassifierContent.JsonArray) content).json());
    }
  }

  /** Serializes polymorphic answers with their discriminator and public wire field names. */
  static final class AnswerSerializer extends StdSerializer<Answer> {
    AnswerSerializer() {
      super(Answer.class);
    }

    @Override
    public void serialize(Answer answer, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      gen.writeStartObject();
      if (answer instanceof Answer.ChoiceAnswer choice) {
        gen.writeStringField(TYPE, CHOICE_TYPE);
        gen.writeStringField(CHOICE, choice.choice());
        // Probabilities and confidence go through the provider's default serializers. An absent
        // confidence is written as null, not omitted, and readConfidence reads both null and a
        // missing field as absent.
        provider.defaultSerializeField(PROBABILITIES, choice.probabilities(), gen);
        provider.defaultSerializeField(CONFIDENCE, choice.confidence().orElse(null), gen);
      } else if (answer instanceof Answer.BinaryAnswer binary) {
        gen.writeStringField(TYPE, BINARY_TYPE);
        gen.writeNumberField(PROBABILITY, binary.probability());
        provider.defaultSerializeField(CONFIDENCE, binary.confidence().orElse(null), gen);
      } else if (answer instanceof Answer.ScoreAnswer score) {
        gen.writeStringField(TYPE, SCORE_TYPE);
        gen.writeNumberField(SCORE, score.score());
        provider.defaultSerializeField(PROBABILITIES, score.probabilities(), gen);
        provider.defaultSerializeField(CONFIDENCE, score.confidence().orElse(null), gen);
      } else {
        gen.writeStringField(TYPE, REFUSAL_TYPE);
      }
      gen.writeEndObject();
    }
  }

  static final class ResponseSerializer extends StdSerializer<ClassifierResponse> {
    ResponseSerializer() {
      super(ClassifierResponse.class);
    }

    @Override
    public void serialize(ClassifierResponse response, JsonGenerator gen, SerializerProvider p)
        throws IOException {
      gen.writeStartObject();
      // Both fields are always written; an absent model version appears as null, which
      // readResponse accepts.
      p.defaultSerializeField(ANSWERS, response.answers(), gen);
      p.defaultSerializeField(MODEL_VERSION, response.modelVersion().orElse(null), gen);
      gen.writeEndObject();
    }
  }

  /** Deserializes a {@link Question} by dispatching on its type field. */
  static final class QuestionDeserializer extends Reader<Question> {
    QuestionDeserializer() {
      // The kind string names the value in error messages, e.g. "Malformed question JSON." or
      // "Expected question JSON to be an object."
      super(Question.class, "question", ClassifierJson::readQuestion);
    }
  }

  /** Deserializers for each concrete type. */
  static final class ChoiceDeserializer extends Reader<Question.Choice> {
    /**
     * These deserializers call a read function directly, so a missing type field is accepted and a
     * mismatched one is rejected by checkType. The polymorphic QuestionDeserializer instead
     * requires a type to dispatch on.
     */
    ChoiceDeserializer() {
      super(Question.Choice.class, "choice question", ClassifierJson::readChoice);
    }
  }

  static final class BinaryDeserializer extends Reader<Question.Binary> {
    BinaryDeserializer() {
      super(Question.Binary.class, "binary question", ClassifierJson::readBinary);
    }
  }

  static final class ScoreDeserializer extends Reader<Question.Score> {
    ScoreDeserializer() {
      super(Question.Score.class, "score question", ClassifierJson::readScore);
    }
  }

  static final class AnswerDeserializer extends Reader<Answer> {
    AnswerDeserializer() {
      super(Answer.class, "answer", ClassifierJson::readAnswer);
    }
  }

  /**
   * As with the question kinds, the concrete answer deserializers accept a missing type but reject
   * a different one, while AnswerDeserializer requires it.
   */
  static final class ChoiceAnswerDeserializer extends Reader<Answer.ChoiceAnswer> {
    ChoiceAnswerDeserializer() {
      super(Answer.ChoiceAnswer.class, "choice answer", ClassifierJson::readChoiceAnswer);
    }
  }

  static final class BinaryAnswerDeserializer extends Reader<Answer.BinaryAnswer> {
    BinaryAnswerDeserializer() {
      super(Answer.BinaryAnswer.class, "binary answer", ClassifierJson::readBinaryAnswer);
    }
  }

  static final class ScoreAnswerDeserializer extends Reader<Answer.ScoreAnswer> {
    ScoreAnswerDeserializer() {
      super(Answer.ScoreAnswer.class, "score answer", ClassifierJson::readScoreAnswer);
    }
  }

  static final class RefusalAnswerDeserializer extends Reader<Answer.RefusalAnswer> {
    RefusalAnswerDeserializer() {
      super(Answer.RefusalAnswer.class, "refusal answer", ClassifierJson::readRefusal);
    }
  }

  static final class ResponseDeserializer extends Reader<ClassifierResponse> {
    ResponseDeserializer() {
      // A response has no type field: readResponse checks the allow list and reads every answer
      // through readAnswer.
      super(ClassifierResponse.class, "classifier response", ClassifierJson::readResponse);
    }
  }

  /** Parses an object tree and normalizes failures into Jackson mapping exceptions. */
  abstract static class Reader<T> extends StdDeserializer<T> {
    /**
     * kind is the readable name used in messages; read turns an object node into the value and
     * throws IllegalArgumentException on bad input.
     */
    private final String kind;
    private final transient Function<JsonNode, T> read;

    Reader(Class<T> type, String kind, Function<JsonNode, T> read) {
      super(type);
      this.kind = kind;
      this.read = read;
    }

    /**
     * Works in two stages. In the tree read, a StreamReadException becomes a mapping exception
     * with no cause. In conversion, the object check and the read function's
     * IllegalArgumentException become one that carries the failure as its cause. Other
     * IOExceptions and runtime exceptions pass through unchanged.
     */
    @Override
    public final T deserialize(JsonParser parser, DeserializationContext context)
        throws IOException {
      JsonNode node;
      try {
        node = context.readTree(parser);
      } catch (StreamReadException failure) {
        // The parse exception is not attached, so the message names only the kind, e.g. "Malformed
        // answer JSON."
        throw invalid("Malformed " + kind + " JSON.", null);
      }
      try {
        // checkArgument fills %s with kind, so a JSON array given to the choice deserializer fails
        // with "Expected choice question JSON to be an object."
        checkArgument(node.isObject(), "Expected %s JSON to be an object.", kind);
        return read.apply(node);
      } catch (IllegalArgumentException failure) {
        throw invalid(failure.getMessage(), failure);
      }
    }

    private static JsonMappingException invalid(String message, @Nullable Throwable cause) {
      // The null processor means the exception carries no parser location.
      return new JsonMappingException(null, message, cause);
    }
  }

  private static Question readQuestion(JsonNode node) {
    // Dispatch requires a textual type; the chosen reader then checks the allow list and the type
    // again. An unknown type such as "rank" fails with "Unsupported question type."
    return switch (requireType(node)) {
      case CHOICE_TYPE -> readChoice(node);
      case BINARY_TYPE -> readBinary(node);
      case SCORE_TYPE -> readScore(node);
      default -> throw new IllegalArgumentException("Unsupported question type.");
    };
  }

  private static Question.Choice readChoice(JsonNode node) {
    checkFields(node, QUESTION_FIELDS, "choice question");
    checkType(node, CHOICE_TYPE, "choice question");
    // criteria must be present and an object, while instructions may be missing, since node.get
    // returns null for an absent field.
    JsonNode criteria = node.get(CRITERIA);
    checkArgument(criteria != null && criteria.isObject(),
        "A choice question requires a criteria object.");
    Map<String, @Nullable ClassifierContent> labels = new LinkedHashMap<>();
    // LinkedHashMap keeps labels in document order; each value may be null, text, an object or an
    // array.
    for (Map.Entry<String, JsonNode> field : criteria.properties()) {
      labels.put(field.getKey(), readContent(field.getValue()));
    }
    return Question.Choice.builder()
        .instructions(readContent(node.get(INSTRUCTIONS)))
        .criteria(labels)
        .build();
  }

  private static Question.Binary readBinary(JsonNode node) {
    checkFields(node, QUESTION_FIELDS, "binary question");
    checkType(node, BINARY_TYPE, "binary question");
    // For a binary question, both instructions and criteria may be missing or null.
    return Question.Binary.builder()
        .instructions(readContent(node.get(INSTRUCTIONS)))
        .criteria(readContent(node.get(CRITERIA)))
        .build();
  }

  private static Question.Score readScore(JsonNode node) {
    checkFields(node, QUESTION_FIELDS, "score question");
    checkType(node, SCORE_TYPE, "score question");
    JsonNode criteria = node.get(CRITERIA);
    checkArgument(criteria != null && criteria.isArray(),
        "A score question requires a criteria array.");
    List<ClassifierContent> levels = new ArrayList<>(criteria.size());
    for (JsonNode level : criteria) {
      // A null level is rejected here because readContent would turn it into null content; any
      // string, object or array is accepted.
      checkArgument(!level.isNull(), "Score criteria must not contain null.");
      levels.add(readContent(level));
    }
    return Question.Score.builder()
        .instructions(readContent(node.get(INSTRUCTIONS)))
        .criteria(levels)
        .build();
  }

  private static Answer readAnswer(JsonNode node) {
    // Needed because answers inside a response reach this method without passing through Reader's
    // object check.
    checkArgument(node.isObject(), "Each answer must be a JSON object.");
    return switch (requireType(node)) {
      case CHOICE_TYPE -> readChoiceAnswer(node);
      case BINARY_TYPE -> readBinaryAnswer(node);
      case SCORE_TYPE -> readScoreAnswer(node);
      case REFUSAL_TYPE -> readRefusal(node);
      default -> throw new IllegalArgumentException("Unsupported answer type.");
    };
  }

  private static Answer.ChoiceAnswer readChoiceAnswer(JsonNode node) {
    checkFields(node, CHOICE_ANSWER_FIELDS, "choice answer");
    checkType(node, CHOICE_TYPE, "choice answer");
    // choice must be a JSON string, so a number or null fails.
    JsonNode choice = node.get(CHOICE);
    checkArgument(choice != null && choice.isTextual(),
        "Missing or non-string '%s' field.", CHOICE);
    // Probabilities keep key order, and each value must be a JSON number, so {"a":"0.5"} fails.
    Map<String, Double> probabilities = new LinkedHashMap<>();
    for (Map.Entry<String, JsonNode> probability :
        requireProbabilities(node, "choice answer").properties()) {
      probabilities.put(
          probability.getKey(), readNumber(probability.getValue(), PROBABILITIES));
    }
    return Answer.ChoiceAnswer.builder()
        .choice(choice.textValue())
        .probabilities(probabilities)
        .confidence(readConfidence(node))
        .build();
  }

  private static Answer.BinaryAnswer readBinaryAnswer(JsonNode node) {
    checkFields(node, BINARY_ANSWER_FIELDS, "binary answer");
    checkType(node, BINARY_TYPE, "binary answer");
    // probability is required: readNumber rejects a missing node.
    return Answer.BinaryAnswer.builder()
        .probability(readNumber(node.get(PROBABILITY), PROBABILITY))
        .confidence(readConfidence(node))
        .build();
  }

  private static Answer.ScoreAnswer readScoreAnswer(JsonNode node) {
    checkFields(node, SCORE_ANSWER_FIELDS, "score answer");
    checkType(node, SCORE_TYPE, "score answer");
    // Keys are converted with readLevel, e.g. {"1":0.2,"2":0.8} becomes {1=0.2, 2=0.8}, while a
    // key such as "high" fails.
    Map<Integer, Double> probabilities = new LinkedHashMap<>();
    for (Map.Entry<String, JsonNode> probability :
        requireProbabilities(node, "score answer").properties()) {
      probabilities.put(
          readLevel(probability.getKey()), readNumber(probability.getValue(), PROBABILITIES));
    }
    // score is required and must be a number; confidence stays optional.
    return Answer.ScoreAnswer.builder()
        .score(readNumber(node.get(SCORE), SCORE))
        .probabilities(probabilities)
        .confidence(readConfidence(node))
        .build();
  }

  private static Answer.RefusalAnswer readRefusal(JsonNode node) {
    checkFields(node, REFUSAL_FIELDS, "refusal answer");
    checkType(node, REFUSAL_TYPE, "refusal answer");
    // Refusals carry no data, so the shared INSTANCE is returned.
    return Answer.RefusalAnswer.INSTANCE;
  }

  private static ClassifierResponse readResponse(JsonNode node) {
    checkFields(node, RESPONSE_FIELDS, "classifier response");
    JsonNode answers = node.get(ANSWERS);
    checkArgument(answers != null && answers.isObject(),
        "A classifier response requires an answers object.");
    // Answer keys map to answers in document order. Every value goes through readAnswer, so each
    // one must carry its own type.
    Map<String, Answer> read = new LinkedHashMap<>();
    for (Map.Entry<String, JsonNode> answer : answers.properties()) {
      read.put(answer.getKey(), readAnswer(answer.getValue()));
    }
    JsonNode modelVersion = node.get(MODEL_VERSION);
    // model_version may be missing, null or a string. Missing and null both yield null, because
    // textValue() of a null node is null.
    checkArgument(modelVersion == null || modelVersion.isNull() || modelVersion.isTextual(),
        "Non-string '%s' field.", MODEL_VERSION);
    return ClassifierResponse.builder()
        .answers(read)
        .modelVersion(modelVersion == null ? null : modelVersion.textValue())
        .build();
  }

  // ----------------------------------------------------------- Field helpers

  private static void checkFields(JsonNode node, ImmutableSet<String> allowed, String kind) {
    // Only names are checked here; the read functions validate values. An empty object passes.
    for (Map.Entry<String, JsonNode> field : node.properties()) {
      checkArgument(allowed.contains(field.getKey()), "Unknown field in %s JSON.", kind);
    }
  }

  private static void checkType(JsonNode node, String expected, String kind) {
    JsonNode type = node.get(TYPE);
    // A missing type passes so that concrete deserializers can read untyped input. A non-string
    // type has a null textValue and fails, as does a different string.
    checkArgument(type == null || expected.equals(type.textValue()),
        "Expected '%s' as the %s type.", expected, kind);
  }

  private static String requireType(JsonNode node) {
    JsonNode type = node.get(TYPE);
    // type must be present and textual, so {"type":1} fails with "Missing or non-string 'type'
    // field."
    checkArgument(type != null && type.isTextual(), "Missing or non-string '%s' field.", TYPE);
    return type.textValue();
  }

  private static JsonNode requireProbabilities(JsonNode node, String kind) {
    JsonNode probabilities = node.get(PROBABILITIES);
    checkArgument(probabilities != null && probabilities.isObject(),
        "A %s requires a probabilities object.", kind);
    return probabilities;
  }

  private static double readNumber(@Nullable JsonNode value, String field) {
    // Any JSON number, integral or not, is accepted and widened to double, so 1 becomes 1.0. A
    // missing or non-numeric value fails with a message naming the field.
    checkArgument(value != null && value.isNumber(), "Expected a number for '%s'.", field);
    return value.doubleValue();
  }

  private static @Nullable Double readConfidence(JsonNode node) {
    JsonNode confidence = node.get(CONFIDENCE);
    // Missing and explicit null both give null; any other value must be a number.
    return confidence == null || confidence.isNull() ? null : readNumber(confidence, CONFIDENCE);
  }

  // Strict integer decode: only a plain base-10 integer token (optional '-', no '+', no leading
  // zero, no "-0" that would alias "0", no fraction/exponent) that fits in an int is accepted;
  // other keys such as "true", non-integer numerals, and values outside int range are rejected
  // rather than silently coerced.
  private static int readLevel(String key) {
    checkArgument(JSON_INTEGER.matcher(key).matches(),
        "ScoreAnswer levels must be integers.");
    // The pattern admits digits beyond int range, so tryParse serves as the range check:
    // "2147483647" passes, while "2147483648" gives null and fails.
    Integer level = Ints.tryParse(key);
    checkArgument(level != null, "ScoreAnswer levels must fit in an int.");
    return level;
  }

  /**
   * Converts a JSON criterion node into public content.
   *
   * <p>Strings remain strings. JSON objects and arrays retain their native structure. Other scalar
   * values are rejected because they are neither strings nor object/array content.
   */
  private static @Nullable ClassifierContent readContent(@Nullable JsonNode node) {
    // Missing and null nodes both give null content, which callers treat as absent.
    if (node == null || node.isNull()) {
      return null;
    } else if (node.isTextual()) {
      return new ClassifierContent.Text(node.textValue());
    } else if (node instanceof ObjectNode object) {
      return new ClassifierContent.JsonObject(object);
    } else if (node instanceof ArrayNode array) {
      return new ClassifierContent.JsonArray(array);
    } else {
      // Numbers and booleans land here, so a criterion of 5 or true fails.
      throw new IllegalArgumentException("Expected string, object, or array JSON content.");
    }
  }

}
