/*
 * Declares the allocator service contract that exposes a WorkerDiscovery gRPC call.
 */
package ai.allocator

import com.squareup.wire.GrpcCall
import com.squareup.wire.Service

interface MMAllocatorClient : Service {
  fun WorkerDiscovery(): GrpcCall<WorkerDiscoveryRequest, WorkerDiscoveryResponse>
}
