/*
 * Streams the HTTP body into the part file and stops as soon as more bytes arrive than the release
 * lists, so an oversized body cannot keep filling storage. A short body is not caught here,
 * because verifiedFile checks the exact size afterwards. use closes the output even when an
 * exception is thrown.
 */
package com.jalrano.mobile

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal class DownloadWriter(
    private val release: AndroidUpdateBridge.Release,
    private val file: File,
) : (InputStream) -> Unit {
    override fun invoke(input: InputStream) {
        BufferedOutputStream(FileOutputStream(file), 8192).use { target ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // This check comes before the write. With a listed size of 100, a chunk that
                // brings the total to 120 throws without that chunk being written.
                if (total > release.size) {
                    throw IllegalArgumentException("更新包大小与清单不符")
                }
                // Checking once per chunk lets an interrupt stop the copy; download's finally
                // block then deletes the part file.
                if (Thread.currentThread().isInterrupted) {
                    throw IllegalStateException("下载已中断")
                }
                target.write(buffer, 0, read)
            }
        }
    }
}
