/*
 * Creates Wire gRPC calls for the allocator's WorkerDiscovery method through the injected
 * GrpcClient.
 */
package ai.allocator

import com.squareup.wire.GrpcCall
import com.squareup.wire.GrpcClient
import com.squareup.wire.GrpcMethod

class GrpcMMAllocatorClient(
  private val client: GrpcClient,
) : MMAllocatorClient {
  /**
   * Each call here returns a new, unexecuted GrpcCall bound to the method path and both message
   * adapters.
   */
  override fun WorkerDiscovery(): GrpcCall<WorkerDiscoveryRequest, WorkerDiscoveryResponse> =
      client.newCall(
          GrpcMethod(
              path = "/ai.allocator.MMAllocator/WorkerDiscovery",
              requestAdapter = WorkerDiscoveryRequest.ADAPTER,
              responseAdapter = WorkerDiscoveryResponse.ADAPTER,
          )
      )
}
