/*
 * Extension properties that look up the views of layout activity_rank on an Activity, calling
 * findViewById on every read. navigation has the same name in the other activity_* packages, so
 * the import decides which one a caller gets.
 */
package kotlinx.android.synthetic.main.activity_rank

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.commonui.NaviBar

// The views of layout activity_rank under the names the Kotlin Android Extensions gave them.
val Activity.navigation: NaviBar get() = findViewById(R.id.navigation)
val Activity.device: TextView get() = findViewById(R.id.device)
val Activity.score: TextView get() = findViewById(R.id.score)
val Activity.desc: TextView get() = findViewById(R.id.desc)
val Activity.recycle: RecyclerView get() = findViewById(R.id.recycle)
val Activity.loading: LinearLayout get() = findViewById(R.id.loading)
val Activity.spin: ImageView get() = findViewById(R.id.spin)
val Activity.wait: TextView get() = findViewById(R.id.wait)
