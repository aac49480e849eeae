// A stand-in for the Android VPN host where Robolectric falls short: under Robolectric,
// VpnService.Builder.establish() asks a system service that answers nothing, so no TUN descriptor
// comes back. This Robolectric shadow plays the host's part: like the system it refuses an app
// the user has not consented to (VpnService.prepare still wants a consent intent) and otherwise
// hands back a descriptor standing in for the TUN interface (a file in the app's cache dir).
// Registered with robolectric.properties `shadows=` or @Config(shadows = [...]).
package com.fenlezo.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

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
}
