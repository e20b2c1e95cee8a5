/*
 * Tracks which networks the device can use and publishes a summary of them as a StateFlow of
 * ConnectionInfo. The capabilities of every network present at construction are captured first,
 * then kept current by ConnectivityManager callbacks that also cover VPN networks. Each callback
 * edits the map and recomputes the state under one lock, so the map and the published value change
 * together. Link details such as DNS servers and private DNS are looked up on demand for the
 * network whose string form equals the current interface name.
 */
package pellevan.saykit.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow

internal class NetworkMonitor(
    private val source: Dependencies
) : ConnectivityManager.NetworkCallback(), NetworkInfoProvider, LoggerProvider {
    override val logger: Logger
        get() = source.logger
    private val connectivityManager = source.lazyContext.value
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Networks that report no capabilities are skipped, and the map is made mutable so the
     * callbacks can edit it in place.
     */
    private val networkCapabilities = buildMap {
        for (network in connectivityManager.allNetworks) {
            connectivityManager.getNetworkCapabilities(network)
                ?.let {
                    put(network, it)
                }
        }
    }.toMutableMap()

    private val lock = Any()
    /**
     * Property initializers run in declaration order, so this first value is built from the seeded
     * map before the callback is registered in init.
     */
    val state = MutableStateFlow(
        value = synchronized(lock) {
            createConnectionInfo("init")
        }
    )

    val activeLinkProperties: LinkProperties?
        get() = synchronized(lock) {
            // Matches on the same toString form that createConnectionInfo stores as interfaceName;
            // when nothing matches, null is passed to getLinkProperties.
            connectivityManager.getLinkProperties(
                networkCapabilities.keys.firstOrNull { it.toString() == state.value.interfaceName }
            )
        }

    val dnsServers: List<String>
        get() = activeLinkProperties?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()

    init {
        val builder = NetworkRequest.Builder()
        // Also receive callbacks for VPN networks
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val request = builder.build()
        connectivityManager.registerNetworkCallback(request, this)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        synchronized(lock) {
            this.networkCapabilities[network] = networkCapabilities
            state.value = createConnectionInfo("onCapabilitiesChanged")
        }
    }

    override fun onLost(network: Network) {
        synchronized(lock) {
            networkCapabilities.remove(network)
            state.value = createConnectionInfo("onLost")
        }
    }

    /**
     * Clearing the whole map makes the next state report no direct network, no VPN and a null
     * interface name.
     */
    override fun onUnavailable() {
        synchronized(lock) {
            networkCapabilities.clear()
            state.value = createConnectionInfo("onUnavailable")
        }
    }

    private fun createConnectionInfo(reason: String): ConnectionInfo {
        // Only networks with both INTERNET and VALIDATED count, and firstOrNull takes the first
        // match in map order; for example, with validated Wi-Fi and a validated VPN, directNetwork
        // is the Wi-Fi entry and vpnNetwork the VPN entry.
        val directNetwork = networkCapabilities.entries.firstOrNull { (_, capabilities) ->
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val vpnNetwork = networkCapabilities.entries.firstOrNull { (_, capabilities) ->
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }

        val hasDirectNetwork = directNetwork != null
        val hasVpn = vpnNetwork != null
        // A validated VPN network takes precedence over a direct one
        val activeNetwork = vpnNetwork ?: directNetwork

        // In that example both flags are true and interfaceName is the VPN network's string form.
        val connectionInfo = ConnectionInfo(
            interfaceName = activeNetwork?.key?.toString(),
            hasDirectNetwork = hasDirectNetwork,
            hasVpn = hasVpn,
        )

        logger.d(
            "ConnectionInfo",
            "detectStatus",
            "[$reason] $connectionInfo networks = ${networkCapabilities.size}"
        )

        return connectionInfo
    }

    /**
     * Reports false when no link properties are found for the active interface.
     */
    val isPrivateDnsActive: Boolean
        get() = activeLinkProperties?.isPrivateDnsActive ?: false
}
