/*
 * Another name for ApiResponse.
 */
package result

typealias ApiResult = network.ApiResponse
