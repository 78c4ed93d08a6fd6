package kotlinx.android.synthetic.main.activity_detection

import android.app.Activity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.commonui.EvaluationWidget
import com.talrobex.dorvizo.commonui.NaviBar

// The views of layout activity_detection under the names the Kotlin Android Extensions gave them.
val Activity.navigation: NaviBar get() = findViewById(R.id.navigation)
val Activity.evaluationWidget: EvaluationWidget get() = findViewById(R.id.evaluationWidget)
