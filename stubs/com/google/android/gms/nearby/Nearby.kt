// Stand-in for Google Play services Nearby Connections (play-services-nearby is not served by the
// registries here). It behaves as a phone without Play services: the client exists, and every call
// fails with API_NOT_CONNECTED.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Nearby {
    /**
     * The context is ignored and the same client comes back on every call, unlike Play services,
     * where the client is built from the given context.
     */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = NoPlayServicesClient
}

/** Without Play services nothing connects: tasks fail, stops have nothing to stop. */
private object NoPlayServicesClient : ConnectionsClient {
    private fun <T> unavailable(): Task<T> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services are not available")))

    override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> = unavailable()
    override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> = unavailable()
    override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback, options: ConnectionOptions): Task<Void> = unavailable()
    override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> = unavailable()
    override fun rejectConnection(endpointId: String): Task<Void> = unavailable()
    override fun sendPayload(endpointId: String, payload: Payload): Task<Void> = unavailable()
    override fun cancelPayload(payloadId: Long): Task<Void> = unavailable()
    override fun disconnectFromEndpoint(endpointId: String) {}
    override fun stopAdvertising() {}
    override fun stopDiscovery() {}
    override fun stopAllEndpoints() {}
}
