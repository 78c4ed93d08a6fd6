/*
 * Inflates a centered vertical layout and, when the XML gives a modelName attribute, writes that
 * string into the layout's modelName text view at construction.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.talrobex.dorvizo.R

/**
 * Description:该控件显示模型名称。
 */
class ResultModelWidget @JvmOverloads constructor(ctx: Context, attr: AttributeSet? = null ,defaultStyle :Int = 0)
    : LinearLayout(ctx, attr, defaultStyle) {

    init {
        gravity = Gravity.CENTER
        orientation = VERTICAL
        LayoutInflater.from(ctx).inflate(R.layout.ai_result_model_layout, this)
        if (null != attr) {
            val typedArray = ctx.obtainStyledAttributes(attr, R.styleable.ResultModelWidget)
            // Without the modelName attribute, the layout's own text stays.
            typedArray.getString(R.styleable.ResultModelWidget_modelName)?.let { findViewById<TextView>(R.id.modelName).text = it }
            // The typed array is released only after the one value is read, and it must not be
            // used after this call.
            typedArray.recycle()
        }
    }

}
