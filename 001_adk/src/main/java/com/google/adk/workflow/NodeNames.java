/*
 * Checks node names, which must be non-empty and free of the characters that separate path
 * segments.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

/** Rules for valid node names. */
@Experimental
public final class NodeNames {
    /**
     * These characters separate node paths and branches, so allowing them in a name would make
     * paths ambiguous.
     */
    static final CharMatcher PATH_SEPARATORS = CharMatcher.anyOf("/@.");

    private NodeNames() {}

    public static void validate(String name) {
        Preconditions.checkArgument(!name.isEmpty(), "A node name must not be empty.");
        Preconditions.checkArgument(
                isValid(name),
                "A node name must not contain '/', '@', or '.', which separate node paths and branches, but '%s' does.",
                name);
    }

    /**
     * Returns false instead of throwing, for callers that test a name before using it.
     */
    static boolean isValid(String name) {
        return !name.isEmpty() && PATH_SEPARATORS.matchesNoneOf(name);
    }
}
