/*
 * Copies an image file from a filesystem path into the shared MediaStore image collection at
 * JavaScript's request and settles a Promise with the new content URI or an error. saveImage
 * decodes the file into a Bitmap, inserts a MediaStore row, then streams a JPEG into that row. If
 * the stream can't be opened or writing fails with an IOException, the row is deleted so no empty
 * gallery entry remains. Every failure rejects with the code "ERROR" and a message.
 */
package com.normetix

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.io.IOException

class ImageSaverModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val _reactContext: ReactApplicationContext = reactContext

    /**
     * JavaScript finds this module under this name.
     */
    override fun getName(): String {
        return "ImageSaver"
    }

    @ReactMethod
    fun saveImageToGallery(imagePath: String, promise: Promise) {
        // All decoding and writing happen synchronously within this call.
        saveImage(imagePath, promise)
    }

    private fun showPermissionExplanationDialog(promise: Promise) {
        val activity = _reactContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "Current activity is null")
            return
        }

        activity.runOnUiThread {
            val rootView = activity.window.decorView.findViewById<View>(android.R.id.content)
            val snackbar = Snackbar.make(rootView, "为了让您顺利下载、保存和访问文件，我们需要访问您的存储权限。", Snackbar.LENGTH_INDEFINITE)

            // 设置自定义样式
            snackbar.view.apply {
                setBackgroundColor(Color.WHITE) // 白色背景
                snackbar.setTextColor(Color.BLACK) // 黑色文本
                snackbar.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE // 渐隐动画
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 16f // 圆角大小
                    setColor(Color.WHITE) // 白色背景
                }
                layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.TOP
                    topMargin = 100 // 距顶部的距离（可根据需要调整）
                    marginStart = 30 // 左侧距离
                    marginEnd = 30 // 右侧距离
                }
            }

            snackbar.show()

            // 设置5秒后自动消失
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                snackbar.dismiss()
            }, 5000) // 5秒后消失
        }
        val requestCode = 200
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }

   /**
    * BitmapFactory.decodeFile returns null when the file is missing or can't be decoded;
    * exceptions are logged and also end as null, so callers need only the null check.
    */
   private fun getBitmapFromPath(imagePath: String): Bitmap? {
       var bitmap: Bitmap? = null
       try {
           // 使用 imagePath 加载图片
           bitmap = BitmapFactory.decodeFile(imagePath)
       } catch (e: Exception) {
           e.printStackTrace()
       }
       return bitmap
   }

    private fun saveImage(imagePath: String, promise: Promise) {
        val bitmap: Bitmap? = getBitmapFromPath(imagePath)

        // Rejects before any MediaStore row is created, so a bad path leaves nothing behind.
        if (bitmap == null) {
            promise.reject("ERROR", "Failed to load image from path: $imagePath")
            return
        }

        val contentValues = ContentValues().apply {
            // The millisecond timestamp makes the name differ between saves; the image is always
            // re-encoded as JPEG, whatever its source format, so any transparency is lost.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists from Android 10 (Q) and files the image under Pictures; on
                // older versions the column is left out.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }

        // insert returns null when the provider can't create the row, which the next check turns
        // into a rejection.
        val uri: Uri? = reactApplicationContext.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )

        if (uri == null) {
            promise.reject("ERROR", "Failed to create URI for image")
            return
        }

        try {
            // use closes the stream after the block, even when an exception is thrown;
            // openOutputStream can return null, which the block handles.
            reactApplicationContext.contentResolver.openOutputStream(uri).use { outputStream ->
                if (outputStream != null) {
                    // Quality 100 is the highest JPEG quality setting; the promise resolves with a
                    // message string that contains the content URI.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    promise.resolve("Image saved to gallery: $uri")
                } else {
                    // Deletes the row that was just inserted so the gallery isn't left with an
                    // entry that has no image data.
                    reactApplicationContext.contentResolver.delete(uri, null, null)
                    promise.reject("ERROR", "Failed to open output stream")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // The same cleanup for an IOException during writing, followed by a rejection carrying
            // the exception message.
            reactApplicationContext.contentResolver.delete(uri, null, null)
            promise.reject("ERROR", "Failed to save image: ${e.message}")
        }
    }
}
