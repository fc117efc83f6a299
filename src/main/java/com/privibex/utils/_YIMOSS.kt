/*
 * Uploads local files to an Alibaba Cloud OSS bucket and builds snapshot URLs for stored videos.
 * configure must run first. It builds the OSSClient from STS credentials and keeps the endpoint,
 * bucket and optional CDN prefix that upload later uses to form the public URL. upload asks the
 * app server to approve the size, writes the object under a random key, and confirms the URL with
 * the server before it calls onFinish once with either a URL or a message.
 */
package com.privibex.utils

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.privibex.model._YIMSDK
import java.io.File
import java.util.UUID

class _YIMOSS {
    private var client: OSSClient? = null
    private var endpoint: String = ""
    private var bucket: String = ""
    private var cdnPath: String? = null

    /**
     * Appends the OSS video/snapshot parameters after a "?", so videoUrl should carry no query of
     * its own; intervalMillis is the moment of the frame (t_, one second by default) and w_0 keeps
     * the video's own width.
     */
    fun buildSnapshotUrl(videoUrl: String, intervalMillis: Int = 1000): String {
        return "${videoUrl}?x-oss-process=video/snapshot,w_0,t_${intervalMillis},m_fast,f_jpg,ar_auto"
    }
    fun configure(configure: Map<String, Any?>?) {
        if (configure == null) {
            return;
        }
        // Any?.toString() turns a missing key into the text "null", so the endpoint, the bucket
        // and the three credentials are never Kotlin null; only cdnPath keeps a real null, which
        // upload reads as "no CDN".
        this.endpoint = configure["ossEndpoint"].toString()
        this.bucket = configure["bucketName"].toString()
        this.cdnPath = if(configure["cdnPath"] == null) null else  configure["cdnPath"].toString()
        val accessKey = configure["accessKey"].toString()
        val accessSecret = configure["accessSecret"].toString()
        val securityToken = configure["secureToken"].toString()

        val conf = ClientConfiguration()
        this.client =
            OSSClient(_YIMSDK.context, this.endpoint, OSSStsTokenCredentialProvider(accessKey, accessSecret, securityToken), conf)
    }


    fun getOssEndpoint(): String? {
        return endpoint;
    }

    fun getCdnPath(): String? {
        return cdnPath;
    }


    // Asks the server for an upload slot, puts the file into the bucket and reports the public URL back.
    fun upload(
        filePath: String,
        dir: String,
        onProgress: ((Long, Long) -> Unit)?,
        onFinish: ((Boolean, String?, String?) -> Unit)?
    ) {
        if (client == null) {
            if (onFinish != null) {
                onFinish(false, null, "can not upload file")
            }
            return;
        }
        // The size is sent in whole kilobytes, truncated and at least 1: 500 bytes gives 0.49 and
        // becomes 1, and 5000 bytes gives 4.88 and becomes 4.
        val filesizeInKb: Double =(File(filePath).length() / 1024.0)
        val sizeInt = if (filesizeInKb < 1) 1 else {
            filesizeInKb.toInt()
        }

        _YIMSDK.server.emit("prepareFileUpload", mapOf("sizeKB" to sizeInt)) { success, _, _, message ->
            if (success == false) {
                if (onFinish != null) {
                    onFinish(false,null,message)
                }
                return@emit
            }

            val uuid = UUID.randomUUID().toString()
            // This holds only the text after the last dot of the last path segment, which is the
            // extension: "/a/b/clip.mp4" gives "mp4", and a name without a dot is used whole.
            val extension = filePath.split("/").last().split(".").last()
            val objectKey = "yim/client/${dir}/android_${uuid.replace("-", "")}.${extension}"
            val put = PutObjectRequest(bucket, objectKey, filePath)

            put.progressCallback = OSSProgressCallback<PutObjectRequest> { _, currentSize, totalSize ->
                if (onProgress != null) {
                    onProgress(
                        currentSize,
                        totalSize
                    )
                }
            }
            val meta = ObjectMetadata()

            // Forbidding overwrite makes a key collision fail instead of replacing another file,
            // and public-read lets the URL built in onSuccess be fetched without signing.
            meta.setHeader("x-oss-forbid-overwrite", true)
            meta.setHeader("x-oss-object-acl", "public-read")
            meta.setHeader("x-oss-storage-class", "Standard")
            put.metadata = meta;

            client!!.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                    val url = if(getCdnPath() != null) "${getCdnPath()}/${objectKey}" else "https://${put.bucketName}.${getOssEndpoint()}/${objectKey}"
                    _YIMSDK.server.emit("finishFileUpload", mapOf("url" to url)) { isSuccess, _, _, message ->
                        if (isSuccess) {
                            onFinish?.invoke(true,url,null)
                        } else {
                            onFinish?.invoke(false, null, message)
                        }
                    }
                }

                // Both exceptions are dropped, so a failed put reaches onFinish with neither a URL
                // nor a message.
                override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    if (onFinish != null) {
                        onFinish(false, null, null)
                    }
                }
            })
        }
    }
}
