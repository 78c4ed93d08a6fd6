package dorvizo

import com.talrobex.dorvizo.ai.page.data.SingleBenchResult

/**
 * Totals for one bench run. Every field starts at zero or empty.
 */
class BenchReport {
    //平均分
    var averageScore: Float = 0f
    //测试成功的个数
    var successCount: Int = 0
    //测试失败的个数
    var failCount: Int = 0
    var results: List<SingleBenchResult> = emptyList()
}
