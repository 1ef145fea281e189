package app.core

/** The base64url and SHA-256 helpers of PayloadCodec, under the name some callers use. */
typealias CodecUtils = PayloadCodec
