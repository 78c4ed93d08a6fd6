package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import android.view.View
import util.startActivity
import dorvizo.BenchManager
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.databinding.ActivityTestBinding

class TestActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityTestBinding

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        viewBinding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // Each button opens one model's test screen; deeplableButton opens the bokeh test.
        viewBinding.deeplableButton.setOnClickListener {
            startActivity<BokehTestActivity>()
        }
        viewBinding.classifierButton.setOnClickListener {
            startActivity<ClassifierTestActivity>()
        }
        viewBinding.mobileBertButton.setOnClickListener {
            startActivity<BertTestActivity>()
        }
        viewBinding.facenetButton.setOnClickListener {
            startActivity<FaceNetTestActivity>()
        }
        viewBinding.superResolutionButton.setOnClickListener {
            startActivity<SuperResolutionTestActivity>()
        }
    }

    fun readMyPic(view: View) {
        // The score is written only when this check passes for the storage write permission;
        // otherwise nothing is written and nothing is retried here.
        if (checkPermissions(
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                false
            )
        ) {
            BenchManager.writeScoreFile(68F)
        }
    }
}
