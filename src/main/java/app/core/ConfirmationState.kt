package app.core

/** Status of a phone confirmation request as /v3/host/confirmation reports it. */
enum class ConfirmationState {
    PENDING,
    CONFIRMED,
    EXPIRED,
    LOCKED,
    REJECTED,
    CONSUMED,
    REPLACED,
}
