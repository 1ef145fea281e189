/*
 * Builds the whole settings page in init, top to bottom: a header, the two channel tiles, a
 * language section, a static placeholder row and a version footer. The LanguageSwitch passes its
 * Boolean straight to actions.setArabic. animateEntrance runs last, so every row added here gets
 * the staggered entrance.
 */
package app.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.altalin.neonhub.ui.Theme

class SettingsPage(
    context: Context,
    private val actions: AppPageActions
) : HubScrollPage(context) {

    init {
        addHeader("gear", "الإعدادات", "تواصل معنا على تيليجرام")
        // toPx turns the 6dp top margin into pixels, because addChannelSection expects pixels.
        addChannelSection(topMarginPx = toPx(6))

        addSectionTitle("لغة التطبيق")
        // The switch hands its Boolean straight to actions.setArabic. The row is fixed at 62dp
        // tall.
        column.addView(
            LanguageSwitch(context) { arabic -> actions.setArabic(arabic) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                toPx(62)
            )
        )

        addSectionTitle("إعدادات أخرى")
        column.addView(
            LinearLayout(context).apply {
                layoutDirection = LanguageManager.layoutDirection
                gravity = Gravity.CENTER_VERTICAL
                // The placeholder row has no click listener, so it is display only.
                background = glass(Color.rgb(170, 200, 225))
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                setPadding(toPx(16), 0, toPx(16), 0)
                addView(ImageView(context).apply {
                    setImageDrawable(
                        IconDrawable(
                            kind = "layers",
                            color = Color.argb(200, 220, 232, 245),
                            width = 1.6f
                        )
                    )
                }, LinearLayout.LayoutParams(toPx(26), toPx(26)))
                addView(createText("قريبًا تضاف إعدادات جديدة", 14f, 700, Color.argb(215, 225, 236, 248)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = toPx(12) })
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(58))
        )

        // If the package lookup throws, the version falls back to an empty string, and the footer
        // then shows just "v".
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrDefault("")
        column.addView(TextView(context).apply {
            text = "CYBER BALL GAMING HUB  •  v$versionName"
            textSize = 11.5f
            setTextColor(Color.argb(140, 190, 210, 230))
            typeface = Theme.typeface(context, 600)
            gravity = Gravity.CENTER
            letterSpacing = 0.06f
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = toPx(26)
        })

        // Must stay after the last addView, because only existing children are animated.
        animateEntrance()
    }
}
