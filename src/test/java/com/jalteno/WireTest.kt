package com.jalteno

import ai.allocator.GrpcMMAllocatorClient
import ai.allocator.WorkerDiscoveryRequest
import ai.milatro.GrpcMilaTroClient
import ai.milatro.MeetingTranscriptionRequest
import belsano.stream.AllocNewLayersRequest
import belsano.stream.DyteBucket
import belsano.stream.GrpcStreamlineClient
import belsano.stream.Output
import belsano.stream.RtmpConfig
import belsano.stream.UploadConfig
import com.jalteno.stubgrpc.GrpcStandIn
import com.squareup.wire.GrpcClient
import media.PreferredCodec
import media.edge.ConsumePeerRequest
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okio.Buffer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import socket.preset.ChatPermissionUpdate
import socket.preset.MediaPermissionUpdate
import socket.preset.PollsPermissionUpdate
import socket.preset.PresetUpdates
import socket.preset.PrivateChatPermission
import socket.preset.StreamPermission
import socket.preset.StreamPermissionType
import socket.preset.WaitingRoomType
import socket.room.RecorderType
import worker.GrpcWorkerClient
import worker.JobInitiationRequest
import worker.JobType

/** The Wire messages through their adapters, and the gRPC clients against stubs/grpc's stand-in. */
class WireTest {
  /**
   * Companion values are created once, so every test uses the same server and client; the stop
   * method closes the server when the class is done.
   */
  companion object {
    private val server = GrpcStandIn.start()
    /**
     * H2_PRIOR_KNOWLEDGE makes OkHttp start HTTP/2 directly over cleartext with no upgrade step.
     * gRPC runs only over HTTP/2, and OkHttp accepts this protocol only when it is alone in the
     * list.
     */
    private val grpc = GrpcClient.Builder()
      .client(OkHttpClient.Builder().protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE)).build())
      .baseUrl(server.url("/"))
      .build()

    @JvmStatic @AfterClass fun stop() = server.close()
  }

  @Test fun outputRoundTripsTheSinkItHolds() {
    // The empty Output() is included so that a message with no sink set is checked too, not only
    // each of the three sinks.
    for (output in listOf(Output(upload_config = UploadConfig()), Output(rtmp_config = RtmpConfig()), Output(dyte_bucket = DyteBucket()), Output())) {
      assertEquals(output, Output.ADAPTER.decode(Output.ADAPTER.encode(output)))
    }
  }

  @Test fun outputTakesAtMostOneSink() {
    assertThrows(IllegalArgumentException::class.java) { Output(upload_config = UploadConfig(), dyte_bucket = DyteBucket()) }
    // Both the constructor and copy enforce the one-sink rule, so a one-sink message cannot gain a
    // second sink by being copied.
    assertThrows(IllegalArgumentException::class.java) { Output(rtmp_config = RtmpConfig()).copy(upload_config = UploadConfig()) }
    // a stream that carries two sinks (tags 1 and 2) fails to decode
    val twoSinks = Buffer().write(Output.ADAPTER.encode(Output(upload_config = UploadConfig())))
      .write(Output.ADAPTER.encode(Output(rtmp_config = RtmpConfig()))).readByteArray()
    // Protobuf decoding merges concatenated encodings into one message, so these bytes read back
    // as one Output with two sinks set, which the adapter rejects just as the constructor does.
    assertThrows(IllegalArgumentException::class.java) { Output.ADAPTER.decode(twoSinks) }
  }

  @Test fun presetUpdatesRoundTrip() {
    val updates = PresetUpdates(
      polls = PollsPermissionUpdate(can_create = true, can_vote = false),
      chat = ChatPermissionUpdate(private_ = PrivateChatPermission(can_send = true, files = false)),
      can_record = false,
      kick_participant = true,
      waiting_room_type = WaitingRoomType.WAITING_ROOM_TYPE_NONE,
      recorder_type = RecorderType.RECORDER_TYPE_NONE,
      media = MediaPermissionUpdate(video = StreamPermission(can_produce = StreamPermissionType.STREAM_PERMISSION_TYPE_CAN_REQUEST)),
    )
    val bytes = PresetUpdates.ADAPTER.encode(updates)
    assertEquals(updates, PresetUpdates.ADAPTER.decode(bytes))
    // an enum number this build doesn't know (7 under tag 16) is kept as an unknown field and sent on unchanged
    val newer = byteArrayOf(0x80.toByte(), 0x01, 7)
    val decoded = PresetUpdates.ADAPTER.decode(newer)
    // The unknown number maps to no WaitingRoomType entry, so the typed field is left null.
    assertNull(decoded.waiting_room_type)
    // Comparing the re-encoded bytes with the input shows that the unknown field is written out
    // again exactly as it was read.
    assertEquals(newer.toList(), PresetUpdates.ADAPTER.encode(decoded).toList())
  }

  @Test fun consumePeerRequestRoundTrip() {
    val request = ConsumePeerRequest("peer-1", paused = false, producer_id = "", preferred_codec = PreferredCodec(video = "VP8"))
    assertEquals(request, ConsumePeerRequest.ADAPTER.decode(ConsumePeerRequest.ADAPTER.encode(request)))
  }

  @Test fun streamlineAllocatesLayers() {
    val reply = GrpcStreamlineClient(grpc).AllocNewLayers().executeBlocking(AllocNewLayersRequest(stream_id = "s-1", count = 3))
    assertEquals(listOf(1, 2, 3), reply.layer_ids)
  }

  @Test fun allocatorDiscoversWorker() {
    val request = WorkerDiscoveryRequest(id = "w-1", host = "127.0.0.1", port = 7000, worker_type = "summary")
    assertEquals(true, GrpcMMAllocatorClient(grpc).WorkerDiscovery().executeBlocking(request).success)
  }

  @Test fun milaTroGetsTranscript() {
    val reply = GrpcMilaTroClient(grpc).GetMeetingTranscript().executeBlocking(MeetingTranscriptionRequest(meeting_id = "m-1"))
    assertEquals("m-1", reply.meeting_id)
  }

  @Test fun workerStartsJob() {
    val reply = GrpcWorkerClient(grpc).JobInitiation().executeBlocking(JobInitiationRequest(job_id = "j-1", job_type = JobType.JOB_TYPE_SUMMARY))
    assertEquals("j-1: JOB_TYPE_SUMMARY running", reply.message)
  }
}
