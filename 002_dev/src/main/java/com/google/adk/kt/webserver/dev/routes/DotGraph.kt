/*
 * Wraps one graph source string as a kotlinx.serialization serializable value.
 */
package com.google.adk.kt.webserver.dev.routes

import kotlinx.serialization.Serializable

@Serializable
data class DotGraph(val dotSrc: String)
