package io.evbenor.core.network

/** A REST call the server refused; code is the HTTP status or the server's error code. */
class ApiClientException(val code: Int, message: String) : Exception(message)
