/*
 * Keeps one process-wide Arabic-or-English switch and uses it to pick the views' layout direction
 * and to turn Arabic UI text into English. Until loadLanguage runs, the switch stays at Arabic.
 * setLanguage flips the switch and stores the choice under the "lang" key of the "cyber-ui"
 * preferences, and loadLanguage reads that key back on a later start. translate reads the same
 * switch. With Arabic on it returns text unchanged. Otherwise it tries the exact-text table, then
 * the prefix list, and finally returns the input as it came.
 */
package app.core

import android.content.Context
import android.view.View
import java.util.Locale

object LanguageManager {
    /** يبدأ بالعربية، ثم يُستبدل بالاختيار المحفوظ أو بلغة الجهاز عند التحميل. */
    @Volatile private var arabicEnabled: Boolean = true

    /** The views' layout direction: right to left while Arabic is on. */
    val layoutDirection: Int
        get() = if (arabicEnabled) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    /**
     * Same state as layoutDirection, as a Boolean for callers that branch on it.
     */
    val isArabic: Boolean
        get() = arabicEnabled

    /**
     * Turns the stored choice into the switch. "ar" gives Arabic and "en" gives English. Any other
     * stored value, or no stored value (null), falls back to the default locale's language code.
     * For example, with nothing stored and a locale language of "ar", Arabic is on; with "fr",
     * English is on. The derived value is not written back, so the locale keeps deciding on every
     * load until setLanguage stores an explicit choice.
     */
    fun loadLanguage(context: Context) {
        // The file name "cyber-ui" and key "lang" must stay identical to the ones in setLanguage.
        // If either is changed in only one place, the saved choice is silently ignored and the
        // locale fallback takes over. MODE_PRIVATE keeps the file to this app's own user id.
        val saved = context.getSharedPreferences("cyber-ui", Context.MODE_PRIVATE).getString("lang", null)
        // Matching is against exact strings only, so a stored "AR" or "ar-EG" is treated like a
        // missing value and goes to the locale check. Locale.language is the bare language code
        // without region, so any Arabic regional locale compares equal to "ar".
        arabicEnabled = when (saved) {
            "ar" -> true
            "en" -> false
            else -> Locale.getDefault().language == "ar"
        }
    }

    /**
     * Changes the language for the whole process and remembers it for later starts. Anything that
     * already read layoutDirection, isArabic or a translated string keeps its old value until it
     * reads again, because this method only updates the flag and notifies no one. Calling it twice
     * with the same value just rewrites the same preference.
     */
    fun setLanguage(context: Context, arabic: Boolean) {
        // The flag is set before the preference write is queued. The new language therefore takes
        // effect in translate and layoutDirection as soon as this call returns, even if the write
        // to disk has not finished yet.
        arabicEnabled = arabic
        // apply() writes in the background and reports no result, so a failed write goes
        // unnoticed. The in-memory flag stays correct for this run, and loadLanguage on the next
        // start would then see the previous value or none.
        context.getSharedPreferences("cyber-ui", Context.MODE_PRIVATE)
            .edit()
            .putString("lang", if (arabic) "ar" else "en")
            .apply()
    }

    /** يترجم النص العربي إلى الإنجليزية عند إيقاف العربية: مطابقة كاملة أولًا ثم حسب البادئة. */
    fun translate(value: String?): String {
        // A null input gives an empty string, so callers can pass nullable text and always get a
        // non-null String back.
        val source = value ?: return ""
        // Both tables are keyed by Arabic text, so Arabic mode skips them entirely and returns the
        // input unchanged, whatever language it is in.
        if (arabicEnabled) return source
        // An exact match is checked before any prefix, and that order decides some results. "تشغيل
        // اللعبة" is a key in TEXT and also starts with the prefix "تشغيل ". The lookup here
        // returns "Play Game" before the prefix rule could produce "Play " followed by the
        // untranslated rest. A mapped value may be empty: "منذ" maps to "", so an empty string is
        // returned.
        TEXT[source]?.let { return it }
        // Prefixes are tried in list order, and the first one the text starts with wins. Only the
        // prefix is replaced. The remainder is appended exactly as it was and is not looked up
        // again. For example, "رقم الجهاز: 1234" becomes "Device ID: 1234", and "فتح" followed by
        // a space and any unlisted name becomes "Open " plus that same Arabic name.
        for ((prefix, replacement) in PREFIXES) {
            // substring(prefix.length) keeps everything after the matched prefix, including the
            // text right after the prefix's trailing space. Each English replacement also ends in
            // a space, so the joined result keeps a single separator.
            if (source.startsWith(prefix)) return replacement + source.substring(prefix.length)
        }
        // Text found in neither table comes back unchanged, so it stays in Arabic even while
        // English is selected. Combined strings are treated the same way: "منذ 5 د" equals no key
        // and starts with no listed prefix, so the entries for "منذ" and "د" do not apply to it.
        return source
    }

    /**
     * Each prefix includes its trailing space. A bare word such as "تشغيل" therefore never matches
     * a prefix; it is found only as its own exact key in TEXT, which maps it to "Play". Because
     * exact keys are checked first, "تجربتك الجاية بعد شوي." becomes "Your next trial is a little
     * later." rather than "Your next trial in " plus the Arabic tail. No entry here is a prefix of
     * another, so the list order does not currently change which prefix matches.
     */
    private val PREFIXES = listOf(
        "النسخة المدعومة " to "Supported version ",
        "رقم الجهاز: " to "Device ID: ",
        "تعذر الوصول للسيرفر " to "Can't reach the server ",
        "تعذر إرسال بيانات النسخة " to "Couldn't send version data ",
        "تعذر إكمال الطلب بأمان " to "Couldn't complete the request safely ",
        "مرحبًا بك " to "Welcome ",
        "تجربتك الجاية بعد " to "Your next trial in ",
        "تشغيل " to "Play ",
        "فتح " to "Open ",
    )

    /**
     * Keys must match the input character for character: diacritics, emoji, the doubled space in
     * "🎁  جرّب مجانًا", embedded \n line breaks, the single ellipsis character and final periods
     * all count. That is why, for example, "التجارب المجانية متوقفة حاليًا" appears twice, with
     * and without a final period. Both variants map to English of the same shape. With mapOf, a
     * repeated key keeps the last value. Several different Arabic keys may share one English
     * value, as "الإشعارات" and "التنبيهات" both do with "Notifications". Some English values drop
     * part of the source meaning, such as the entry that maps to just "Coming soon".
     */
    private val TEXT = mapOf(
        "نفّذ المهمة هناك، وارجع هنا بعدها" to "Do the task there, then come back here",
        "تعذّر فتح الرابط. حاول مرة ثانية." to "Couldn't open the link. Try again.",
        "ما كمّلت المهمة 🙂 اضغط الزر فوق ونفّذها، وبعدها يظهر زر الاستلام" to "You didn't finish the task 🙂 Tap the button above and do it, then the claim button appears",
        "اشترِ CYBER BALL" to "Buy CYBER BALL",
        "ادفع فقط لمن يظهر هنا. CYBER BALL ما يطلب كلمة سرك أبدًا." to "Only pay the sellers listed here. CYBER BALL never asks for your password.",
        "جارٍ التحميل…" to "Loading…",
        "دولتك" to "Your country",
        "كل العالم" to "Worldwide",
        "طريقة الدفع" to "Payment method",
        "الكل" to "All",
        "ما فيه موزع لهذا الاختيار — جرّب «كل العالم» أو طريقة ثانية" to "No seller for this choice — try “Worldwide” or another method",
        "‹ اسحب للمزيد ›" to "‹ swipe for more ›",
        "تيليجرام" to "Telegram",
        "واتساب" to "WhatsApp",
        "طرق أخرى +" to "Other methods +",
        "جميع الطرق" to "Any method",
        "سوبر كي العراق" to "SuperKey Iraq",
        "فودافون كاش" to "Vodafone Cash",
        "انستاباي" to "InstaPay",
        "تم ✓ أعطني الهدية" to "Done ✓ Give me the gift",
        "اضغط الزر فوق، وبعدها يتفعّل زر الاستلام" to "Tap the button above, then the claim button turns on",
        "تمام! اضغط الزر عشان تاخد هديتك" to "Great! Tap the button to get your gift",
        "حسنًا" to "OK",
        "تعذر تسجيل الدخول" to "Couldn't sign in",
        "تعذر بدء التجربة. اضغط «جرّب مجانًا» مرة ثانية." to "Couldn't start the trial. Tap “Try for free” again.",
        "انتهت تجربتك المجانية" to "Your free trial has ended",
        "لو عندك تجربة ثانية، اضغط «جرّب مجانًا» مرة ثانية. أو اشترك الآن من موزّع دولتك." to "If you have another trial, tap “Try for free” again. Or subscribe now from a seller in your country.",
        "🛒 اشترِ الآن" to "🛒 Buy now",
        "🛒 اشترِ — الموزعين وطرق الدفع" to "🛒 Buy — sellers and payment methods",
        "جارٍ تجهيز تجربتك المجانية…" to "Getting your free trial ready…",
        "تعذر الاتصال. تحقق من الإنترنت وحاول مجددًا." to "Couldn't connect. Check your internet and try again.",
        "أو نفّذ المهمة وخذها الحين لو مسموح." to "Or do the task and get it now, if allowed.",
        "🎁 نفّذ المهمة" to "🎁 Do the task",
        "التجارب المجانية متوقفة حاليًا" to "Free trials are paused right now",
        "حاول مرة ثانية في وقت لاحق، أو اشترك الآن من موزّع دولتك." to "Try again later, or subscribe now from a seller in your country.",
        "خلصت التجارب المجانية لليوم" to "No more free trials today",
        "نفدت حسابات التجربة لهذا اليوم. حاول بكرة، أو اشترك الآن من الموزعين." to "Today's trial accounts are used up. Try tomorrow, or subscribe now from a seller.",
        "استخدمت كل تجاربك المجانية" to "You've used all your free trials",
        "هذا الهاتف أخذ كل التجارب المسموحة. اشترك الآن من موزّع دولتك." to "This phone has had all its free trials. Subscribe now from a seller in your country.",
        "ارجع بعدها واضغط «جرّب مجانًا»، أو اشترك الآن من الموزعين." to "Come back then and tap “Try for free”, or subscribe now from a seller.",
        "انتظر قليلًا" to "Wait a moment",
        "طلبات كثيرة من نفس الشبكة. حاول بعد دقائق." to "Too many requests from this network. Try again in a few minutes.",
        "تجربة مجانية" to "Free trial",
        "التجارب المجانية متوقفة حاليًا." to "Free trials are paused right now.",
        "استخدمت كل التجارب المجانية على هذا الهاتف." to "This phone has used all its free trials.",
        "تجربتك الجاية بعد شوي." to "Your next trial is a little later.",
        "خلصت التجارب المجانية لليوم." to "No more free trials today.",
        "محاولات كثيرة — انتظر قليلًا ثم جرّب." to "Too many tries — wait a moment and try again.",
        "تعذر بدء التجربة الآن. حاول لاحقًا." to "Couldn't start the trial now. Try later.",
        "تيليجرام الرسمي" to "Official Telegram",
        "افتح تيليجرام الرسمي" to "Open the official Telegram",
        "🎁  جرّب مجانًا" to "🎁  Try for free",
        "جرّب CYBER BALL مجانًا" to "Try CYBER BALL for free",
        "اشترِ الآن — اختار موزّع دولتك" to "Buy now — pick a seller in your country",
        "اشترِ الآن" to "Buy now",
        "🌍 اختار موزّع دولتك وطريقة الدفع" to "🌍 Pick a seller in your country and how to pay",
        "فعّل هاتفك" to "Activate your phone",
        "اضغط الزر وفعّل من الموقع خلال 90 ثانية" to "Tap the button and activate on the website within 90 seconds",
        "فعّل الآن" to "Activate now",
        "بانتظار التفعيل…" to "Waiting for activation…",
        "تم التفعيل ✓" to "Activated ✓",
        "انتهى الوقت" to "Time expired",
        "جارٍ تجهيز الكود…" to "Preparing your code…",
        "جارٍ إنهاء التفعيل…" to "Finishing activation…",
        "تأكيد الهاتف" to "Confirm this phone",
        "يبدأ الوقت بعد التفعيل" to "Time starts after activation",
        "جارٍ التحقق من تفعيل الهاتف…" to "Checking phone activation…",
        "تعذر تأكيد الهاتف. سجّل الدخول مجددًا للمحاولة." to "Could not confirm this phone. Sign in again to retry.",
        "أكّد الكود في الموقع، وبعدين ارجع للتطبيق." to "Confirm the code on the website, then return to the app.",
        "افتح صفحة التأكيد" to "Open confirmation page",
        "نسخ الكود" to "Copy code",
        "تم نسخ الكود." to "Code copied.",
        "كود جديد" to "Get a new code",
        "متابعة" to "Continue",
        "تعذر فتح المتصفح." to "Couldn't open the browser.",
        "انتهت صلاحية الكود. اطلب كودًا جديدًا." to "The code has expired. Get a new one.",
        "اتقفل الكود بعد المحاولات الخاطئة. اطلب كودًا جديدًا." to "The code is locked after incorrect attempts. Get a new one.",
        "تم رفض طلب تفعيل الهاتف. اطلب كودًا جديدًا." to "Phone activation was rejected. Get a new code.",
        "تم استبدال الكود. اطلب كودًا جديدًا." to "This code was replaced. Get a new one.",
        "طلب التأكيد غير متاح. اطلب كودًا جديدًا." to "The confirmation request is unavailable. Get a new code.",
        "تم استخدام التصريح. تابع للتحقق من تفعيل الهاتف." to "The permit was used. Continue to check activation.",
        "محاولات كتير. انتظر قبل طلب كود جديد." to "Too many attempts. Wait before requesting a new code.",
        "حدّث التطبيق لتفعيل الهاتف." to "Update the app to activate this phone.",
        "تعذر التحقق الآن. هنعيد المحاولة." to "Couldn't check the status. Retrying.",
        "تشغيل اللعبة" to "Play Game",
        "تشغيل" to "Play",
        "الرئيسية" to "Home",
        "الإعدادات" to "Settings",
        "حسابي" to "My Account",
        "القائمة" to "Menu",
        "الإشعارات" to "Notifications",
        "التنقل" to "Navigation",
        "عروض CYBER BALL" to "CYBER BALL highlights",
        "عرض مميزات نسخة BALL8" to "BALL8 features tour",
        "صالة CYBER BALL" to "CYBER BALL Lounge",
        "أسرار الضربة المثالية" to "Secrets of the perfect shot",
        "مميزات BALL8" to "BALL8 Features",
        "خيارات أخرى" to "More options",
        "قريباً ..." to "Coming soon…",
        "خيارات أخرى، قريبًا" to "More options, coming soon",
        "لا توجد إشعارات جديدة" to "No new notifications",
        "الفيديو سيتوفر قريبًا" to "Video coming soon",
        "التنبيهات" to "Notifications",
        "تحديد الكل كمقروء" to "Mark all as read",
        "إغلاق" to "Close",
        "الآن" to "Now",
        "منذ" to "",
        "د" to "min ago",
        "س" to "h ago",
        "لا توجد تنبيهات بعد. ستظهر هنا رسائل CYBER BALL والتحديثات." to "No notifications yet. CYBER BALL messages and updates will show up here.",
        "فعّل الإشعارات" to "Turn on notifications",
        "فتح الإعدادات" to "Open Settings",
        "لاحقًا" to "Later",
        "الإشعارات مهمة لتصلك التحديثات وتنبيهات حسابك فورًا. فعّلها من الإعدادات." to "Notifications bring you updates and account alerts right away. Turn them on in Settings.",
        "هذا الجهاز محظور من استخدام CYBER BALL.\nلفك الحظر تواصل مع الدعم على تيليجرام." to "This device is blocked from using CYBER BALL.\nTo get it unblocked, contact support on Telegram.",
        "تواصل مع المطور" to "Contact the developer",
        "تم حظر هذا الجهاز" to "This device is blocked",
        "لا يمكن استخدام CYBER BALL على هذا الجهاز. لفك الحظر تواصل مع المطور." to "CYBER BALL can't be used on this device. Contact the developer to get it unblocked.",
        "القناة الرسمية" to "Official channel",
        "تنبيهات مهمة وتحديثات" to "Important alerts and updates",
        "أخبار وعروض" to "News and offers",
        "جارٍ البحث عن تحديث…" to "Looking for an update…",
        "قريبًا — سيتم ربط هذه الخدمة لاحقًا" to "Coming soon",
        "جارٍ التحقق من التحديثات…" to "Checking for updates…",
        "أنه اللعبة أولًا ثم تحقق من التحديثات" to "Close the game first, then check for updates",
        "أنه اللعبة أولًا" to "Close the game first",
        "أنه اللعبة من زر إنهاء اللعبة أولًا" to "Close the game with the End Game button first",
        "كل ما في نسختك باختصار" to "Everything in your version at a glance",
        "تمام" to "Got it",
        "الأوتو الذكي" to "Smart Auto-Play",
        "وضع تكتيك وإعصار" to "Tactic and Cyclone modes",
        "كسرة قوية" to "Power Break",
        "أفضل كسرة تلقائيًا" to "The best break, automatically",
        "كرة في اليد" to "Ball in Hand",
        "أفضل مكان للبيضاء" to "Best spot for the cue ball",
        "دوران ذكي" to "Smart Spin",
        "يجهّز الضربة التالية" to "Sets up your next shot",
        "خطوط التوقع" to "Prediction Lines",
        "مسار الكرات والجيوب" to "Ball paths and pockets",
        "الدخول السريع" to "Quick Join",
        "طاولة تناسب رصيدك" to "A table that fits your coins",
        "استوديو الأشكال" to "Style Studio",
        "عصا وإطار ومستوى" to "Cue, frame and level",
        "صورتي والتأثيرات" to "My Avatar & Effects",
        "صورة الحساب وأثر الكرة" to "Profile picture and ball trail",
        "حسابك في CYBER BALL" to "Your CYBER BALL account",
        "القناة الرسمية والبائع" to "Official channel & seller",
        "تسجيل الخروج" to "Sign out",
        "إلغاء" to "Cancel",
        "اسم المستخدم" to "Username",
        "كلمة المرور" to "Password",
        "البائع" to "Seller",
        "تواصل للشراء" to "Contact to buy",
        "تواصل معنا" to "Contact us",
        "فتح" to "Open",
        "المطور والشراء" to "Developer & purchases",
        "تواصل معنا على تيليجرام" to "Reach us on Telegram",
        "اللغة" to "Language",
        "لغة التطبيق" to "App language",
        "إعدادات أخرى" to "More settings",
        "قريبًا تضاف إعدادات جديدة" to "New settings are coming soon",
        "المفعّل" to "Activated by",
        "سعر الباقة" to "Plan price",
        "تاريخ الانتهاء" to "Expires on",
        "الوقت المتبقي" to "Time left",
        "غير محدد" to "Not set",
        "انتهى المفتاح" to "Key expired",
        "يبدأ مع أول تشغيل" to "Starts on first launch",
        "معلومات الحساب" to "Account details",
        "اسم الحساب" to "Account name",
        "نشط" to "Active",
        "منتهي" to "Expired",
        "الإصدار" to "Version",
        "مرحبًا بعودتك" to "Welcome back",
        "سجّل دخولك وابدأ اللعب" to "Sign in and start playing",
        "تسجيل الدخول" to "Sign In",
        "جارٍ التحقق…" to "Checking…",
        "لصق" to "Paste",
        "لصق اسم المستخدم وكلمة المرور" to "Paste username and password",
        "إظهار كلمة المرور" to "Show password",
        "إخفاء كلمة المرور" to "Hide password",
        "القناة الرسمية • البائع" to "Official channel • Seller",
        "للشراء والتواصل اضغط هنا" to "Tap here to buy or get in touch",
        "القناة الرسمية والبائع للشراء" to "Official channel and seller",
        "اكتب اسم المستخدم" to "Enter your username",
        "اكتب كلمة المرور" to "Enter your password",
        "انسخ بيانات الحساب من اللوحة أولًا" to "Copy your account details first",
        "تم لصق البيانات" to "Details pasted",
        "تعذر تسجيل الدخول الآن. حاول لاحقًا." to "Can't sign in right now. Try again later.",
        "سجّل الدخول مجددًا للمتابعة." to "Please sign in again to continue.",
        "تعذر تسجيل الدخول. راجع بياناتك وحاول مجددًا." to "Sign-in failed. Check your details and try again.",
        "انتهت مدة المفتاح. تواصل مع البائع للتجديد." to "Your key has expired. Contact the seller to renew.",
        "تعذر التحقق من هوية جلسة الدخول" to "Couldn't verify this sign-in",
        "تعذر فتح CYBER BALL الآن. حاول مجددًا." to "CYBER BALL can't open right now. Please try again.",
        "افصل الهاتف عن الكمبيوتر" to "Unplug the phone from the computer",
        "اللعبة تعمل" to "Game is running",
        "استمتع بوقتك" to "Have fun",
        "إنهاء اللعبة" to "End Game",
        "اللعبة جاهزة للتثبيت" to "Game ready to install",
        "تثبيت اللعبة" to "Install",
        "السماح بالتثبيت" to "Allow installs",
        "نسخة مدعومة؛ قد يطلب أندرويد تأكيدك" to "Supported version — Android may ask you to confirm",
        "اسمح لهذا التطبيق بالتثبيت من إعدادات أندرويد" to "Allow this app to install apps in Android settings",
        "اللعبة غير مثبتة" to "Game not installed",
        "حمّل اللعبة للبدء" to "Download the game to start",
        "تحميل اللعبة" to "Download",
        "نسخة غير مدعومة" to "Unsupported version",
        "إزالة النسخة الحالية" to "Remove current version",
        "إزالة النسخة الحالية تحذف بياناتها المحلية؛ اربط حساب اللعبة لحفظ تقدمك" to "Removing it deletes local data — link your game account to keep progress",
        "جاهز للعب" to "Ready to play",
        "يوجد تحديث للعبة ويبدأ عند التشغيل" to "A game update is ready and starts when you play",
        "جارٍ التشغيل" to "Starting",
        "بنجهّز لك اللعبة… أول تشغيل بعد التحديث يأخذ وقتًا أطول" to "Getting the game ready… the first launch after an update takes longer",
        "جارٍ فحص اللعبة" to "Checking the game",
        "لحظات ونبدأ التشغيل…" to "Starting in a moment…",
        "لحظات ونرجع لك…" to "One moment…",
        "تجهيز اللعبة" to "Preparing",
        "لحظات ويبدأ تحميل اللعبة…" to "Your download starts in a moment…",
        "تجهيز التثبيت" to "Preparing install",
        "لحظات ونفتح لك التثبيت…" to "Opening the installer…",
        "تعذر الإكمال" to "Couldn't finish",
        "إعادة المحاولة" to "Try again",
        "لم يكتمل تثبيت اللعبة. حاول مجددًا." to "The install didn't finish. Please try again.",
        "لم يكتمل تحميل اللعبة. حاول مجددًا." to "The download didn't finish. Please try again.",
        "لم نتمكن من تجهيز التثبيت. حمّل اللعبة مجددًا." to "Couldn't prepare the install. Please download the game again.",
        "لم نتمكن من المتابعة الآن. حاول مجددًا." to "Couldn't continue right now. Please try again.",
        "سجل الدخول بحساب يملك صلاحية التشغيل" to "Sign in with an account that can play",
        "انتهت مدة المفتاح. جدّد المفتاح للمتابعة." to "Your key has expired. Renew it to continue.",
        "هذا الحساب مسجل على هاتف آخر. تواصل مع البائع." to "This account is registered on another phone. Contact the seller.",
        "تعذر تشغيل اللعبة على هذا الجهاز. لو تكررت المشكلة تواصل مع الدعم." to "The game couldn't start on this phone. If it keeps happening, contact support.",
        "تعذر فتح تأكيد إزالة اللعبة؛ أزل النسخة غير المدعومة من إعدادات أندرويد" to "Couldn't open the uninstall prompt — remove the unsupported version from Android settings",
        "افتح إعدادات أندرويد واسمح لهذا التطبيق بتثبيت اللعبة" to "Open Android settings and allow this app to install the game",
        "انتهت الجلسة؛ سجل الدخول مجددًا" to "Session ended — please sign in again",
        "اختر تحميل اللعبة أولًا" to "Download the game first",
        "أعد تنزيل اللعبة" to "Download the game again",
        "تحديث التطبيق" to "App Update",
        "تحديث CYBER BALL" to "CYBER BALL update",
        "التحديث جاهز" to "Update ready",
        "جارٍ التحقق من التحديث…" to "Checking for an update…",
        "جارٍ تنزيل التحديث…" to "Downloading the update…",
        "اكتمل التنزيل. جارٍ فتح التثبيت…" to "Download complete. Opening the installer…",
        "تثبيت" to "Install",
        "اسمح للتطبيق بتثبيت التحديث ثم ارجع — سيكمل التثبيت تلقائيًا." to "Allow the app to install updates, then come back — the install continues by itself.",
        "جارٍ تثبيت التحديث…" to "Installing the update…",
        "اضغط «تثبيت» في نافذة النظام." to "Tap “Install” in the system window.",
        "إظهار نافذة التثبيت" to "Show install window",
        "تعذر تحديث التطبيق الآن." to "The app couldn't update right now.",
        "تحقق من الاتصال ثم حاول مجددًا." to "Check your connection and try again.",
        "يُرجى إكمال التحديث للمتابعة." to "Please finish the update to continue.",
        "تعذر تحديث التطبيق. حاول مجددًا." to "The app couldn't update. Please try again.",
        "ينتهي خلال" to "Ends in",
        "يوم" to "days",
        "ساعة" to "hrs",
        "دقيقة" to "min",
        "ثانية" to "sec",
        "انتهت المدة" to "Time's up",
        "جارٍ التحقق" to "Checking",
        "تواصل على تيليجرام" to "Contact on Telegram",
        "تكرر توصيل الهاتف بالكمبيوتر، فتم حظر الجهاز بالكامل حتى مع حساب جديد أو إعادة التثبيت.\nفك الحظر يتم من الإدارة فقط." to "This phone was connected to a computer repeatedly, so it is fully blocked — even with a new account or a reinstall.\nOnly the admin can lift the block.",
        "هذا الهاتف أقدم من أندرويد 11 — غير مدعوم" to "This phone is older than Android 11 — not supported",
        "هواتف أندرويد 11 و12 غير متاحة حاليًا" to "Android 11 and 12 phones aren't available right now",
        "التحديث الأمني لهاتفك قديم — حدّث الهاتف من الإعدادات ثم جرّب" to "Your phone's security update is too old — update it in Settings, then try again",
        "هاتفك أندرويد 11/12 — ينتظر موافقة الإدارة. تواصل مع البائع" to "Your phone is Android 11/12 — waiting for admin approval. Contact your seller",
        "التجربة المجانية لهواتف أندرويد 13 وفوق فقط." to "The free trial is for Android 13 and newer only.",
        "الحساب لا يملك صلاحية تشغيل اللعبة" to "This account can't launch the game",
        "انتهت مدة المفتاح" to "Your key has expired",
        "بيانات الدخول غير صحيحة أو الحساب غير متاح" to "Wrong details, or the account isn't available",
        "طلبات كثيرة — انتظر قليلًا ثم حاول" to "Too many tries — wait a moment and try again",
        "انتهت الجلسة — سجل الدخول مجددًا" to "Session ended — please sign in again",
        "انتهت الجلسة — سجل الدخول بنفس حسابك" to "Session ended — sign in with the same account",
        "توجد جلسة تشغيل نشطة — أنهِها أولًا" to "A game session is still active — end it first",
        "اللعبة تعمل بالفعل" to "The game is already running",
        "أنه جلسة اللعبة السابقة قبل بدء جلسة جديدة" to "End the previous game session before starting a new one",
        "الجهاز الجديد في انتظار موافقة الإدارة" to "This new phone is waiting for admin approval",
        "نسخة اللعبة غير مدعومة حاليًا — لم نغيّر نسختك" to "This game version isn't supported yet — your version was not changed",
        "انتهت مهلة تنزيل اللعبة؛ حاول مجددًا" to "The game download timed out — try again",
        "انتهت مهلة التحميل — حاول مجددًا" to "The download timed out — try again",
        "تم إلغاء التنزيل" to "Download cancelled",
        "تغيّر ملف اللعبة؛ أعد تنزيله" to "The game file changed — download it again",
        "نسخة اللعبة لا تدعم إصدار أندرويد على هاتفك" to "This game version doesn't support your Android version",
        "انتهت جلسة الدخول؛ حاول تسجيل الدخول مجددًا" to "Your sign-in expired — please sign in again",
        "وقت الجلسة غير صالح؛ تأكد من ضبط وقت الهاتف تلقائيًا" to "Session time is invalid — set your phone's time to automatic"
    )

}
