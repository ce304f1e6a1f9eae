package com.google.adk.flows.llmflows;

/**
 * Configuration for resumability features.
 *
 * @param isResumable Whether resumability is enabled.
 */
public record ResumabilityConfig(boolean isResumable) {
  /**
   * The no-argument form leaves resumability off, so callers that pass nothing get non-resumable
   * behaviour.
   */
  public ResumabilityConfig() {
    this(false);
  }
}
