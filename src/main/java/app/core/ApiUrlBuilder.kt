/*
 * Turns an API path into an absolute URL on the base origin, allowing /v3/, /v2/account/ and a
 * fixed set of /v4 paths.
 */
package app.core

import java.net.URL

internal object ApiUrlBuilder {
    val baseUrl: URL by lazy(BaseUrlProvider)

    fun buildUrl(path: String): URL {
        UrlGuard.checkServicePath(path)
        val launchPath = path == "/v4/store/catalog" || path == "/v4/launch/begin" ||
            path.matches(Regex("/v4/launch/[0-9a-f]{32}/(complete|module|start|close)"))
        require(!(
            (!launchPath && !path.startsWith("/v3/") && !path.startsWith("/v2/account/")) ||
                path.startsWith("//") || ".." in path || '\\' in path))
        // /v4 paths are moved under /v3/store/v4/, e.g. /v4/launch/begin becomes
        // /v3/store/v4/launch/begin.
        val targetPath = if (launchPath)
            "/v3/store/v4/" + path.removePrefix("/v4/") else path
        val url = URL(baseUrl, targetPath)
        // Rejects any result resolving to another scheme or host.
        require(url.protocol == baseUrl.protocol && url.authority == baseUrl.authority)
        return url
    }
}
