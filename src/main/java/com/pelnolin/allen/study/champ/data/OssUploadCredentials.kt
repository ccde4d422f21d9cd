package com.pelnolin.allen.study.champ.data

/**
 * Where one upload goes. The /uploads/oss-credentials reply gives a presigned PUT uploadUrl and the
 * fileUrl it is then served at; the /media/oss-sts reply gives STS credentials for objectKey in
 * bucket at endpoint, later served at publicUrl. Fields the reply lacks stay null.
 */
data class OssUploadCredentials(
    val uploadUrl: String? = null,
    val fileUrl: String? = null,
    val accessKeyId: String? = null,
    val accessKeySecret: String? = null,
    val securityToken: String? = null,
    val expiration: String? = null,
    val bucket: String? = null,
    val endpoint: String? = null,
    val objectKey: String? = null,
    val publicUrl: String? = null,
)
