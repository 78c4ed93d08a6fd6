package com.talrobex.dorvizo.ai.model

/**
 * One network of the older benchmark on this phone's engine: its name, its file and the side of its
 * square input image.
 */
class AiModel(val name: String, val path: String, private val side: Int) {
    fun inputSize(): Int = side
}
