package app.core

import com.altalin.orbit.R

/** Resource ids of the bundled payment and contact icons (src/main/res/drawable). */
object DrawableIds {
    val instapay = R.drawable.instapay
    val android = R.drawable.android
    val visa = R.drawable.visa
    val applepay = R.drawable.applepay
    val paypal = R.drawable.paypal
    val binance = R.drawable.binance
    val usdt = R.drawable.usdt
    val vodafone = R.drawable.vodafone
    val telegram = R.drawable.telegram
    val whatsapp = R.drawable.whatsapp
}
