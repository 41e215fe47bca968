/*
 * Runs audio recording as a foreground service. onCreate fixes a timestamped .pcm path under the
 * documents audio directory, creates the notification channel and enters the foreground. Each
 * start command then begins recording to that path. Progress from the recorder is rebroadcast as
 * an intent carrying the path and duration, and destroying the service stops the recorder and
 * drops it.
 */
package com.normetix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import unnamed.AudioRecorderManager

class RecordingService : Service() {
  private var audioRecorderManager: AudioRecorderManager? = null
  private lateinit var outputFilePath: String
  private val channelId = "RecordingServiceChannel"

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    println("startRecordingServicestartService4")
    val fileUtils = FileUtils(this)
    val audioDirectory = "${fileUtils.dirs.documentDir}/audio"
    // The path is chosen once per service instance, so repeated start commands write to the same
    // file. A recreated service gets a new millisecond timestamp.
    outputFilePath = "$audioDirectory/${System.currentTimeMillis()}.pcm"

    createNotificationChannel()
    startForegroundService()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startRecording()
    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // again and so picks a new file.
    return START_STICKY
  }

  override fun onDestroy() {
    stopRecording()
    super.onDestroy()
  }

  private fun createNotificationChannel() {
    // Notification channels exist only from Android O, and earlier versions post the notification
    // without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val serviceChannel = NotificationChannel(
        channelId,
        "Recording Service Channel",
        NotificationManager.IMPORTANCE_DEFAULT
      )
      val manager = getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(serviceChannel)
    }
  }

  private fun startForegroundService() {
    val notificationIntent = Intent()
    val pendingIntent = PendingIntent.getActivity(
      this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
    )

    val notification: Notification = NotificationCompat.Builder(this, channelId)
      .setContentTitle("Recording Service")
      .setContentText("Recording in progress")
      .setSmallIcon(R.drawable.logo)
      .setContentIntent(pendingIntent)
      .build()

    startForeground(1, notification)
  }

  private fun startRecording() {
    println("startRecordingServicestartService5")
    // A second start command reuses the running manager, which stops its recording first.
    val manager = audioRecorderManager ?: AudioRecorderManager(this)
    audioRecorderManager = manager
    manager.startRecording(outputFilePath) { duration, _ ->
      // 发送数据到 Activity
      sendRecordingDataToActivity(outputFilePath, duration)
    }
  }

  private fun stopRecording() {
    audioRecorderManager?.stopRecording()
    // Clearing the field makes the next startRecording build a fresh manager.
    audioRecorderManager = null
  }

  private fun updateNotification(text: String) {
    val notificationIntent = Intent()
    val pendingIntent = PendingIntent.getActivity(
      this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
    )

    val notification: Notification = NotificationCompat.Builder(this, channelId)
      .setContentTitle("Recording Service")
      .setContentText(text)
      .setSmallIcon(R.drawable.logo)
      .setContentIntent(pendingIntent)
      .build()

    val manager = getSystemService(NotificationManager::class.java)
    manager.notify(1, notification)
  }

  private fun sendRecordingDataToActivity(filePath: String, duration: Long) {
    // Any receiver registered for this action gets the file path and the duration.
    val intent = Intent("com.example.RECORDING_DATA")
    intent.putExtra("filePath", filePath)
    // Integer division truncates, so 2999 becomes 2.
    intent.putExtra("duration", duration / 1000) // 转换为秒
    sendBroadcast(intent)
  }
}
