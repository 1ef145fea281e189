package app.core

/**
 * مؤقّت إغلاق تلقائي بمهلة بين 1 و5 ثوانٍ.
 *
 * يعتمد على الوقت الذي يمرّره المستدعي في كل استدعاء بدل مؤقّت داخلي.
 */
class Cooldown(private val intervalMs: Long = 5000) {
    init {
        require(intervalMs in 1000..5000)
    }

    private var startedAt: Long = -1

    private var dismissed = false

    fun start(nowMs: Long) {
        // Runs once per instance, and there is no reset.
        check(startedAt == -1L && !dismissed && nowMs >= 0)
        startedAt = nowMs
    }

    /**
     * يفحص انتهاء المهلة؛ رجوع الوقت إلى ما قبل البدء يُعدّ انتهاءً أيضًا.
     * @return true إذا انتهت المهلة الآن أو كانت منتهية من قبل.
     */
    fun checkExpired(nowMs: Long): Boolean {
        if (dismissed) return true

        if (startedAt == -1L) return false
        // Expiry is sticky. With interval 5000 and start 1000 it expires at 6000, and any time
        // below 1000 also expires it.
        if (nowMs < startedAt || nowMs - startedAt >= intervalMs) {
            dismissed = true
        }
        return dismissed
    }

    /**
     * يُجدّد مهلة الإغلاق لتُحسب من اللحظة الحالية.
     * لا شيء يُفعَل إذا لم يكن المؤقّت بدأ بعد، أو انتهت مهلته.
     *
     * @return true إذا مُدّدت المهلة، false إن لم تُمدّد.
     */
    fun refresh(nowMs: Long): Boolean {
        if (startedAt == -1L) return false
        // An expired timer is never revived.
        if (checkExpired(nowMs)) return false
        startedAt = nowMs
        return true
    }
}
