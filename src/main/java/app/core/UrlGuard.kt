package app.core

/** String checks on the service origin and on API paths, before either is turned into a URL. */
object UrlGuard {
    private val originPattern = Regex("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?/?")
    private val pathPattern = Regex("/[A-Za-z0-9._/-]*")

    /** Accepts only a bare https origin: host and optional port, no user info, path or query. */
    fun checkServiceOrigin(origin: String) {
        require(originPattern.matches(origin)) { "عنوان الخدمة غير صالح" }
    }

    /** Accepts only an absolute path of letters, digits, '.', '_', '-' and '/'. */
    fun checkServicePath(path: String) {
        require(pathPattern.matches(path)) { "مسار الطلب غير صالح" }
    }
}
