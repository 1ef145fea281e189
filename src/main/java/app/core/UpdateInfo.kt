package app.core

/** The catalog's name for an available update: version code, version name, size and SHA-256. */
typealias UpdateInfo = HostUpdate
