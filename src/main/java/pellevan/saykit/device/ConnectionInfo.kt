/*
 * Carries a snapshot of the connection: an interface name when there is one, plus flags for a
 * direct network and a VPN.
 */
package pellevan.saykit.device

internal interface NetworkInfoProvider

internal data class ConnectionInfo(
    val interfaceName: String?,
    val hasDirectNetwork: Boolean,
    val hasVpn: Boolean,
)
