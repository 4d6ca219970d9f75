/*
 * Outcomes passed to onUnlinkResult after an unlink attempt.
 */
package com.valdano.intent.sdk.api.ppeOptions.models

enum class UnlinkResultCode { SUCCESS, API_FAILED, API_TIME_OUT, APP_COMM_FAILED }
