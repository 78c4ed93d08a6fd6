/*
 * Test menu screen in which each button opens one model test activity through ActivityNavigator.
 * The layout is built in initContent, BaseActivity's setup hook, rather than in onCreate.
 * readMyPic writes a benchmark score file, but only when the storage permission check passes.
 */
package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import android.view.View
import app.util.ActivityNavigator
import dorvizo.BenchManager
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.databinding.ActivityTestBinding

class TestActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityTestBinding

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.deeplableButton.setOnClickListener {
            ActivityNavigator.startActivity(this, BokehTestActivity::class.java)
        }
        viewBinding.classifierButton.setOnClickListener {
            ActivityNavigator.startActivity(this, ClassifierTestActivity::class.java)
        }
        viewBinding.mobileBertButton.setOnClickListener {
            ActivityNavigator.startActivity(this, BertTestActivity::class.java)
        }
        viewBinding.facenetButton.setOnClickListener {
            ActivityNavigator.startActivity(this, FaceNetTestActivity::class.java)
        }
        viewBinding.superResolutionButton.setOnClickListener {
            ActivityNavigator.startActivity(this, SuperResolutionTestActivity::class.java)
        }
    }

    /**
     * Nothing is written when checkPermissions returns false.
     */
    fun readMyPic(view: View) {
        if (checkPermissions(
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                false
            )
        ) {
            // Always writes the fixed score 68F, whatever the tests produced.
            BenchManager.writeScoreFile(68F)
        }
    }
}
