/*
 * Decides whether every value one schema admits is also admitted by another, and lists the source
 * property paths a target leaves undeclared. `fits` is the entry point. It handles a source union
 * first, then nullability, then an untyped enum, and turns each into simpler `fits` calls. Only
 * then does it compare declared types and hand objects to `objectFits` and arrays to their item
 * schemas. The `closed` flag passes unchanged through every recursive call and decides whether a
 * target's property list rejects keys it does not declare. Enum values are strings, and `readings`
 * decides which types each one can stand for.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/** Whether the values one schema admits are also admitted by another. */
final class SchemaFit {
  /**
   * Trailing tokens make the read fail instead of stopping after the first value, so "1 2" is not
   * taken as the literal 1; a string counts as a literal only when the whole of it is one JSON
   * document.
   */
  private static final ObjectReader STRICT_JSON =
      PortCodec.MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  /** Whether every value {@code source} admits is also admitted by {@code target}. */
  static boolean fits(Schema source, Schema target, boolean closed) {
    // Equal schemas short-circuit here, which also ends the recursion for identical nested
    // schemas.
    if (source.equals(target)) {
      return true;
    }
    // Unions are handled before nullability so that `unionFits` can judge null from the branches
    // as well as from the source's own flag.
    if (source.anyOf().isPresent()) {
      // A composite is covered when every branch it admits is covered.
      return unionFits(source, source.anyOf().get(), target, closed);
    }
    Type.@Nullable Known type = declaredType(source);
    // Example: a nullable INTEGER against a nullable NUMBER passes `acceptsNull`, then the
    // non-nullable INTEGER is checked against the target and fits as an integer read as a number.
    if (isNullable(source) || type == Type.Known.NULL) {
      // A nullable source needs a target that accepts null, and its non-null part must fit too.
      return acceptsNull(target)
          && (type == Type.Known.NULL || fits(source.toBuilder().clearNullable().build(), target, closed));
    }
    // Example: the enum value "3" reads only as INTEGER, so it is checked as an INTEGER schema
    // with that one value; " 3" reads as both STRING and INTEGER, and both checks must pass.
    if (type == null && source.enum_().isPresent()) {
      // An untyped enum fits when each value fits under every type it can be read as.
      return source.enum_().get().stream()
          .allMatch(
              value ->
                  readings(value).stream()
                      .allMatch(
                          reading ->
                              fits(
                                  source.toBuilder().type(reading).enum_(value).build(),
                                  target,
                                  closed)));
    }
    // A source union has already returned above, so the source here is a single schema; clearing
    // the target's anyOf checks the constraints the target states beside its branches.
    if (target.anyOf().isPresent()) {
      // The source must fit the target's own constraints and at least one of its branches.
      return fits(source, target.toBuilder().clearAnyOf().build(), closed)
          && target.anyOf().get().stream().anyMatch(member -> fits(source, member, closed));
    }
    // At this point the source has no anyOf and no enum, so an untyped source is accepted even if
    // it declares properties, without reaching `objectFits`.
    if (type == null) {
      // An untyped source can hold anything the target asks for.
      return true;
    }
    // A target enum must list every value of the source enum.
    if (target.enum_().isPresent()
        && (!source.enum_().isPresent()
            || !target.enum_().get().containsAll(source.enum_().get()))) {
      return false;
    }
    Type.@Nullable Known targetType = declaredType(target);
    // An untyped target accepts any type, and INTEGER may widen to NUMBER but not the reverse: a
    // NUMBER source against an INTEGER target is rejected.
    if (targetType != null
        && targetType != type
        && (type != Type.Known.INTEGER || targetType != Type.Known.NUMBER)) {
      return false;
    }
    // Scalar types are settled by the type and enum checks above, so the default branch adds no
    // further test.
    return switch (type) {
      case OBJECT -> objectFits(source, target, closed);
      case ARRAY ->
          // A missing item schema on either side leaves the elements unchecked.
          target.items().isEmpty()
              || source.items().isEmpty()
              || fits(source.items().get(), target.items().get(), closed);
      default -> true;
    };
  }

  /**
   * The property paths of {@code source} that {@code target} does not declare, dotted for nested
   * properties.
   */
  static ImmutableSet<String> extraKeys(Schema source, Schema target) {
    // The set builder drops duplicates, so a path reached through several union branches appears
    // once.
    ImmutableSet.Builder<String> unreachable = ImmutableSet.builder();
    addExtraKeys(source, target, "", unreachable);
    return unreachable.build();
  }

  /**
   * Adds to {@code unreachable} the property paths of {@code source} that {@code target} does not
   * declare, each prefixed with {@code prefix}.
   */
  private static void addExtraKeys(
      Schema source, Schema target, String prefix, ImmutableSet.Builder<String> unreachable) {
    // Each source branch is compared with the whole target; the target's own anyOf branches are
    // not descended.
    source.anyOf().ifPresent(branches -> branches.forEach(b -> addExtraKeys(b, target, prefix, unreachable)));
    // Array elements are compared under the same prefix, so their property paths carry no index.
    if (source.items().isPresent() && target.items().isPresent()) {
      addExtraKeys(source.items().get(), target.items().get(), prefix, unreachable);
    }
    // A target that declares no properties constrains no keys, so nothing is reported at this
    // level, not even required keys.
    if (target.properties().isEmpty()) {
      return;
    }
    Map<String, Schema> wanted = target.properties().get();
    // A required key counts even without a property schema: source required ["id"] against target
    // properties {name} reports "id".
    source.required().orElse(ImmutableList.of()).stream()
        .filter(key -> !wanted.containsKey(key))
        .forEach(key -> unreachable.add(prefix + key));
    source
        .properties()
        .orElse(ImmutableMap.of())
        .forEach(
            (key, value) -> {
              if (wanted.containsKey(key)) {
                // Nested paths are dotted: a source {a: {b, c}} against a target {a: {b}} reports
                // "a.c".
                addExtraKeys(value, wanted.get(key), prefix + key + ".", unreachable);
              } else {
                unreachable.add(prefix + key);
              }
            });
  }

  /**
   * {@code source.anyOf() = branches} against {@code target}: the source's own constraints and
   * every branch must fit. Null branches are dropped when the source does not accept null.
   */
  private static boolean unionFits(
      Schema source, List<Schema> branches, Schema target, boolean closed) {
    // For an untyped source with no nullable flag and no enum, this is true when any branch
    // accepts null.
    boolean takesNull = acceptsNull(source);
    if (takesNull && !acceptsNull(target)) {
      return false;
    }
    // When the source rejects null, a branch's own nullable flag cannot let null through, so it is
    // cleared before the branch is compared and does not demand a target that accepts null.
    List<Schema> checkedBranches =
        takesNull
            ? branches
            : branches.stream()
                .filter(branch -> declaredType(branch) != Type.Known.NULL)
                .map(branch -> branch.toBuilder().clearNullable().build())
                .collect(ImmutableList.toImmutableList());
    // The distinct implied types of the non-null branches; an untyped branch with no keys or items
    // adds a null entry, which later blocks adopting a single type.
    List<Type.@Nullable Known> implied =
        checkedBranches.stream()
            .filter(branch -> declaredType(branch) != Type.Known.NULL)
            .map(SchemaFit::impliedType)
            .distinct()
            .collect(Collectors.toCollection(ArrayList::new));
    Type.@Nullable Known type = declaredType(source);
    Schema.Builder own = source.toBuilder().clearAnyOf();
    // An untyped source with keys, items or an enum of its own takes the branches' type when they
    // all imply the same one. Example: anyOf [{type OBJECT}, {properties}] implies only OBJECT, so
    // the source's own keys are checked as an object; with mixed or untyped branches they stay
    // untyped.
    if (type == null && (impliedType(source) != null || source.enum_().isPresent())) {
      if (implied.size() == 1 && implied.get(0) != null) {
        own.type(implied.get(0));
      }
    }
    // The own part is checked with anyOf cleared so that `fits` does not route it back into
    // `unionFits`.
    return fits(own.build(), target, closed)
        && checkedBranches.stream()
            .allMatch(
                branch -> {
                  // A branch without its own type takes the union's declared type.
                  Schema member =
                      type == null || declaredType(branch) != null
                          ? branch
                          : branch.toBuilder().type(type).build();
                  return fits(member, target, closed);
                });
  }

  /**
   * Reached when the source is an OBJECT and the target is an OBJECT or untyped.
   */
  private static boolean objectFits(Schema source, Schema target, boolean closed) {
    if (!declaresKeys(source)) {
      // Objects that declare no keys of their own hold anything.
      return true;
    }
    Map<String, Schema> given = source.properties().orElse(ImmutableMap.of());
    Map<String, Schema> wanted = target.properties().orElse(ImmutableMap.of());
    List<String> required = source.required().orElse(ImmutableList.of());
    List<String> targetRequired = target.required().orElse(ImmutableList.of());
    // The source must require every key the target requires, and a required key the target also
    // describes must be a source property: if the target requires and describes "id", a source
    // that requires "id" without declaring it is rejected.
    if (!required.containsAll(targetRequired)
        || targetRequired.stream().anyMatch(key -> wanted.containsKey(key) && !given.containsKey(key))) {
      return false;
    }
    // A closed target with declared properties must declare every key the source requires.
    boolean closedTarget = closed && target.properties().isPresent();
    // When closed, a required source key the target's properties lack is rejected even if the
    // source gives it no property schema.
    if (closedTarget && !wanted.keySet().containsAll(required)) {
      return false;
    }
    // Shared properties must fit; extra properties are only allowed by an open target.
    return given.entrySet().stream()
        .allMatch(
            property ->
                wanted.containsKey(property.getKey())
                    ? fits(property.getValue(), wanted.get(property.getKey()), closed)
                    : !closedTarget);
  }

  /** Whether the schema, as written, admits the null value. */
  private static boolean acceptsNull(Schema schema) {
    // An empty schema accepts null, an untyped schema with an enum never does, and an untyped
    // union accepts it only through a branch that does.
    return isNullable(schema)
        || declaredType(schema) == Type.Known.NULL
        || (declaredType(schema) == null
            && schema.enum_().isEmpty()
            && schema.anyOf().map(branches -> branches.stream().anyMatch(SchemaFit::acceptsNull)).orElse(true));
  }

  /**
   * The types an enum value can be read as: a string, and, when the value is a JSON literal, the
   * literal's type. A scalar literal without surrounding whitespace reads only as its own type.
   */
  private static ImmutableSet<Type.Known> readings(@Nullable String value) {
    // A null enum value reads only as a string.
    JsonNode literal = value == null ? null : jsonLiteral(value);
    if (value == null || literal == null) {
      return ImmutableSet.of(Type.Known.STRING);
    }
    Type.Known type =
        switch (literal.getNodeType()) {
          case OBJECT -> Type.Known.OBJECT;
          case ARRAY -> Type.Known.ARRAY;
          case BOOLEAN -> Type.Known.BOOLEAN;
          // Example: "3" becomes INTEGER when `PortScalars.integerLiteral` accepts its number;
          // "3.5" becomes NUMBER otherwise.
          case NUMBER ->
              PortScalars.integerLiteral(literal.numberValue()) != null
                  ? Type.Known.INTEGER
                  : Type.Known.NUMBER;
          // Strings and the JSON null literal land here, so the value "null" reads as STRING.
          default -> Type.Known.STRING;
        };
    // Example: "3" gives {INTEGER}, " 3" gives {STRING, INTEGER}, and "{}" is not a value node, so
    // it gives {STRING, OBJECT}.
    return literal.isValueNode() && value.equals(value.strip())
        ? ImmutableSet.of(type)
        : ImmutableSet.of(Type.Known.STRING, type);
  }

  /** The value parsed as a single JSON document with finite numbers, or {@code null}. */
  private static @Nullable JsonNode jsonLiteral(String value) {
    try {
      // Text that is not a single JSON document, such as "abc", throws here and is read as a plain
      // string.
      JsonNode node = STRICT_JSON.readTree(value);
      // A number too large for a double, such as 1e999, would read as infinite, so such text is
      // not treated as a literal.
      return isFinite(node) ? node : null;
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  /** Whether no number inside the node is infinite or NaN as a double. */
  private static boolean isFinite(JsonNode node) {
    if (node.isNumber()) {
      return Double.isFinite(node.doubleValue());
    }
    // Iterating a node visits array elements and object values; value nodes have no children, so
    // they end the loop as finite.
    for (JsonNode child : node) {
      if (!isFinite(child)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isNullable(Schema schema) {
    return schema.nullable().orElse(false);
  }

  /** Whether the schema declares properties or a required list. */
  static boolean declaresKeys(Schema schema) {
    return schema.properties().isPresent() || schema.required().isPresent();
  }

  /**
   * The declared type, else {@code OBJECT} for a schema with keys, {@code ARRAY} for one with
   * items, or {@code null}.
   */
  static Type.@Nullable Known impliedType(Schema schema) {
    Type.@Nullable Known type = declaredType(schema);
    if (type != null) {
      return type;
    }
    if (declaresKeys(schema)) {
      return Type.Known.OBJECT;
    }
    return schema.items().isPresent() ? Type.Known.ARRAY : null;
  }

  /**
   * The type the schema declares, or {@code null} when it declares none or declares {@code
   * TYPE_UNSPECIFIED}.
   */
  static Type.@Nullable Known declaredType(Schema schema) {
    // TYPE_UNSPECIFIED is mapped to null so that every untyped branch above also covers it.
    Type.@Nullable Known type = schema.type().map(Type::knownEnum).orElse(null);
    return type == Type.Known.TYPE_UNSPECIFIED ? null : type;
  }

  private SchemaFit() {}
}
