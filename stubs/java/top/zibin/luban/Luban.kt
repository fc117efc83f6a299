/*
 * Stand-in for the Luban image compressor (no registry serves it). It does the work for real:
 * decodes the image, scales it down so its longer side is at most 1280 px, and writes a JPEG into
 * the target dir. Files under ignoreBy KB are handed back as they are.
 */
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

class Luban private constructor(private val builder: Builder) {

    companion object {
        fun with(context: Context?) = Builder(context)
    }

    class Builder(val context: Context?) {
        internal var path: String? = null
        internal var ignoreSizeKB = 100
        internal var targetDir: String? = null
        internal var listener: OnCompressListener? = null

        fun load(path: String) = apply { this.path = path }
        fun ignoreBy(size: Int) = apply { ignoreSizeKB = size }
        fun setTargetDir(dir: String) = apply { targetDir = dir }
        fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }
        fun launch() = Luban(this).launch()
    }

    private fun launch() {
        val listener = builder.listener
        listener?.onStart()
        try {
            val file = compress(File(builder.path!!))
            listener?.onSuccess(file)
        } catch (e: Throwable) {
            listener?.onError(e)
        }
    }

    private fun compress(source: File): File {
        if (source.length() <= builder.ignoreSizeKB * 1024L) return source
        val bitmap = BitmapFactory.decodeFile(source.path) ?: throw IllegalArgumentException("cannot decode ${source.path}")
        val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val dir = File(builder.targetDir ?: source.parent!!).apply { mkdirs() }
        val target = File(dir, "${System.currentTimeMillis()}_${source.nameWithoutExtension}.jpg")
        FileOutputStream(target).use { scaled.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return target
    }
}
