/*
 * Implements the Streamline client on top of a shared Wire GrpcClient. Each method builds a
 * GrpcMethod from a fully qualified route and the request and response adapters, then asks the
 * client for a new call. No state is kept here beyond the client. Callers receive a GrpcCall and
 * run it themselves, so nothing is sent until they do.
 */
package belsano.stream

import com.squareup.wire.GrpcCall
import com.squareup.wire.GrpcClient
import com.squareup.wire.GrpcMethod

/**
 * The injected GrpcClient carries the transport, while this class only maps each method to its
 * route string and message codecs.
 */
class GrpcStreamlineClient(private val client: GrpcClient) : StreamlineClient {
  override fun AllocStream():
      GrpcCall<belsano.stream.AllocStreamRequest, belsano.stream.AllocStreamResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/AllocStream",
    belsano.stream.AllocStreamRequest.ADAPTER, belsano.stream.AllocStreamResponse.ADAPTER))

  override fun AllocNewLayers():
      GrpcCall<belsano.stream.AllocNewLayersRequest, belsano.stream.AllocNewLayersResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/AllocNewLayers",
    belsano.stream.AllocNewLayersRequest.ADAPTER, belsano.stream.AllocNewLayersResponse.ADAPTER))

  override fun AllocTranscription():
      GrpcCall<belsano.stream.AllocTranscriptionRequest, belsano.stream.AllocTranscriptionResponse>
      = client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/AllocTranscription",
    belsano.stream.AllocTranscriptionRequest.ADAPTER,
      belsano.stream.AllocTranscriptionResponse.ADAPTER))

  override fun StopStream():
      GrpcCall<belsano.stream.StopStreamRequest, belsano.stream.StopStreamResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/StopStream",
    belsano.stream.StopStreamRequest.ADAPTER, belsano.stream.StopStreamResponse.ADAPTER))

  override fun AllocRecording():
      GrpcCall<belsano.stream.AllocRecordingRequest, belsano.stream.AllocRecordingResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/AllocRecording",
    belsano.stream.AllocRecordingRequest.ADAPTER, belsano.stream.AllocRecordingResponse.ADAPTER))

  override fun StopRecording():
      GrpcCall<belsano.stream.StopRecordingRequest, belsano.stream.StopRecordingResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/StopRecording",
    belsano.stream.StopRecordingRequest.ADAPTER, belsano.stream.StopRecordingResponse.ADAPTER))

  /**
   * Ping is the one method whose response type name differs from its request: a PingRequest yields
   * a PongResponse.
   */
  override fun Ping(): GrpcCall<belsano.stream.PingRequest, belsano.stream.PongResponse> =
      client.newCall(GrpcMethod(
    "/belsano.stream.Streamline/Ping",
    belsano.stream.PingRequest.ADAPTER, belsano.stream.PongResponse.ADAPTER))
}
