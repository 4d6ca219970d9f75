/*
 * Reasons passed with hideLinkButton when the link button goes away.
 */
package com.valdano.intent.sdk.api.ppeOptions.models

enum class LinkButtonHideReason { INVALID_CONSENT_URL, PPE_APP_NOT_FOUND_TO_HANDLE_INTENT, OPTIONS_READY }
