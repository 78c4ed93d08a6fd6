package com.talrobex.dorvizo.ai.page.result

import android.os.Bundle
import app.update.ApkUpdater
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.ai.page.PrivacyActivity
import com.talrobex.dorvizo.ai.page.TalrobexBrowserActivity
import com.talrobex.dorvizo.databinding.ActivitySettingsBinding

/**
 * Settings: back, check for updates, and the user and privacy agreements in the browser.
 */
class SettingsActivity : BaseActivity() {
    private lateinit var viewBinding: ActivitySettingsBinding

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.backButton.setOnClickListener { finish() }
        viewBinding.checkUpdatesText.setOnClickListener { ApkUpdater(this).requestUpdateConfig() }
        // The same pages as the two links of the privacy consent text.
        viewBinding.userAgreementText.setOnClickListener {
            startActivity(TalrobexBrowserActivity.createIntent(PrivacyActivity.userProtocolUrl))
        }
        viewBinding.privacyAgreementText.setOnClickListener {
            startActivity(TalrobexBrowserActivity.createIntent(PrivacyActivity.appProtocolUrl))
        }
    }
}
