package app.core

/** Something that can be switched on and off, such as the error frame of a login field. */
interface Toggle {
    var enabled: Boolean
}
