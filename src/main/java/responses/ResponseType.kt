/*
 * Reply types; fromString throws IllegalArgumentException for an unknown name.
 */
package responses

enum class ResponseType {
    CONSENT_NOT_GRANTED, SAVED_INSTRUMENTS, ERROR;

    companion object {
        fun fromString(type: String) = valueOf(type)
    }
}
