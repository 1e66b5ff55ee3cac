/*
 * Declares a gRPC client with seven calls, from Ping through StopRecording. Each method hands back
 * a single-request, single-response GrpcCall typed by its message pair, which the caller then
 * executes.
 */
package belsano.stream

import com.squareup.wire.GrpcCall
import com.squareup.wire.Service

interface StreamlineClient : Service {
  fun Ping(): GrpcCall<PingRequest, PongResponse>

  fun AllocStream(): GrpcCall<AllocStreamRequest, AllocStreamResponse>

  fun StopStream(): GrpcCall<StopStreamRequest, StopStreamResponse>

  fun AllocRecording(): GrpcCall<AllocRecordingRequest, AllocRecordingResponse>

  fun AllocTranscription(): GrpcCall<AllocTranscriptionRequest, AllocTranscriptionResponse>

  fun AllocNewLayers(): GrpcCall<AllocNewLayersRequest, AllocNewLayersResponse>

  fun StopRecording(): GrpcCall<StopRecordingRequest, StopRecordingResponse>
}
