/*
 * Matches the phone's manufacturer and brand to one of four vendors and returns that vendor's
 * fixed list of settings screens; any other phone gets null.
 */
package app.hop.android.real

/** Phone makers whose own battery managers stop background apps. */
enum class Vendor { HUAWEI, HONOR, XIAOMI, SAMSUNG }

/** Where [vendor]'s battery or autostart screens live: (package, activity class), tried in order. */
data class VendorTip(val vendor: Vendor, val screens: List<Pair<String, String>>)

object VendorTips {
    /** The tip for this phone, or null for makers without one. */
    fun of(manufacturer: String, brand: String): VendorTip? {
        // lowercase() ignores the device locale, so "SAMSUNG" always becomes "samsung".
        val m = manufacturer.lowercase()
        val b = brand.lowercase()
        val vendor = when {
            // Honor is checked first and by brand too, so a phone reporting maker huawei with
            // brand honor gets the Honor screens.
            b == "honor" || m == "honor" -> Vendor.HONOR
            m == "huawei" -> Vendor.HUAWEI
            // Xiaomi also covers the redmi and poco brands, while Huawei and Samsung match by
            // manufacturer only.
            m == "xiaomi" || b == "xiaomi" || b == "redmi" || b == "poco" -> Vendor.XIAOMI
            m == "samsung" -> Vendor.SAMSUNG
            else -> return null
        }
        // getValue cannot fail here because SCREENS has an entry for every Vendor.
        return VendorTip(vendor, SCREENS.getValue(vendor))
    }

    private val SCREENS = mapOf(
        Vendor.HUAWEI to listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        Vendor.HONOR to listOf(
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        Vendor.XIAOMI to listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.miui.powerkeeper" to "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
        ),
        Vendor.SAMSUNG to listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.sm" to "com.samsung.android.sm.battery.ui.BatteryActivity",
        ),
    )
}
