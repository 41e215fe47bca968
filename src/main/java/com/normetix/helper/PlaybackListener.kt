package com.normetix.helper

/**
 * 音频播放事件监听接口
 *
 * 定义播放事件的处理方法，用于接收播放过程中的关键事件回调。
 *
 * ## 使用示例
 * ```kotlin
 * audioHelper.startPlayer(path, object : PlaybackListener {
 *     override fun onPlayComplete() {
 *         // 播放完成，更新UI或触发下一步操作
 *     }
 *     override fun onError(message: String) {
 *         // 显示错误提示
 *         Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
 *     }
 * })
 * ```
 *
 * @see AudioPlayerHelper
 */
interface PlaybackListener {
    /**
     * 播放完成事件回调
     *
     * 当音频播放自然完成（播放到文件末尾）时触发。
     * 注意：主动调用 [AudioPlayerHelper.stopPlayer] 不会触发此回调。
     */
    fun onPlayComplete()

    /**
     * 播放错误事件回调
     *
     * 当播放过程中发生错误时触发，包括文件不存在、格式不支持、播放器异常等。
     *
     * @param message 错误描述信息，可直接用于显示给用户
     */
    fun onError(message: String)
}
