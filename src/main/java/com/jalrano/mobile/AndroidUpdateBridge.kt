/*
 * Fetches app updates and checks them. A parsed manifest becomes a Release, and the APK it names
 * is streamed into a temporary part file. Only when its size, SHA-256, package name, version codes
 * and signers all match is the file renamed to the fixed cached APK path that the installer later
 * opens. fetch hands the HTTP body to a reader function, so ManifestReader and DownloadWriter plug
 * in as readers. Every failure surfaces as an IllegalArgumentException carrying a message meant
 * for the user.
 */
package com.jalrano.mobile

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

class AndroidUpdateBridge(
    @JvmField val activity: MainActivity,
    @JvmField val callbacks: (String, Any?, String?) -> Unit,
) {
    /**
     * Manifest values that later checks compare against: size and lowercase hex sha256 for the
     * file check, version and code for the package check.
     */
    data class Release(
        @JvmField val version: String,
        val code: Long,
        val file: String,
        @JvmField val size: Long,
        val sha256: String,
        @JvmField val notes: String,
    )

    // The update server setting wins; without it, debuggable QA builds talk to the emulator host
    // instead of the public server.
    val baseUrl = System.getProperty("jalrano.update.baseUrl") ?: if (
        activity.packageName == "com.samplenote.mobile.outlookqa" &&
        activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    ) {
        "http://10.0.2.2:9148/"
    } else {
        "https://update.samplenote.example/android/test/"
    }

    /**
     * Runs submitted tasks one at a time, in the order they were submitted.
     */
    @JvmField val backgroundExecutor = Executors.newSingleThreadExecutor()
    val cacheDir = File(activity.cacheDir, "android-update")
    /**
     * Only ever receives a file that passed both checks. InstallLauncher opens this same file, and
     * ManifestReader deletes it when nothing newer exists.
     */
    @JvmField val apkFile = File(cacheDir, "SampleNote-update.apk")

    @JvmField var latestRelease: Release? = null

    /** Downloads the release into the cache, reusing an already verified package. */
    fun download(release: Release) {
        val target = apkFile
        // A cached file that already matches is not downloaded again, but verifyPackage still runs
        // because the installed version may have changed since the file was saved.
        if (verifiedFile(release, target)) {
            verifyPackage(release, target)
            return
        }
        // The directory is created only when it is missing, because mkdirs returns false for a
        // directory that already exists.
        if (!cacheDir.isDirectory && !cacheDir.mkdirs()) {
            throw IllegalArgumentException("无法创建更新缓存")
        }
        // Downloading into a separate part file keeps the target path from ever holding an
        // unchecked or half-written file; the rename is the last step.
        val part = File(cacheDir, "download.part.apk")
        try {
            fetch(release.file, DownloadWriter(release, part))
            if (!verifiedFile(release, part)) {
                throw IllegalArgumentException("更新包校验失败，请重新下载")
            }
            verifyPackage(release, part)
            if (!part.renameTo(target)) {
                throw IllegalArgumentException("无法保存更新包")
            }
        } finally {
            // This runs on success too. After a successful rename the part path no longer exists,
            // so it only removes leftovers from a failed or interrupted download.
            part.delete()
        }
    }

    /** Opens [path] relative to the update server and hands the body to [reader]. */
    fun <T> fetch(path: String, reader: (InputStream) -> T): T {
        // baseUrl ends with a slash, so the path, such as the manifest's file name, is appended
        // directly.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 302 or similar response fails at the status check
            // below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.useCaches = false
            // Identity encoding keeps the received byte count equal to the size that
            // DownloadWriter and verifiedFile compare.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != 200) {
                throw IllegalArgumentException("更新服务器暂不可用（HTTP ${connection.responseCode}）")
            }
            // The reader runs while the connection is open; use closes the stream and the finally
            // block disconnects, whether the reader returns or throws.
            return connection.inputStream.buffered().use(reader)
        } finally {
            connection.disconnect()
        }
    }

    /** Checks that the APK matches the release and the installed app, including its signers. */
    fun verifyPackage(release: Release, file: File) {
        val sdk = Build.VERSION.SDK_INT
        // Both lookups use the same flags so that signers() reads comparable data from the
        // installed app and from the archive.
        val flags = if (sdk >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val packageManager = activity.packageManager
        val installed = packageManager.getPackageInfo(activity.packageName, flags)
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalArgumentException("无法读取更新包")
        // Any unmet condition falls through to the final throw. For example, with installed code
        // 41 and manifest code 42, an archive with code 42 passes, while an archive with code 41
        // throws.
        if (archive.packageName == installed.packageName && archive.versionName == release.version) {
            val archiveCode = if (sdk >= 28) archive.longVersionCode else archive.versionCode.toLong()
            val code = release.code
            val installedCode = if (sdk >= 28) installed.longVersionCode else installed.versionCode.toLong()
            if (archiveCode == code && code > installedCode) {
                val installedSigners = signers(installed)
                // An empty installed set is rejected, so two empty sets never count as a match.
                if (installedSigners.isEmpty() || installedSigners != signers(archive)) {
                    throw IllegalArgumentException("更新包签名与已安装版本不一致")
                }
                return
            }
        }
        throw IllegalArgumentException("更新包与清单或当前安装不匹配")
    }

    companion object {
        @JvmStatic
        fun signers(info: PackageInfo): Set<String> {
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
                info.signingInfo?.apkContentsSigners
            } else {
                info.signatures
            }
            return (signatures ?: emptyArray()).map { it.toCharsString() }.toSet()
        }

        /** True if [file] has the release's size and SHA-256 hash. */
        @JvmStatic
        fun verifiedFile(release: Release, file: File): Boolean {
            // A missing file, or one with the wrong length, returns false before any hashing is
            // done.
            if (!file.isFile || file.length() != release.size) {
                return false
            }
            val digest = MessageDigest.getInstance("SHA-256")
            BufferedInputStream(FileInputStream(file), 8192).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, which matches the lowercased sha256 from
            // ManifestReader.
            val hex = digest.digest().joinToString("", transform = HexFormatter)
            return hex == release.sha256
        }
    }
}
