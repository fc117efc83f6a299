/*
 * Compresses media files. Images are re-saved as JPEG in cacheDir and then shrunk by Luban into
 * filesDir/compress/image. Videos are transcoded to MP4 under the external video_compress
 * directory, where video thumbnails are also written. The compress methods report their result
 * path through onFinish instead of returning it.
 */
package com.privibex.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.privibex.model._YIMSDK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

internal object _YIMCompress {

    /**
     * BitmapFactory returns null for an undecodable file, so the compress call then throws; that
     * exception, like any other, is caught and the original path is returned.
     */
    private fun saveJpegToCache(imagePath: String) : String {
        try {
            val bitmap = BitmapFactory.decodeFile(imagePath)
            val file = File("${_YIMSDK.context!!.cacheDir}/${System.currentTimeMillis()}.jpg")
            file.createNewFile();
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return file.path
        }catch (e : Exception) {

        }
        return imagePath
    }

    fun compressImage(imagePath: String, onFinish : (String)->Unit) {
        val srcFile = File(imagePath)
        // GIFs skip compression so their frames are kept; the extension check is lowercased, so
        // "a.GIF" also passes through unchanged.
        if (srcFile.path.getFileExtension() == "gif") {
            onFinish(srcFile.path)
            return
        }
        val cache = saveJpegToCache(srcFile.path)
        // ignoreBy(100) sets Luban's size threshold below which files are not compressed; onError
        // hands back the JPEG cache copy, not the source.
        Luban.with(_YIMSDK.context).load(cache).ignoreBy(100)
            .setTargetDir(getFilesSubdirectory("compress/image")).setCompressListener(object :
                OnCompressListener {
                override fun onStart() {

                }
                override fun onSuccess(file: File) {
                    onFinish(file.path)
                }
                override fun onError(e: Throwable) {
                    onFinish(cache)
                }
            }).launch()
    }
    fun compressVideo(videoPath: String,onFinish : (String)->Unit) {
        val path : String = _YIMSDK.context!!.getExternalFilesDir("video_compress")!!.absolutePath;
        @SuppressLint("SimpleDateFormat")
        val df = SimpleDateFormat("yyyy-MM-dd hh-mm-ss")
        val format = df.format(Date())
        // Joining the timestamp with the source path's hashCode keeps names apart when two
        // different videos start in the same second.
        val savePath : String = path + File.separator + "VID_" + format + videoPath.hashCode() + ".mp4"
        Transcoder.into(savePath)
            .addDataSource(videoPath)
            .setAudioTrackStrategy(DefaultAudioStrategy.builder().channels(DefaultAudioStrategy.CHANNELS_AS_INPUT).sampleRate(DefaultAudioStrategy.SAMPLE_RATE_AS_INPUT).build())
            .setVideoTrackStrategy(DefaultVideoStrategy.Builder().keyFrameInterval(DefaultVideoStrategy.DEFAULT_KEY_FRAME_INTERVAL).bitRate(3686400L).frameRate(DefaultVideoStrategy.DEFAULT_FRAME_RATE).build())
            .setListener(object : TranscoderListener {
                override fun onTranscodeProgress(progress: Double) {
                }
                override fun onTranscodeCompleted(successCode: Int) {
                    // Nothing is written when no transcoding was needed: the source goes on as it is.
                    onFinish(if (successCode == Transcoder.SUCCESS_NOT_NEEDED) videoPath else savePath)
                }
                override fun onTranscodeCanceled() {
                }
                override fun onTranscodeFailed(exception: Throwable) {
                    onFinish(videoPath)
                }
            })
            .transcode()
    }


    fun extractVideoThumbnail(filePath: String): String {
        val media =  MediaMetadataRetriever()
        val image = try {
            media.setDataSource(filePath)
            media.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)!!
        } finally {
            media.release()
        }
        // 指定的缓存路径
        val videoCompressPath  = _YIMSDK.context!!.getExternalFilesDir("video_compress")
        if (videoCompressPath != null && !videoCompressPath.exists()) {
            videoCompressPath.mkdirs()
        }
        // 获取缩略图
        val baos = ByteArrayOutputStream() //字节数组输出流
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        image.recycle()
        // 获取视频原名
        val startIndex: Int = filePath.lastIndexOf('/')
        val endIndex: Int = filePath.lastIndexOf('.')
        val videoName: String = filePath.substring(startIndex, endIndex)
        // 生成缩略图
        val imageFile = File(videoCompressPath, "$videoName.jpg")
        try {
            // An existing thumbnail of the same name is replaced; write errors are ignored and the
            // path is returned either way.
            if (imageFile.exists()) {
                imageFile.delete()
            }
            imageFile.createNewFile()
            imageFile.writeBytes(baos.toByteArray())
        }catch (e : Exception) {

        }
        return imageFile.path

    }

    // 取文件名最后一个 "." 之后的扩展名（小写）
    fun String.getFileExtension(): String {
        // This takes the text after the last dot of the last path segment; a name without a dot
        // comes back whole, for example "IMG.GIF" becomes "gif".
        return split("/").last().split(".").last().lowercase(Locale.getDefault())
    }

    // 返回 filesDir 下的子目录路径，不存在时创建
    fun getFilesSubdirectory(dirName: String): String {
        val dirPath = "${_YIMSDK.context!!.filesDir}/$dirName/"
        if (!File(dirPath).exists()) {
            File(dirPath).mkdirs()
            return dirPath
        }
        return dirPath
    }


}
