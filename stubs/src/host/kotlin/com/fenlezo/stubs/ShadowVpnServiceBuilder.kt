// A stand-in for the Android VPN host where Robolectric falls short, as a Robolectric shadow of
// VpnService.Builder:
// - establish() asks the system's vpn_management service, which under Robolectric answers nothing,
//   so no TUN descriptor comes back. Here, like the system, it refuses an app the user has not
//   consented to (VpnService.prepare still wants a consent intent) and otherwise hands back a
//   descriptor standing in for the TUN interface (a file in the app's cache dir).
// - addAddress / addRoute / addDnsServer with a String parse it with libcore's
//   InetAddress.parseNumericAddress, which the JVM lacks; here a numeric address is parsed with the
//   JVM's InetAddress and handed to the Builder's own InetAddress overload.
// - addDisallowedApplication checks the package with the system's package service, absent under
//   Robolectric; here the app's PackageManager checks it (NameNotFoundException when it is not
//   installed) and the package goes into the Builder's config as on a device.
// Registered with robolectric.properties `shadows=` or @Config(shadows = [...]).
package com.fenlezo.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(numeric(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(numeric(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(numeric(address))

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        val apps = ReflectionHelpers.getField<MutableList<String>?>(config, "disallowedApplications")
            ?: ArrayList<String>().also { ReflectionHelpers.setField(config, "disallowedApplications", it) }
        apps.add(packageName)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        val tun = File(app.cacheDir, "tun0")
        return ParcelFileDescriptor.open(
            tun,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
        )
    }

    /** Like parseNumericAddress: a literal IPv4/IPv6 address only, never a name lookup. */
    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && (address.contains(':') || address.all { it.isDigit() || it == '.' })) {
            "Not a numeric address: $address"
        }
        return InetAddress.getByName(address)
    }
}
