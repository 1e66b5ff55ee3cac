/*
 * Marker type with no members, implemented by the send failure cases.
 */
package io.evbenor.sockrates.client

interface FailureReason
