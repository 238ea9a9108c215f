/*
 * Reads the device serial number, Wi-Fi, Ethernet and Bluetooth MAC addresses, and two IMEIs. Each
 * lookup tries its sources in a fixed order and returns the first usable value, or null. Shared
 * private helpers do the low-level reads: readFirstLine reads vendor sysfs nodes,
 * getSystemProperty reads system properties by reflection, toMacString formats address bytes, and
 * enumerateInterfaces scans all network interfaces. Each helper catches Throwable and yields null,
 * and no state is kept, so calls may come in any order.
 */
package com.newland.nlsnqdemov4

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.FileReader
import java.net.NetworkInterface
import java.util.Collections

/**
 * Helpers to read device identity info (serial + MACs) from the system.
 */
object DeviceInfoUtils {
    /**
     * Fallback order is sysfs node, the listed properties, the Build serial, ro.hardware.serialno,
     * then ANDROID_ID; blank values and "unknown" in any case are skipped at every step except the
     * last.
     */
    fun getSerialNumber(context: Context): String? {
        // The vendor sysfs node is checked first.
        readFirstLine("/sys/bus/platform/devices/newland-misc/SN")
            ?.takeIf { it.isNotBlank() && !it.equals("unknown", true) }
            ?.let { return it.trim() }

        // Order matters: the first key with a non-blank value other than "unknown" wins.
        val propertyKeys = listOf(
            "ril.serialnumber",
            "ro.serialno",
            "ro.boot.serialno",
            "persist.sys.serialnumber"
        )
        for (key in propertyKeys) {
            val value = getSystemProperty(key)
            if (!value.isNullOrBlank() && !value.equals("unknown", ignoreCase = true)) {
                return value.trim()
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On Android O and later this can throw SecurityException when the app lacks
                    // permission; that exception is caught so the search continues.
                    val serial = Build.getSerial()
                    if (!serial.isNullOrBlank() && !serial.equals("unknown", ignoreCase = true)) {
                        return serial
                    }
                } catch (_: SecurityException) {
                    // Ignore and fall through to other strategies.
                }
            } else {
                @Suppress("DEPRECATION")
                val serial = Build.SERIAL
                if (!serial.isNullOrBlank() && !serial.equals("unknown", ignoreCase = true)) {
                    return serial
                }
            }
        } catch (_: Throwable) {
            // Ignore and fall through to other strategies.
        }

        val fallbackValue = getSystemProperty("ro.hardware.serialno")
        if (!fallbackValue.isNullOrBlank() && !fallbackValue.equals("unknown", ignoreCase = true)) {
            return fallbackValue.trim()
        }

        // Last resort: the ANDROID_ID value, which may itself be null.
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Calls the hidden SystemProperties.get(String) by reflection and maps a blank result to null,
     * so callers need only a null check; any reflection failure also gives null.
     */
    private fun getSystemProperty(key: String): String? = try {
        @Suppress("PrivateApi")
        val systemProperties = Class.forName("android.os.SystemProperties")
        @Suppress("PrivateApi")
        val getMethod = systemProperties.getMethod("get", String::class.java)
        val value = getMethod.invoke(null, key) as String
        if (value.isNotBlank()) value else null
    } catch (_: Throwable) {
        null
    }

    /**
     * Only the first line is read; a missing or unreadable file gives null, and an empty file
     * gives null from readLine.
     */
    private fun readFirstLine(path: String): String? = try {
        BufferedReader(FileReader(path)).use { reader ->
            reader.readLine()
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Formats each byte as two uppercase hex digits joined by colons, e.g. bytes 0x00, 0x1A, 0xFF
     * become "00:1A:FF"; null or empty input, as for interfaces without a hardware address, gives
     * null.
     */
    private fun toMacString(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) {
            return null
        }
        return bytes.joinToString(separator = ":") { "%02X".format(it) }
    }

    fun getMacAddressForInterface(ifaceName: String): String? = try {
        val networkInterface = NetworkInterface.getByName(ifaceName)
        networkInterface?.hardwareAddress?.let(::toMacString)
    } catch (_: Throwable) {
        null
    }

    /**
     * The sysfs value is uppercased to match toMacString's style, then named interfaces are tried,
     * then a scan.
     */
    fun getWifiMacAddress(): String? {
        readFirstLine("/sys/bus/platform/devices/newland-misc/WIFI")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it.uppercase() }

        val candidates = listOf("wlan0", "wifi0", "ap0")
        for (name in candidates) {
            getMacAddressForInterface(name)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Matches names such as "wlan1" or any name containing "wifi".
        return enumerateInterfaces { it.startsWith("wlan") || it.contains("wifi") }
    }

    fun getEthernetMacAddress(): String? {
        val candidates = listOf("eth0", "en0")
        for (name in candidates) {
            getMacAddressForInterface(name)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // The "en" prefix also covers names starting with "eth".
        return enumerateInterfaces { it.startsWith("eth") || it.startsWith("en") }
    }

    fun getBluetoothMacAddress(): String? {
        readFirstLine("/sys/bus/platform/devices/newland-misc/BT")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it.uppercase() }
        // Bluetooth has no other source here, so a missing node gives null.
        return null
    }

    /**
     * IMEIs are only trimmed, not case-changed; an empty or missing node gives null.
     */
    fun getImei1(): String? =
        readFirstLine("/sys/bus/platform/devices/newland-misc/IMEI1")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun getImei2(): String? =
        readFirstLine("/sys/bus/platform/devices/newland-misc/IMEI2")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Returns the MAC of the first interface, in system order, whose name passes the filter and
     * which has a non-empty hardware address.
     */
    private fun enumerateInterfaces(filter: (String) -> Boolean): String? = try {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        Collections.list(interfaces)
            .firstNotNullOfOrNull { nif ->
                val name = nif.name ?: return@firstNotNullOfOrNull null
                if (!filter(name)) return@firstNotNullOfOrNull null
                toMacString(nif.hardwareAddress)
            }
    } catch (_: Throwable) {
        null
    }
}
