/*
 * Base type that requires every record to expose a path and a mutable elapsed value.
 */
package com.talrobex.dorvizo.ai.score

import androidx.annotation.Keep

@Keep
abstract class Record {
    abstract val path: String
    abstract var elapsed: Double
}
