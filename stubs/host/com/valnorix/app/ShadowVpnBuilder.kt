// Stand-in for the TUN device, which Robolectric does not have: a shadow of VpnService.Builder
// that records the addresses, DNS servers and routes it is given and establishes a descriptor on
// a temporary file.
package com.valnorix.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder
    private val given = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = given.toList()
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(line: String): VpnService.Builder {
        given += line
        return real
    }

    companion object {
        /** What the last established TUN was given, in order. */
        @JvmStatic
        var established: List<String> = emptyList()
    }
}
