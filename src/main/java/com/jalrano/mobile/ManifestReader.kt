/*
 * Turns the update server's JSON manifest into a Release. It returns null when the installed
 * versionCode is already at or above the listed one, and deletes any cached APK in that case.
 * Schema, channel, package, version format, device compatibility, file name, size and hash are
 * each checked. Any mismatch throws with a message meant for the user instead of returning null.
 */
package com.jalrano.mobile

import android.os.Build
import java.io.InputStream
import java.util.regex.Pattern
import org.json.JSONObject

internal class ManifestReader(
    private val bridge: AndroidUpdateBridge,
) : (InputStream) -> AndroidUpdateBridge.Release? {
    override fun invoke(input: InputStream): AndroidUpdateBridge.Release? {
    // The buffer is one byte larger than the 32 KiB limit, so filling it means the body is too
    // large. A 32768-byte body passes, while a 32769-byte body throws.
    val buffer = ByteArray(32 * 1024 + 1)
    var count = 0
    while (count < buffer.size) {
        val read = input.read(buffer, count, buffer.size - count)
        if (read < 0) break
        count += read
    }
    if (count >= buffer.size) throw IllegalArgumentException("更新清单过大")
        val manifest = JSONObject(String(buffer, 0, count, Charsets.UTF_8))
        if (manifest.getInt("schema") != 1 || manifest.getString("channel") != "test" ||
            manifest.getString("packageName") != bridge.activity.packageName
        ) {
            throw IllegalArgumentException("更新清单与当前安装渠道不匹配")
        }
        val version = manifest.getString("version")
        val code = manifest.getLong("versionCode")
        // Requires exactly three dot-separated groups of one to three digits. "2.10.3" passes,
        // while "2.10" and "2.10.3-beta" fail.
        val semantic = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")
        if (!semantic.matcher(version).matches() || code <= 0L) {
            throw IllegalArgumentException("更新版本信息无效")
        }
        val expectedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bridge.activity.packageManager.getPackageInfo(
                bridge.activity.packageName,
                0,
            ).longVersionCode
        } else {
            bridge.activity.packageManager.getPackageInfo(
                bridge.activity.packageName,
                0,
            ).versionCode.toLong()
        }
        if (code <= expectedVersion) {
            // Nothing newer is available, so any leftover downloaded APK is removed.
            bridge.apkFile.delete()
            return null
        }
        // The update is rejected when minSdk is above the device's API level or the abi is not in
        // the device's supported list.
        if (manifest.getInt("minSdk") > Build.VERSION.SDK_INT ||
            manifest.getString("abi") !in Build.SUPPORTED_ABIS
        ) {
            throw IllegalArgumentException("新版本与此设备的 Android 版本或处理器不兼容")
        }
        val fileName = manifest.getString("file")
        if (fileName != "SampleNote-$version-arm64-v8a-test.apk") {
            throw IllegalArgumentException("更新包文件名无效")
        }
        val sha256 = manifest.getString("sha256").lowercase()
        val fileSize = manifest.getLong("size")
        // The size must be between 1 byte and 200 MiB, and the hash must be 64 lowercase hex
        // characters after lowercasing.
        if (fileSize !in 1..(200L * 1024L * 1024L) ||
            !Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()
        ) {
            throw IllegalArgumentException("更新包校验信息无效")
        }
        // Notes are optional and are capped at 2000 characters.
        return AndroidUpdateBridge.Release(
            version = version,
            code = code,
            file = fileName,
            size = fileSize,
            sha256 = sha256,
            notes = manifest.optString("notes").take(2000),
        )
    }
}
