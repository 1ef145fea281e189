package app.core

/** The update source AppUpdater checks; null stops it from checking. */
object InstanceHolder {
    @Volatile var target: AttestationSource<HostUpdate?, HostUpdate>? = CatalogUpdateSource()
}
