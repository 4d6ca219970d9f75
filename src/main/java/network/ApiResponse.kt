/*
 * A server reply's body and whether its status was 2xx.
 */
package network

data class ApiResponse(val body: String, val success: Boolean)
