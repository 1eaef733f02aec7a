/*
 * Holds the configured Ktor client, exposed only within the module.
 */
package io.valnevo.network

import io.ktor.client.HttpClient

class HttpClientWrapper(internal val client: HttpClient)
