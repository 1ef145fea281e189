/*
 * Keeps one loaded value keyed by a snapshot, and reloads whenever a fresh snapshot no longer
 * equals the cached one.
 */
package app.core

/** Caches the last loaded value together with the snapshot it was loaded for. */
class ComputedCache {
    private var cached: Pair<Any?, Any?>? = null

    @Synchronized
    fun <S : Any?, T : Any?> getOrLoad(
        snapshot: () -> S,
        load: (S) -> T
    ): T {
        try {
            val value = snapshot()
            // Equality, not identity, decides a hit.
            cached?.takeIf { it.first == value }?.let {
                @Suppress("UNCHECKED_CAST")
                return it.second as T
            }
            cached = null
            val loaded = load(value)
            // The snapshot is taken again after loading. If it changed, check throws and the catch
            // clears the cache, so the result is not kept.
            check(snapshot() == value) { "تغيرت اللعبة أثناء الفحص" }
            cached = value to loaded
            return loaded
        } catch (failure: Throwable) {
            cached = null
            throw failure
        }
    }
}
