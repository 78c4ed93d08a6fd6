/*
 * Reports whether the app's primary configured locale has the language "zh". It reads the locale
 * list on API 24 and later, and the single locale field before that.
 */
package app.device

import android.os.Build
import android.text.TextUtils
import com.talrobex.dorvizo.App
import java.util.Locale

object LocaleUtil {
    fun isChinese(): Boolean {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            App.instance.resources.configuration.locales[0]
        } else {
            App.instance.resources.configuration.locale
        }
        return TextUtils.equals(locale.language, "zh")
    }
}
