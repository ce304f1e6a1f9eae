/*
 * Error used to stop a node's run; it may carry the input request that caused the stop.
 */
package com.google.adk.workflow;

import com.google.adk.annotations.Experimental;

import org.jspecify.annotations.Nullable;

// Interrupts a node's run, optionally carrying the input request behind the interruption.
@Experimental
final class NodeInterruptedException extends Error {
    private final @Nullable RequestInput request;

    NodeInterruptedException() {
        this(null);
    }

    NodeInterruptedException(@Nullable RequestInput request) {
        super("Node interrupted.");
        this.request = request;
    }

    @Nullable RequestInput request() {
        return request;
    }
}
