/*
 * Tests NetworkMonitor under Robolectric by feeding fake networks and capabilities through the
 * shadowed ConnectivityManager. Each test builds a monitor, which registers exactly one network
 * callback. The test then calls that callback the way the system would and checks the published
 * ConnectionInfo state, the log, and the DNS fields. The direct and vpn fixtures use net ids 0 and
 * 2, and the expected interface names "0" and "2" match those ids.
 */
package pellevan.saykit.device

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val direct = ShadowNetwork.newInstance(0)
    private val vpn = ShadowNetwork.newInstance(2)

    /**
     * Builds capabilities with INTERNET and VALIDATED. For a VPN, NOT_VPN is removed, which is how
     * the platform marks VPN transport.
     */
    private fun validated(vpn: Boolean = false) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (vpn) shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    private fun monitor() = NetworkMonitor(Dependencies(context))

    /** The callback that NetworkMonitor registered, called as the system calls it. */
    private fun callback() = shadowOf(connectivityManager).networkCallbacks.single()

    @Test
    fun `state starts from the present networks and follows the callback`() {
        // Set before the monitor is built, so this checks that the initial state comes from
        // networks already present, not only from callbacks.
        shadowOf(connectivityManager).setNetworkCapabilities(direct, validated())
        val monitor = monitor()
        assertEquals(ConnectionInfo("0", hasDirectNetwork = true, hasVpn = false), monitor.state.value)

        // Empty capabilities lack INTERNET and VALIDATED, so the direct network no longer counts
        // and the state clears to no interface.
        callback().onCapabilitiesChanged(direct, ShadowNetworkCapabilities.newInstance())
        assertEquals(ConnectionInfo(null, hasDirectNetwork = false, hasVpn = false), monitor.state.value)
        // Expects exactly two log lines under the ConnectionInfo tag, across the initial state and
        // the one change.
        assertEquals(2, ShadowLog.getLogsForTag("ConnectionInfo").size)
    }

    @Test
    fun `a validated VPN wins, losing it falls back and onUnavailable clears all`() {
        val monitor = monitor()
        callback().onCapabilitiesChanged(vpn, validated(vpn = true))
        callback().onCapabilitiesChanged(direct, validated())
        // With both networks validated, the VPN's name is reported while hasDirectNetwork stays
        // true.
        assertEquals(ConnectionInfo("2", hasDirectNetwork = true, hasVpn = true), monitor.state.value)

        // Losing the VPN falls back to the remaining direct network and its name.
        callback().onLost(vpn)
        assertEquals(ConnectionInfo("0", hasDirectNetwork = true, hasVpn = false), monitor.state.value)

        callback().onUnavailable()
        assertEquals(ConnectionInfo(null, hasDirectNetwork = false, hasVpn = false), monitor.state.value)
    }

    @Test
    fun `DNS is read from the active network only`() {
        shadowOf(connectivityManager).setLinkProperties(direct, LinkProperties().apply {
            addDnsServer(InetAddress.getByName("127.0.0.53"))
            setUsePrivateDns(true)
        })
        val monitor = monitor()
        // Link properties alone are not enough: until a callback reports the network validated,
        // the DNS fields stay empty and false.
        assertEquals(emptyList<String>(), monitor.dnsServers)
        assertEquals(false, monitor.isPrivateDnsActive)

        callback().onCapabilitiesChanged(direct, validated())
        assertEquals(listOf("127.0.0.53"), monitor.dnsServers)
        assertEquals(true, monitor.isPrivateDnsActive)
    }
}
