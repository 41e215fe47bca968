/*
 * Downloads an audio URL into an "audio" folder under the app's documents directory and reports
 * back through a React Native callback called as (error, path), with exactly one of the two set. A
 * file already on disk is returned at once. Otherwise the URL is marked in a shared map, a
 * ReactNativeBlobUtilReq GET runs, and its reply is decoded from base64 and written to the target
 * path. Error, empty and success replies clear the mark, and the cancel and query methods read or
 * clear the same map.
 */
package com.normetix

import android.content.Context
import android.util.Base64
import com.ReactNativeBlobUtil.ReactNativeBlobUtilReq
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

 class AudioDownloadManager(private val context: Context) {
   private val client: OkHttpClient = OkHttpClientProvider.getOkHttpClient()
   /**
    * Maps each audio URL to true while its request is in flight; a missing key means no download
    * is running.
    */
   private val activeDownloads = ConcurrentHashMap<String, Boolean>()

   fun downloadAudio(
     audioUrl: String,
     audioId: String,
     callback: Callback
   ) {
     // The name is the last path segment without its final extension, e.g. ".../tracks/intro.m4a"
     // gives "intro" and so "audio/intro.mp3"; a URL ending in "/" gives an empty name.
     val fileName = audioUrl.split("/").lastOrNull()?.replace("\\.[^/.]+$".toRegex(), "") ?: ""
     try {
       val taskId = UUID.randomUUID().toString()
       val relativePath = "audio/$fileName.mp3"
       val filePath = "${FileUtils(context).dirs.documentDir}/$relativePath"
       
       println("Download filePath: $filePath")
       
       val file = File(filePath)
       
       // A saved file acts as the cache and is returned with no request and no change to
       // activeDownloads.
       if (file.exists()) {
         callback.invoke(null, filePath)
         return
       }

       // Keyed by URL, so a second call for the same URL is refused while the first runs, even
       // with a different audioId.
       if (activeDownloads[audioUrl] == true) {
         callback.invoke("Download already in progress", null)
         return
       }

       activeDownloads[audioUrl] = true

       val headers = Arguments.createMap().apply {
         putString("Accept", "*/*")
       }

       // The callback reads the error from args[0] and the response body from args[2], treating
       // that body as a base64 string.
       ReactNativeBlobUtilReq(
         options(),
         taskId,
         "GET",
         audioUrl,
         headers,
         "",
         null,
         client,
         object : Callback {
           override fun invoke(vararg args: Any?) {
             try {
               val error = args[0]
               val resp = args[2]?.toString()

               if (error != null) {
                 activeDownloads.remove(audioUrl)
                 callback.invoke(error, null)
                 return
               }

               if (resp != null) {
                 try {
                   // The mark is cleared before writing, so a failed write still lets the URL be
                   // retried.
                   activeDownloads.remove(audioUrl)
                   
                   // Strips a leading header such as "data:audio/mpeg;base64," so only the payload
                   // is decoded; a bare base64 body passes through unchanged.
                   val cleanedBase64 = resp.replaceFirst("^data:audio/\\w+;base64,".toRegex(), "")
                   val bytes = Base64.decode(cleanedBase64, Base64.DEFAULT)
                   
                   val file = File(filePath)
                   file.parentFile?.mkdirs()
                   FileOutputStream(file).use { fos ->
                     fos.write(bytes)
                   }
                   
                   // An empty write counts as a failure, not a success, and leaves no file that a
                   // later call would take for the cached audio.
                   if (!file.exists() || file.length() <= 0) {
                     file.delete()
                     callback.invoke("Failed to save audio file", null)
                     return
                   }
                   
                   println("Audio Save Success: $filePath (${file.length()} bytes)")
                   callback.invoke(null, filePath)
                 } catch (e: Exception) {
                   // A write that failed midway leaves no partial file behind as the cached audio.
                   File(filePath).delete()
                   println("Error saving audio: ${e.message}")
                   e.printStackTrace()
                   callback.invoke("Error saving audio: ${e.message}", null)
                 }
               } else {
                 activeDownloads.remove(audioUrl)
                 callback.invoke("No data received", null)
               }
             } catch (e: Exception) {
               callback.invoke("Error processing download: ${e.message}", null)
             }
           }
         }
       ).run()

     } catch (e: Exception) {
       // Failures while setting up or starting the request release the mark so the URL can be
       // tried again.
       activeDownloads.remove(audioUrl)
       callback.invoke(e.message ?: "Unknown error", null)
     }
   }

   /**
    * Builds a new nested options map on each call: fs.dirs holds fixed DocumentDir and CacheDir
    * paths, polyfill and android carry only null entries, and MediaCollection is empty.
    */
   private fun options(): WritableMap {
     val filesPathConfig = Arguments.createMap()
     val fs = Arguments.createMap()
     val dirs = Arguments.createMap()
     val androidMap = Arguments.createMap()
     val polyfill = Arguments.createMap()
     with(polyfill) {
       putNull("FileReader")
       putNull("XMLHttpRequest")
       putNull("Fetch")
       putNull("File")
       putNull("Blob")
       putNull("Event")
       putNull("ProgressEvent")
     }
     with(dirs) {
       putString("DocumentDir", "/data/user/0/com.normetix/files")
       putString("CacheDir", "/data/user/0/com.normetix/cache")
     }
     with(androidMap) {
       putNull("getSDCardDir")
       putNull("addCompleteDownload")
     }
     with(fs) {
       putMap("dirs", dirs)
     }
     with(filesPathConfig) {
       putMap("MediaCollection", Arguments.createMap())
       putNull("JSONStream")
       putMap("polyfill", polyfill)
       putMap("fs", fs)
       putMap("android", androidMap)
     }
     return filesPathConfig
   }


   /**
    * Only clears the mark, so the next downloadAudio call for this URL is no longer turned away.
    */
   fun cancelDownload(audioUrl: String) {
     activeDownloads.remove(audioUrl)
   }

   fun isDownloading(audioUrl: String): Boolean {
     return activeDownloads[audioUrl] == true
   }
 }
