package com.valdano.intent.sdk.api

/**
 * Thrown when the SDK is used before ObjectFactory.init(context)
 */
class PhonePeInitException : Exception("SDK is not initialised, call ObjectFactory.init(context) first")
