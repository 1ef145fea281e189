/*
 * Reads the base URL from the "neonhub.service.origin" setting (a system property, for a run or a
 * test on this machine) or else from SignatureDecoder.thirdKey, and accepts it only as a bare https origin
 * with no user info, query, fragment or path beyond a slash.
 */
package app.core

import java.net.URL

internal object BaseUrlProvider : () -> URL {
    override fun invoke(): URL {
        val origin = System.getProperty("neonhub.service.origin") ?: SignatureDecoder.thirdKey

        require(origin.isNotBlank()) { "خدمة المحرك لم تُضبط بعد" }
        UrlGuard.checkServiceOrigin(origin)
        val url = URL(origin)
        require(url.userInfo == null && url.ref == null && url.query == null && url.path in setOf("", "/"))
        require(url.protocol == "https")
        return url
    }
}
