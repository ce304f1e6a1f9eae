/*
 * Makes a bean's creator refuse an object that leaves out a property the bean cannot do without.
 * PortCodec's deserializer modifier passes every bean instantiator through enforce. When the
 * instantiator builds the bean from creator properties and one of them is enforced (primitive, or
 * marked @JsonProperty(required = true)), enforce wraps it so that creating the bean first checks
 * that each enforced property was present in the JSON object. PortSchemas uses the same rule to
 * list the required keys of an inferred input schema.
 */
package com.google.adk.workflow;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.impl.PropertyValueBuffer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Enforces the creator properties of a bean that must be present in the JSON object it is read
 * from.
 *
 * <p>Jackson fills an absent primitive creator argument with its default, so a record {@code
 * Point(int x, int y)} read from {@code {"x": 1}} would silently get {@code y = 0}. With the
 * instantiator returned by {@link #enforce}, reading it fails with a mismatched-input error that
 * names {@code y}.
 */
final class RequiredProperties {

  private RequiredProperties() {}

  /**
   * The instantiator to build the bean with: {@code instantiator} itself when it does not create
   * from an object's properties or has no enforced property, and otherwise a wrapper that refuses
   * an object missing an enforced property.
   */
  static @Nullable ValueInstantiator enforce(
      DeserializationConfig config,
      BeanDescription description,
      @Nullable ValueInstantiator instantiator) {
    Preconditions.checkNotNull(config, "config");
    Preconditions.checkNotNull(description, "description");
    // A null return here is what the caller passes in, so a builder without an instantiator is
    // left as Jackson made it.
    if (instantiator == null || !instantiator.canCreateFromObjectWith()) {
      return instantiator;
    }
    try {
      SettableBeanProperty[] arguments = instantiator.getFromObjectArguments(config);
      // Wrapping only when it matters keeps every other bean on Jackson's own instantiator.
      if (arguments == null
          || Arrays.stream(arguments).noneMatch(arg -> arg != null && enforced(arg))) {
        return instantiator;
      }
    } catch (RuntimeException e) {
      // This runs while Jackson builds a deserializer, where a throw would be reported as "cannot
      // create" the whole type; leaving the bean unenforced is the lesser harm.
      return instantiator;
    }
    return new Enforcing(instantiator);
  }

  /**
   * Whether a creator property must be present: it is primitive or marked required, and is not
   * filled by injection instead of from JSON.
   */
  static boolean enforced(SettableBeanProperty creatorProperty) {
    // An injected argument never appears in the JSON object, so demanding it would refuse every
    // input.
    return creatorProperty.getInjectableValueId() == null
        && (creatorProperty.isRequired() || creatorProperty.getType().isPrimitive());
  }

  /** An instantiator that checks the enforced creator properties before creating the bean. */
  private static final class Enforcing extends ValueInstantiator.Delegating {
    private static final long serialVersionUID = 1L;

    Enforcing(ValueInstantiator delegate) {
      super(delegate);
    }

    @Override
    public Object createFromObjectWith(
        DeserializationContext context,
        SettableBeanProperty[] properties,
        PropertyValueBuffer buffer)
        throws IOException {
      // Only the buffer knows which arguments came from the object; once the arguments are
      // gathered, an absent primitive is indistinguishable from an explicit 0.
      for (SettableBeanProperty property : properties) {
        if (property != null && enforced(property) && !buffer.hasParameter(property)) {
          return context.reportInputMismatch(
              property, "Missing required property '%s'", property.getName());
        }
      }
      return super.createFromObjectWith(context, properties, buffer);
    }
  }
}
