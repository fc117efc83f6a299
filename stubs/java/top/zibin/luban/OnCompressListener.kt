/*
 * Stand-in for the Luban image compressor's listener (no registry serves Luban).
 */
package top.zibin.luban

import java.io.File

interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File)
    fun onError(e: Throwable)
}
