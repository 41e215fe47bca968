/*
 * Wraps java.io and Android storage calls so callers work with path strings and text instead of
 * streams. Dirs resolves app-specific and shared directory paths, readFile and writeFile convert
 * between file bytes and a string in one of three encodings, writeFromFile copies raw bytes, and
 * listFiles and getFileInfo describe directory contents. Failures are caught and returned as null,
 * false or an error string rather than thrown. Reading and then writing with the same encoding
 * gives back the same bytes, so the string forms can round-trip through other code.
 */
package com.normetix

import android.content.Context
import android.os.Environment
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class FileUtils(private val context: Context) {

    /**
     * Encoding names are compared after lowercasing, so "Base64" also matches, and any unknown
     * name falls to the default String branch.
     */
    companion object {
        const val ENCODE_BASE64 = "base64"
        const val ENCODE_UTF8 = "utf8"
        const val ENCODE_ASCII = "ascii"
    }

    // 目录工具类
    class Dirs(private val context: Context) {
        // 应用文档目录
        val documentDir: String
            get() = context.filesDir.absolutePath

        // 应用缓存目录
        val cacheDir: String
            get() = context.cacheDir.absolutePath

        // 这里返回应用在这些位置的特定目录

        // 相机照片目录
        val dcimDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_DCIM)

        // 下载目录
        val downloadDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_DOWNLOADS)

        // 图片目录
        val pictureDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_PICTURES)

        // 视频目录
        val movieDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_MOVIES)

        // 音乐目录
        val musicDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_MUSIC)

        // 铃声目录
        val ringtoneDir: String
            get() = getExternalFilesDirPath(Environment.DIRECTORY_RINGTONES)

        // 外部存储上的应用文件目录
        val sdCardDir: String?
            get() = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // This can still be null while storage is mounted, because getExternalFilesDir
                // itself may return null.
                context.getExternalFilesDir(null)?.absolutePath
            } else {
                null
            }

        // SD卡应用目录
        val sdCardApplicationDir: String?
            get() = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // The parent of the external files directory is the app's own folder one level
                // above "files" on external storage.
                context.getExternalFilesDir(null)?.parentFile?.absolutePath
            } else {
                null
            }

        // 应用数据目录
        val mainBundleDir: String
            get() = context.applicationInfo.dataDir

        // 获取外部应用特定目录路径
        private fun getExternalFilesDirPath(type: String): String {
            // An unavailable directory becomes an empty string, not null, so callers of dcimDir
            // and the other typed getters must check for "".
            return context.getExternalFilesDir(type)?.absolutePath ?: ""
        }

        // 获取Environment中定义的目录类型对应的实际路径（需要外部存储权限）
        fun getLegacyExternalDirectory(type: String): String {
            // Unlike the other getters, this resolves the shared public directory of that type,
            // not a folder private to the app.
            return Environment.getExternalStoragePublicDirectory(type).absolutePath
        }
    }

    val dirs = Dirs(context)
    // 读取文件
    fun readFile(path: String, encoding: String = ENCODE_BASE64): String? {
        return try {
            val file = File(path)
            // A missing file returns null, just as a read error does, so callers cannot tell the
            // two apart.
            if (!file.exists()) return null

            val bytes = FileInputStream(file).use { it.readBytes() }
            when (encoding.lowercase()) {
                ENCODE_BASE64 -> Base64.encodeToString(bytes, Base64.NO_WRAP)
                // Each byte is written as a signed decimal, so the bytes 0x41 and 0xFF become
                // "65,-1".
                ENCODE_ASCII -> bytes.joinToString(",") { it.toInt().toString() }
                else -> String(bytes) // 默认为UTF-8
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // 写入文件
    fun writeFile(path: String, data: String, encoding: String = ENCODE_BASE64, append: Boolean = false): Boolean {
        return try {
            val file = File(path)
            // The result of mkdirs is ignored; if the parent cannot be created, FileOutputStream
            // throws and the method returns false.
            file.parentFile?.mkdirs()

            val bytesToWrite = when (encoding.lowercase()) {
                // The data is converted before the file is opened, so invalid Base64 or number
                // text fails without truncating an existing file.
                ENCODE_BASE64 -> Base64.decode(data, Base64.NO_WRAP)
                // This reverses the ASCII form of readFile: "65,-1" becomes 0x41 and 0xFF. toByte
                // keeps only the low 8 bits, so 256 is written as 0, and a token that is not a
                // number throws and gives false.
                ENCODE_ASCII -> data.split(",").map { it.toInt().toByte() }.toByteArray()
                else -> data.toByteArray() // 默认为UTF-8
            }

            FileOutputStream(file, append).use { it.write(bytesToWrite) }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 从文件写入文件（byte）
    fun writeFromFile(path: String, sourcePath: String, append: Boolean = false): Boolean {
        return try {
            val sourceFile = File(sourcePath)
            val targetFile = File(path)

            // A missing source returns false before the target or its parent folders are touched.
            if (!sourceFile.exists()) return false

            targetFile.parentFile?.mkdirs()

            FileInputStream(sourceFile).use { input ->
                FileOutputStream(targetFile, append).use { output ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    // The copy runs in 8 KB chunks until read returns -1, so the whole source is
                    // never held in memory.
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 检查路径是否存在
    fun exists(path: String): Pair<Boolean, Boolean> {
        return try {
            val file = File(path)
            if (file.exists()) {
                Pair(true, file.isDirectory) // 存在：true，是目录：true/false
            } else {
                Pair(false, false) // 不存在
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, false)
        }
    }

    // 检查文件是否存在
    fun fileExists(path: String): Boolean {
        return try {
            File(path).exists()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 列出目录内容
    fun listFiles(
        dirPath: String,
        filter: ((File) -> Boolean)? = null
    ): ListFilesResult {
        return try {
            val dir = File(dirPath)

            if (!dir.exists()) {
                return ListFilesResult(null, "目录不存在")
            }

            if (!dir.isDirectory) {
                return ListFilesResult(null, "路径不是一个目录")
            }

            val files = if (filter != null) {
                // The caller's filter is called once for each entry, and only entries for which it
                // returns true are kept.
                dir.listFiles { file -> filter(file) }
            } else {
                dir.listFiles()
            }

            // File.listFiles returns null on an I/O error, which is turned into an error result
            // instead of an empty list.
            files?.toList()?.let {
                ListFilesResult(it)
            } ?: ListFilesResult(null, "无法读取目录内容")

        } catch (e: Exception) {
            // Unlike the other methods, this one puts the exception message into the result
            // instead of printing the stack trace.
            ListFilesResult(null, "读取目录出错: ${e.message}")
        }
    }

    // 列出文件结果
    data class ListFilesResult(
        val files: List<File>?,
        val error: String? = null
    ) {
        /**
         * An empty directory still counts as success, with an empty list.
         */
        val isSuccess: Boolean get() = files != null && error == null
    }


    /**
     * 获取文件信息
     */
    data class FileInfo(
        val name: String,
        val path: String,
        val size: Long,
        val isDirectory: Boolean,
        val lastModified: Long,
        val extension: String
    )

    /**
     * For a missing file, length and lastModified give 0. The extension is the text after the last
     * dot, or empty if the name has no dot.
     */
    fun getFileInfo(file: File): FileInfo {
        return FileInfo(
            name = file.name,
            path = file.absolutePath,
            size = file.length(),
            isDirectory = file.isDirectory,
            lastModified = file.lastModified(),
            extension = file.extension
        )
    }

}
