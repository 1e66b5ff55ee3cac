/*
 * Implements WorkerClient by mapping each of the Worker service's four RPCs onto a call built from
 * the shared GrpcClient. Each method creates a new call on every invocation, pairing the service
 * path with its request adapter. All four decode their replies with GenericWorkerResponse.ADAPTER.
 */
package worker

import com.squareup.wire.GrpcCall
import com.squareup.wire.GrpcClient
import com.squareup.wire.GrpcMethod
import com.squareup.wire.ProtoAdapter

/**
 * Worker Service Definition
 */
class GrpcWorkerClient(
  private val client: GrpcClient,
) : WorkerClient {
  override fun JobInitiation(): GrpcCall<JobInitiationRequest, GenericWorkerResponse> {
    // The path follows gRPC's "/package.Service/Method" form and must match the server's service
    // and method names exactly.
    return client.newCall(GrpcMethod(
        path = "/worker.Worker/JobInitiation",
        requestAdapter = JobInitiationRequest.ADAPTER,
        responseAdapter = GenericWorkerResponse.ADAPTER,
      ))
  }

  override fun JobTermination(): GrpcCall<JobTerminationRequest, GenericWorkerResponse> {
    return client.newCall(GrpcMethod(
        path = "/worker.Worker/JobTermination",
        requestAdapter = JobTerminationRequest.ADAPTER,
        responseAdapter = GenericWorkerResponse.ADAPTER,
      ))
  }

  override fun JobStatus(): GrpcCall<JobStatusRequest, GenericWorkerResponse> {
    return client.newCall(GrpcMethod(
        path = "/worker.Worker/JobStatus",
        requestAdapter = JobStatusRequest.ADAPTER,
        responseAdapter = GenericWorkerResponse.ADAPTER,
      ))
  }

  override fun HealthCheck(): GrpcCall<Unit, GenericWorkerResponse> {
    // HealthCheck sends an empty request: ProtoAdapter.EMPTY serializes Unit with no fields.
    return client.newCall(GrpcMethod(
        path = "/worker.Worker/HealthCheck",
        requestAdapter = ProtoAdapter.EMPTY,
        responseAdapter = GenericWorkerResponse.ADAPTER,
      ))
  }
}
