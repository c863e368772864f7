/*
 * Builds a fresh snapshot of device state on every read of deviceContext, drawing on system
 * services, settings, the sticky battery broadcast, file system statistics and the sensor list.
 * The two private readers supply brightness and sensor data to that getter, which packs everything
 * into a DeviceContextExt plus a string map holding the minimum API level and Kotlin version.
 * Reads that can throw are wrapped in runCatching, so one failing source leaves that field null,
 * false or zero instead of aborting the whole snapshot.
 */
package com.solrivia.mobile.js

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.LocaleList
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings

import com.solrivia.mobile.js.modules.DeviceContext
import com.solrivia.mobile.js.modules.DeviceContextExt
import com.solrivia.mobile.js.modules.DeviceContextServiceBase

import java.io.File

import kotlin.KotlinVersion

class AndroidDeviceContextService(private val context: Context) : DeviceContextServiceBase() {

    private data class Brightness(val level: Double?, val auto: Boolean?)

    /**
     * Level and mode are read independently, so either can be null alone when its settings read
     * throws; the raw integer is scaled against MAX_BRIGHTNESS by the base helpers.
     */
    private fun readBrightness(): Brightness {
        val levelInt = kotlin.runCatching {
            Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
        }.getOrNull()

        /**
         * True only for automatic mode, so manual mode gives false, not null.
         */
        val auto = kotlin.runCatching {
            Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        }.getOrNull()

        val level = levelInt?.from0to255ToUnit(MAX_BRIGHTNESS).clamp01().round2()
        return Brightness(level = level, auto = auto)
    }

    private data class Sensors(
        val fingerprint: String?,
        val typeList: String?,
        val accelResolution: Double?
    )

    /**
     * A missing SensorManager or a throwing query yields an empty list, which makes typeList and
     * accelResolution null.
     */
    private fun readSensors(): Sensors {
        val sensors: List<Sensor> = kotlin.runCatching {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sm?.getSensorList(Sensor.TYPE_ALL) ?: emptyList()
        }.getOrDefault(emptyList())

        val fingerprint = sensorFingerprint(
            sensors.map { s ->
                "${s.type}|${s.vendor}|${s.name}|${s.version}|${s.resolution}|${s.maximumRange}"
            }
        )

        /**
         * Distinct type ids in ascending order, e.g. types 4, 1, 1 give "1,4"; with no sensors the
         * blank result becomes null.
         */
        val typeList = sensors.map { it.type }.toSet().sorted().joinToString(",").ifBlank { null }

        /**
         * Only the first accelerometer is used when several are listed.
         */
        val accelStep = sensors.firstOrNull { it.type == Sensor.TYPE_ACCELEROMETER }
            ?.resolution
            ?.toDouble()

        return Sensors(
            fingerprint = fingerprint,
            typeList = typeList,
            accelResolution = accelStep
        )
    }

    /**
     * A getter with no caching, so every access queries the system again.
     */
    override val deviceContext: DeviceContext get() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val airplane = kotlin.runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) == 1
        }.getOrNull()

        // Null without notification policy access; only total silence counts as on, so
        // priority-only or alarms-only filters give false.
        val dnd = kotlin.runCatching {
            if (nm != null && nm.isNotificationPolicyAccessGranted) {
                nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
            } else null
        }.getOrNull()

        // Vibrate also counts as silent, and a missing AudioManager gives false.
        val silentMode = am?.ringerMode?.let {
            it == AudioManager.RINGER_MODE_SILENT || it == AudioManager.RINGER_MODE_VIBRATE
        } ?: false

        val isDark = (context.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val levelPct = kotlin.runCatching { bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }
            .getOrNull()
        // A capacity of 73 percent becomes 0.73 before the base helpers run.
        val batteryLevel = (levelPct?.div(PERCENT_NORMALIZER)).clamp01().round2()

        // Passing a null receiver returns the sticky battery intent without registering anything;
        // any nonzero plug type counts as charging, including a full battery still plugged in.
        val plugged = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val charging = (plugged ?: 0) != 0

        val lowPower = pm?.isPowerSaveMode

        val brightness = readBrightness()
        val sensors = readSensors()

        val locales = LocaleList.getDefault()
        val supportedLanguageTags = (0 until locales.size()).map { locales[it].toLanguageTag() }


        val filesDir = context.filesDir
        val stat = StatFs(filesDir.absolutePath)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        val totalBlocks = stat.blockCountLong

        // Megabytes as a Double: 2,000,000 free blocks of 4096 bytes give 8,192,000,000 /
        // 1,048,576 = 7812.5.
        val freeStorage = availableBlocks * blockSize / BYTE_IN_MEGABYTE
        val totalStorage = totalBlocks * blockSize / BYTE_IN_MEGABYTE

        // If ActivityManager is unavailable, getMemoryInfo is never called and totalMem keeps its
        // default of zero.
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getMemoryInfo(memInfo)
        val totalMemory = memInfo.totalMem

        // Wall-clock seconds since the epoch, while uptime is milliseconds since boot, including
        // deep sleep.
        val localTime = System.currentTimeMillis() / MILLIS_IN_SECOND
        val uptime = SystemClock.elapsedRealtime()

        val devices = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: emptyArray()
        // Wired headphones, wired headsets and Bluetooth A2DP count; the built-in speaker does
        // not.
        val outputDevice = devices.any { d ->
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }

        // Only an A2DP device supplies a name, so wired output leaves this null.
        val outputDeviceName: String? = devices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            ?.productName
            ?.toString()

        val deviceName: String? =
            kotlin.runCatching {
                Settings.Global.getString(
                    context.contentResolver,
                    DEVICE_NAME
                )
            }.getOrNull()

        // True if any listed su or Superuser path exists; a throwing file check gives false.
        val rooted = kotlin.runCatching {
            ROOT_PATHS.any { path -> File(path).exists() }
        }.getOrDefault(false)


        // Falls back to 0 when reading minSdkVersion throws.
        val minApi = kotlin.runCatching { context.applicationInfo.minSdkVersion }
            .getOrDefault(0)
        return DeviceContext(
            DeviceContextExt(
                supportedLanguageTags,
                freeStorage,
                totalStorage,
                silentMode,
                charging,
                batteryLevel,
                lowPower,
                isDark,
                airplane,
                dnd,
                deviceName,
                localTime,
                outputDevice,
                outputDeviceName,
                brightness.level,
                rooted,
                uptime,
                totalMemory,
                sensors.fingerprint,
                sensors.typeList,
                sensors.accelResolution,
                brightness.auto
            ),
            mapOf(
                "min_api_level" to minApi.toString(),
                "kotlin_version" to KotlinVersion.CURRENT.toString()
            )
        )
    }

    companion object {
        private const val BYTE_IN_MEGABYTE = (1024.0 * 1024.0)
        private const val DEVICE_NAME = "device_name"
        private const val MILLIS_IN_SECOND = 1000L
        private const val MAX_BRIGHTNESS = 255.0
        private const val PERCENT_NORMALIZER = 100.0
        private val ROOT_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su"
        )
    }
}
