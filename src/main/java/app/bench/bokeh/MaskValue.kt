package app.bench.bokeh

/** mask 数据 */
data class MaskValue(val x:Int, val y:Int, val color:Int)
