package app.core

/** The update source AppUpdater checks; null stops it from checking. */
object UpdateSourceHolder {
    @Volatile var updateSource: AttestationSource<HostUpdate?, HostUpdate>? = CatalogUpdateSource()
}
