/*
 * Tests KeyParser on vless links and KeyStorage on the stored key list. The parser cases cover a
 * link with every query field, a bare link that gets defaults, and links it must refuse. The
 * storage cases follow the active index through adds, setActive and removals, and check that add
 * takes the expiry from the key text.
 */
package com.fenlezo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keyParserReadsAGoodLinkAndFillsDefaults() {
        val full = KeyParser.parse("vless://uuid-1@host.example:8443?security=reality&type=grpc&sni=sni.example&flow=xtls-rprx-vision&fp=firefox&exp=1700000000#My%20Key")!!
        assertEquals(listOf("uuid-1", "host.example", "8443", "reality", "grpc", "sni.example", "xtls-rprx-vision", "firefox", "My Key", "1700000000"),
            listOf(full.uuid, full.address, full.port.toString(), full.security, full.type, full.sni, full.flow, full.fp, full.name, full.expiresAt.toString()))

        val bare = KeyParser.parse("vless://uuid-2@10.0.0.1?flow=&exp=-5")!!
        // With no port and no query values, the port is 443, security tls, type tcp, the sni the
        // host itself, fp chrome, alpn http/1.1 and encryption none.
        assertEquals(listOf("443", "tls", "tcp", "10.0.0.1", "chrome", "http/1.1", "none"),
            listOf(bare.port.toString(), bare.security, bare.type, bare.sni, bare.fp, bare.alpn, bare.encryption))
        // An empty flow, a missing fragment and a negative exp all read as null, not as empty or
        // negative values.
        assertNull(bare.flow)
        assertNull(bare.name)
        assertNull(bare.expiresAt)

        // The name is decoded once: an encoded plus and percent sign stay as they are.
        assertEquals("A+B 100%", KeyParser.parse("vless://u@h.example#A%2BB%20100%25")!!.name)
    }

    @Test
    fun keyParserRefusesBadLinks() {
        assertNull(KeyParser.parse("vmess://uuid@host:443"))
        assertNull(KeyParser.parse("https://host.example"))
        assertNull(KeyParser.parse("vless://host.example:443"))
    }

    @Test
    fun keyStorageKeepsTheActiveIndexOnTheSameKey() {
        assertEquals(-1, KeyStorage.activeIndex(context))
        listOf("a", "b", "c", "d").forEach { KeyStorage.add(context, it, "vless://$it@h.example:443#$it") }
        // The first key added becomes active; later adds leave it.
        assertEquals(0, KeyStorage.activeIndex(context))

        KeyStorage.setActive(context, 3)
        // This deletes "b" yet returns false, while removing the active key below returns true;
        // the active key "d" moves from index 3 to 2 and stays active.
        assertFalse(KeyStorage.remove(context, 1))
        assertEquals("d", KeyStorage.active(context)!!.name)

        // Removing the active last key hands over to the one before it.
        assertTrue(KeyStorage.remove(context, 2))
        assertEquals(listOf("a", "c"), KeyStorage.all(context).map { it.name })
        assertEquals("c", KeyStorage.active(context)!!.name)

        assertFalse(KeyStorage.remove(context, 5))
        KeyStorage.remove(context, 0)
        KeyStorage.remove(context, 0)
        // Once both remaining keys are gone the active index is back at -1.
        assertEquals(-1, KeyStorage.activeIndex(context))
    }

    @Test
    fun keyStorageTakesTheExpiryFromTheKey() {
        KeyStorage.add(context, "x", "vless://u@h.example:443?exp=1800000000")
        // add has no expiry argument; the value comes from the exp parameter in the key.
        assertEquals(1800000000L, KeyStorage.all(context).single().expiresAt)
    }
}
