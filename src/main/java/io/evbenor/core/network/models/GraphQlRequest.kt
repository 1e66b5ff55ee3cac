/*
 * The body of a GraphQL call: the query text and its variables together.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class GraphQlRequest(val query: String, val variables: GraphQlRequestVariables)
