/*
 * Shows the AI privacy terms and returns the user's choice to the caller as an activity result.
 * setupPrivacyText turns two character ranges of the terms text into tappable links that open the
 * user and service agreements in TalrobexBrowserActivity. It also wires the accept and reject
 * buttons. Accepting records consent through PrivacyUtil and ends with RESULT_OK. Rejecting first
 * shows a confirmation overlay inflated from a stub, whose confirm button ends with
 * RESULT_CANCELED and whose other button just hides the overlay.
 */
package com.talrobex.dorvizo.ai.page

import android.app.Activity
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.device.LocaleUtil
import app.device.PrivacyUtil
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.ActivityPrivacyBinding

class PrivacyActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityPrivacyBinding

    /**
     * Stays null until the first reject tap inflates the stub. It is kept because a ViewStub can
     * be inflated only once, so later taps just make this view visible again.
     */
    private var privacyDialogView: View? = null

    override fun isPrivacyAgreed(): Boolean {
        return true
    }

    /**
     * Left empty so back cannot close the screen; it ends only through accept or a confirmed
     * reject, and each of these sets a result.
     */
    override fun onBackPressed() {
    }

    private fun acceptPrivacy() {
        PrivacyUtil.acceptAiPrivacy()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setupPrivacyText() {
        // Start and end offsets of the two link ranges, laid out as start1, end1, start2, end2.
        // The end is exclusive, so in English the first link covers characters 16 to 30.
        val urlIndex = if (LocaleUtil.isChinese()) {
            intArrayOf(13, 17, 20, 26)   // Chinese text indices
        } else {
            intArrayOf(16, 31, 38, 60)  // English text indices
        }

        var text = getString(R.string.splash_privacy_ai_content)
        val ssb = SpannableStringBuilder().apply {
            append(text)
        }

        ssb.applySpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Returns early when PrivacyUtil.isFastClick() reports true, so that tap opens no
                // page.
                if (PrivacyUtil.isFastClick()) {
                    return
                }
                startActivity(TalrobexBrowserActivity.createIntent(userProtocolUrl))
            }
        }, urlIndex[0], urlIndex[1])

        ssb.applySpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (PrivacyUtil.isFastClick()) {
                    return
                }
                startActivity(TalrobexBrowserActivity.createIntent(appProtocolUrl))
            }
        }, urlIndex[2], urlIndex[3])

        // Laid over the same range as the first link, this span sets the privacy color and turns
        // underlining off.
        ssb.applySpan(object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@PrivacyActivity, R.color.color_privacy)
                ds.isUnderlineText = false
            }
        }, urlIndex[0], urlIndex[1])

        ssb.applySpan(object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@PrivacyActivity, R.color.color_privacy)
                ds.isUnderlineText = false
            }
        }, urlIndex[2], urlIndex[3])

        viewBinding.privacyContentText.apply {
            // The explicit this.text targets the TextView, since the local text variable would
            // otherwise be the one assigned.
            this.text = ssb
            // Without LinkMovementMethod the ClickableSpans receive no taps. A highlightColor of 0
            // removes the tap highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = 0
        }

        viewBinding.privacyYesButton.setOnClickListener { onAcceptClick(it) }
        viewBinding.privacyNoButton.setOnClickListener { showRejectDialog(it) }
    }

    private fun SpannableStringBuilder.applySpan(span: Any, start: Int, end: Int): SpannableStringBuilder {
        setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return this
    }

    private fun onAcceptClick(view: View) {
        acceptPrivacy()
    }

    private fun showRejectDialog(view: View) {
        if (privacyDialogView == null) {
            privacyDialogView = viewBinding.privacyContentStub.inflate().apply {
                findViewById<TextView>(R.id.privacy_no)?.setOnClickListener { onRejectConfirmed(it) }
                findViewById<TextView>(R.id.privacy_yes)?.setOnClickListener { hideRejectDialog(it) }
            }
        }
        privacyDialogView?.visibility = View.VISIBLE
    }

    private fun onRejectConfirmed(view: View) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun hideRejectDialog(view: View) {
        privacyDialogView?.visibility = View.GONE
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityPrivacyBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        setupPrivacyText()
    }

    /**
     * Each URL gets a k value from 0 to 10000 inclusive. The value is chosen once, when the
     * companion is first loaded, and kept for the life of the process.
     */
    companion object {
        // ai隐私协议页面的服务类协议
        val appProtocolUrl: String =
            "http://ai.portal.example/cms/page/app_protocal.html?k=${IntRange(0, 10000).random()}"

        // ai隐私协议页面的用户协议
        val userProtocolUrl: String =
            "http://ai.portal.example/cms/page/user_protocal.html?k=${IntRange(0, 10000).random()}"
    }
}
