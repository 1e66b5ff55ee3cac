/*
 * Binds each MilaTro operation to its path and to the adapters that convert its request and
 * response messages. Each method returns a call object built on the shared GrpcClient, and the
 * caller then runs that call. Four methods make single-response calls and one makes a streaming
 * call.
 */
package ai.milatro

import com.squareup.wire.GrpcCall
import com.squareup.wire.GrpcClient
import com.squareup.wire.GrpcMethod
import com.squareup.wire.GrpcStreamingCall

/**
 * Each method builds a new call for one MilaTro RPC. The path strings must match the server's
 * service and method names exactly.
 */
public class GrpcMilaTroClient(
  private val client: GrpcClient,
) : MilaTroClient {
  override fun GetMeetingTranscript(): GrpcCall<MeetingTranscriptionRequest,
      MeetingTranscriptionResponse> = client.newCall(GrpcMethod(
      path = "/ai.milatro.MilaTro/GetMeetingTranscript",
      requestAdapter = MeetingTranscriptionRequest.ADAPTER,
      responseAdapter = MeetingTranscriptionResponse.ADAPTER
  ))

  /**
   * Takes the same message types as GetMeetingTranscript, but newStreamingCall lets several
   * messages pass over a single call.
   */
  override fun StreamMeetingTranscripts(): GrpcStreamingCall<MeetingTranscriptionRequest,
      MeetingTranscriptionResponse> = client.newStreamingCall(GrpcMethod(
      path = "/ai.milatro.MilaTro/StreamMeetingTranscripts",
      requestAdapter = MeetingTranscriptionRequest.ADAPTER,
      responseAdapter = MeetingTranscriptionResponse.ADAPTER
  ))

  /**
   * Takes the same request type as GetMeetingSummary but replies with GenericResponse rather than
   * MeetingSummaryResponse.
   */
  override fun GenerateMeetingSummary(): GrpcCall<MeetingSummaryRequest, GenericResponse> =
      client.newCall(GrpcMethod(
      path = "/ai.milatro.MilaTro/GenerateMeetingSummary",
      requestAdapter = MeetingSummaryRequest.ADAPTER,
      responseAdapter = GenericResponse.ADAPTER
  ))

  override fun GetMeetingSummary(): GrpcCall<MeetingSummaryRequest, MeetingSummaryResponse> =
      client.newCall(GrpcMethod(
      path = "/ai.milatro.MilaTro/GetMeetingSummary",
      requestAdapter = MeetingSummaryRequest.ADAPTER,
      responseAdapter = MeetingSummaryResponse.ADAPTER
  ))

  /**
   * Sends a CloseMeetingRequest, whose encoder leaves out an empty meeting_id.
   */
  override fun CloseMeeting(): GrpcCall<CloseMeetingRequest, GenericResponse> =
      client.newCall(GrpcMethod(
      path = "/ai.milatro.MilaTro/CloseMeeting",
      requestAdapter = CloseMeetingRequest.ADAPTER,
      responseAdapter = GenericResponse.ADAPTER
  ))
}
