// Stand-in for the gRPC services that the Wire clients call: belsano.stream.Streamline (the stream
// and recording allocator), ai.allocator.MMAllocator, ai.milatro.MilaTro (meeting transcripts and
// summaries) and worker.Worker (AI jobs). The real ones command other machines and can't be had
// here, so this one answers each method with a reply built from its request. It serves gRPC over
// HTTP/2 with prior knowledge on loopback, hosted by OkHttp's mockwebserver3: each request body
// holds length-prefixed messages (flag byte, 4-byte length; flag 1 means gzip), each is decoded with
// its message's ADAPTER and answered by one message, and the status goes in the grpc-status trailer
// (12, unimplemented, for a path it doesn't serve).
package com.jalteno.stubgrpc

import ai.allocator.WorkerDiscoveryRequest
import ai.allocator.WorkerDiscoveryResponse
import ai.milatro.CloseMeetingRequest
import ai.milatro.GenericResponse
import ai.milatro.MeetingSummaryRequest
import ai.milatro.MeetingSummaryResponse
import ai.milatro.MeetingTranscriptionRequest
import ai.milatro.MeetingTranscriptionResponse
import belsano.stream.*
import com.squareup.wire.ProtoAdapter
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.Protocol
import okio.Buffer
import okio.ByteString
import okio.GzipSource
import okio.buffer
import worker.GenericWorkerResponse
import worker.JobInitiationRequest
import worker.JobStatusRequest
import worker.JobTerminationRequest
import java.util.concurrent.ConcurrentHashMap

class GrpcStandIn : Dispatcher() {
  private val methods = mutableMapOf<String, (ByteString) -> ByteString>()
  private val jobs = ConcurrentHashMap<String, String>()

  private fun <Q : Any, R : Any> rpc(path: String, request: ProtoAdapter<Q>, response: ProtoAdapter<R>, answer: (Q) -> R) {
    methods[path] = { response.encodeByteString(answer(request.decode(it))) }
  }

  init {
    val streamline = "/belsano.stream.Streamline/"
    rpc(streamline + "Ping", PingRequest.ADAPTER, PongResponse.ADAPTER) { PongResponse(success = true) }
    rpc(streamline + "AllocStream", AllocStreamRequest.ADAPTER, AllocStreamResponse.ADAPTER) {
      AllocStreamResponse(stream_id = "${it.meeting_id}/stream")
    }
    rpc(streamline + "AllocNewLayers", AllocNewLayersRequest.ADAPTER, AllocNewLayersResponse.ADAPTER) {
      AllocNewLayersResponse(layer_ids = (1..it.count).toList())
    }
    rpc(streamline + "AllocTranscription", AllocTranscriptionRequest.ADAPTER, AllocTranscriptionResponse.ADAPTER) {
      AllocTranscriptionResponse(transcription_id = "${it.meeting_id}/transcription")
    }
    rpc(streamline + "AllocRecording", AllocRecordingRequest.ADAPTER, AllocRecordingResponse.ADAPTER) {
      AllocRecordingResponse(recording_id = "${it.meeting_id}/recording")
    }
    rpc(streamline + "StopStream", StopStreamRequest.ADAPTER, StopStreamResponse.ADAPTER) { StopStreamResponse() }
    rpc(streamline + "StopRecording", StopRecordingRequest.ADAPTER, StopRecordingResponse.ADAPTER) {
      StopRecordingResponse(success = it.recording_id.isNotEmpty())
    }
    rpc("/ai.allocator.MMAllocator/WorkerDiscovery", WorkerDiscoveryRequest.ADAPTER, WorkerDiscoveryResponse.ADAPTER) {
      WorkerDiscoveryResponse(success = it.host.isNotEmpty() && it.port in 1..65535)
    }
    val milatro = "/ai.milatro.MilaTro/"
    val transcript = { it: MeetingTranscriptionRequest ->
      MeetingTranscriptionResponse(meeting_id = it.meeting_id, transcript = "transcript of ${it.meeting_id}")
    }
    rpc(milatro + "GetMeetingTranscript", MeetingTranscriptionRequest.ADAPTER, MeetingTranscriptionResponse.ADAPTER, transcript)
    rpc(milatro + "StreamMeetingTranscripts", MeetingTranscriptionRequest.ADAPTER, MeetingTranscriptionResponse.ADAPTER, transcript)
    rpc(milatro + "GenerateMeetingSummary", MeetingSummaryRequest.ADAPTER, GenericResponse.ADAPTER) {
      GenericResponse(success = true, message = "summary of ${it.meeting_id} generated")
    }
    rpc(milatro + "GetMeetingSummary", MeetingSummaryRequest.ADAPTER, MeetingSummaryResponse.ADAPTER) {
      MeetingSummaryResponse(meeting_id = it.meeting_id, summary = "summary of ${it.meeting_id}")
    }
    rpc(milatro + "CloseMeeting", CloseMeetingRequest.ADAPTER, GenericResponse.ADAPTER) {
      GenericResponse(success = it.meeting_id.isNotEmpty(), message = "closed ${it.meeting_id}")
    }
    val worker = "/worker.Worker/"
    rpc(worker + "JobInitiation", JobInitiationRequest.ADAPTER, GenericWorkerResponse.ADAPTER) {
      jobs[it.job_id] = "${it.job_type} running"
      GenericWorkerResponse(success = true, message = "${it.job_id}: ${jobs[it.job_id]}")
    }
    rpc(worker + "JobTermination", JobTerminationRequest.ADAPTER, GenericWorkerResponse.ADAPTER) {
      val known = jobs.replace(it.job_id, "terminated: ${it.reason ?: ""}") != null
      GenericWorkerResponse(success = known, message = "${it.job_id}: ${jobs[it.job_id] ?: "unknown job"}")
    }
    rpc(worker + "JobStatus", JobStatusRequest.ADAPTER, GenericWorkerResponse.ADAPTER) {
      GenericWorkerResponse(success = jobs.containsKey(it.job_id), message = "${it.job_id}: ${jobs[it.job_id] ?: "unknown job"}")
    }
    rpc(worker + "HealthCheck", ProtoAdapter.EMPTY, GenericWorkerResponse.ADAPTER) {
      GenericWorkerResponse(success = true, message = "healthy")
    }
  }

  override fun dispatch(request: RecordedRequest): MockResponse {
    val method = methods[request.url.encodedPath]
      ?: return MockResponse.Builder().headers(headersOf("content-type", "application/grpc"))
        .trailers(headersOf("grpc-status", "12", "grpc-message", "${request.url.encodedPath} is not served")).build()
    val input = Buffer().write(request.body ?: ByteString.EMPTY)
    val output = Buffer()
    while (!input.exhausted()) {
      // gRPC names the compression of a flagged message in the grpc-encoding header, but this stub
      // ignores that header and always unzips a flagged message as gzip.
      val compressed = input.readByte().toInt() == 1
      val message = Buffer().also { it.write(input, input.readInt().toLong()) }
      val reply = method(if (compressed) GzipSource(message).buffer().readByteString() else message.readByteString())
      output.writeByte(0).writeInt(reply.size).write(reply)
    }
    return MockResponse.Builder().headers(headersOf("content-type", "application/grpc"))
      .body(output).trailers(headersOf("grpc-status", "0")).build()
  }

  companion object {
    /** Starts the stand-in on a free loopback port; the caller closes it. */
    fun start(): MockWebServer = MockWebServer().apply {
      protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
      dispatcher = GrpcStandIn()
      start()
    }
  }
}
