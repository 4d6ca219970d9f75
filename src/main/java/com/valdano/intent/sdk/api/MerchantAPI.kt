package com.valdano.intent.sdk.api

/**
 * Marks a call that a merchant app makes
 */
@MustBeDocumented
annotation class MerchantAPI
