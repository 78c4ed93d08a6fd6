/*
 * Glide target that, once the bitmap has loaded, has InferenceHelper draw the record's detections
 * onto it and shows the result in the holder's thumbnail.
 */
package com.talrobex.dorvizo.ai.page.result

import android.graphics.Bitmap

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.talrobex.dorvizo.ai.infer.InferenceHelper
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Record

class DetectionTarget(private val holder: ResultGridActivity.GridHolder, private val record: Record) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The cast throws if the record is not a DetectRecord.
        holder.thumbnail.setImageBitmap(InferenceHelper.drawDetections(resource, record as DetectRecord))
    }
}
