package dorvizo

import com.talrobex.dorvizo.ai.page.data.SingleBenchResult

/**
 * Totals for one bench run. Every field starts at zero or empty.
 */
class BenchReport {
    //平均分
    var averageScore: Float = 0f
    // 完成状态(0 未完成, 1 完成, 2 停止, 3 出错), sent as completed_status
    var completedStatus: Int = 0
    // 中断的任务(1-5, 0 无), sent as interrupt_steps
    var interruptSteps: Int = 0
    var results: List<SingleBenchResult> = emptyList()
}
