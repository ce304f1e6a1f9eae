/*
 * Holds the string constants for the two conversation roles, user and model; the private
 * constructor blocks instantiation.
 */
package com.google.adk.agents;

/** Represents a role of the conversation. */
public final class Role {

  /** The user role (end user interacting with the agent). */
  public static final String USER = "user";

  /** The model role (AI agent responses). */
  public static final String MODEL = "model";

  private Role() {}
}
