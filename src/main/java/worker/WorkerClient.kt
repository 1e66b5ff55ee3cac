package worker

import com.squareup.wire.GrpcCall
import com.squareup.wire.Service

/**
 * The Worker service's calls, as GrpcWorkerClient builds them. Each method returns an unstarted
 * call.
 */
interface WorkerClient : Service {
  fun JobInitiation(): GrpcCall<JobInitiationRequest, GenericWorkerResponse>

  fun JobTermination(): GrpcCall<JobTerminationRequest, GenericWorkerResponse>

  fun JobStatus(): GrpcCall<JobStatusRequest, GenericWorkerResponse>

  fun HealthCheck(): GrpcCall<Unit, GenericWorkerResponse>
}
