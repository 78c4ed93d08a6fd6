/*
 * Extension properties that look up the views of layout activity_preparing on any Activity.
 * Nothing is cached: each read calls findViewById again. So the Activity must have this layout as
 * its content view, and repeated reads repeat the lookup.
 */
package kotlinx.android.synthetic.main.activity_preparing

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.commonui.NaviBar

// The views of layout activity_preparing under the names the Kotlin Android Extensions gave them.
val Activity.preparingNavigation: NaviBar get() = findViewById(R.id.preparingNavigation)
val Activity.scanBackground: View get() = findViewById(R.id.scanBackground)
val Activity.scanningImg: ImageView get() = findViewById(R.id.scanningImg)
val Activity.textResnet: TextView get() = findViewById(R.id.textResnet)
val Activity.textInception: TextView get() = findViewById(R.id.textInception)
val Activity.textSSD: TextView get() = findViewById(R.id.textSSD)
val Activity.textEvrerex: TextView get() = findViewById(R.id.textEvrerex)
