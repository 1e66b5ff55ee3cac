package ai.milatro

import com.squareup.wire.GrpcCall
import com.squareup.wire.GrpcStreamingCall
import com.squareup.wire.Service

/**
 * The MilaTro service's calls, as GrpcMilaTroClient builds them. Each method returns an unstarted
 * call.
 */
interface MilaTroClient : Service {
  fun GetMeetingTranscript(): GrpcCall<MeetingTranscriptionRequest, MeetingTranscriptionResponse>

  fun StreamMeetingTranscripts():
      GrpcStreamingCall<MeetingTranscriptionRequest, MeetingTranscriptionResponse>

  fun GenerateMeetingSummary(): GrpcCall<MeetingSummaryRequest, GenericResponse>

  fun GetMeetingSummary(): GrpcCall<MeetingSummaryRequest, MeetingSummaryResponse>

  fun CloseMeeting(): GrpcCall<CloseMeetingRequest, GenericResponse>
}
