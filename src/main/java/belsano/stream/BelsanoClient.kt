/*
 * Declares the client-side contract for three gRPC calls, each a method returning a Wire GrpcCall
 * typed by its request and response messages.
 */
package belsano.stream

import com.squareup.wire.GrpcCall
import com.squareup.wire.Service

interface BelsanoClient : Service {
  fun AIWorkerAllocation(): GrpcCall<belsano.stream.AIWorkerAllocationRequest,
      belsano.stream.AIWorkerAllocationResponse>

  fun StartRecording(): GrpcCall<belsano.stream.StartRecordingRequest,
      belsano.stream.StartRecordingResponse>

  fun StopRecording(): GrpcCall<belsano.stream.StopRecordingRequest,
      belsano.stream.StopRecordingResponse>
}
