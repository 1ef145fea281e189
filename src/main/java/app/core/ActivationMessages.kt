package app.core

/**
 * Texts for the error codes the service sends during phone activation (host enrollment and
 * confirmation) and the free trial. null for a code with no text here.
 */
object ActivationMessages {
    private val messages = mapOf(
        "app_update_required" to "حدّث التطبيق لتفعيل الهاتف.",
        "phone_confirmation_expired" to "انتهت صلاحية الكود. اطلب كودًا جديدًا.",
        "phone_confirmation_locked" to "اتقفل الكود بعد المحاولات الخاطئة. اطلب كودًا جديدًا.",
        "phone_confirmation_rejected" to "تم رفض طلب تفعيل الهاتف. اطلب كودًا جديدًا.",
        "phone_confirmation_replaced" to "تم استبدال الكود. اطلب كودًا جديدًا.",
        "phone_confirmation_not_found" to "طلب التأكيد غير متاح. اطلب كودًا جديدًا.",
        "phone_confirmation_consumed" to "تم استخدام التصريح. تابع للتحقق من تفعيل الهاتف.",
        "phone_confirmation_rate_limited" to "محاولات كتير. انتظر قبل طلب كود جديد.",
        "host_approval_pending" to "الجهاز الجديد في انتظار موافقة الإدارة",
        "account_device_mismatch" to "هذا الحساب مسجل على هاتف آخر. تواصل مع البائع.",
        "trial_disabled" to "التجارب المجانية متوقفة حاليًا.",
        "trial_device_used" to "استخدمت كل التجارب المجانية على هذا الهاتف.",
        "trial_cooldown" to "تجربتك الجاية بعد شوي.",
        "trial_daily_limit" to "خلصت التجارب المجانية لليوم.",
        "trial_rate_limited" to "محاولات كثيرة — انتظر قليلًا ثم جرّب.",
        "trial_android_unsupported" to "التجربة المجانية لهواتف أندرويد 13 وفوق فقط.",
    )

    fun messageFor(code: String): String? = messages[code]
}
