/*
 * Presents an Exynos chip and writes a model description and its inputs. Each Eden task then goes
 * through setup, run and reset, and the test checks that its results follow the inputs. The chip
 * is forgotten after every test.
 */
package vendor

import app.inference2.Eden9925ResnetTask
import app.inference2.EdenResnetTask
import bert.eden.BertInference
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vendor.VendorData.model

/** The Eden tasks on samsung_ resources (stand-in .nnc models). */
@RunWith(RobolectricTestRunner::class)
class EdenRunTest {
    @After
    fun hostAgain() = forgetChip()


    private fun writeResnet() {
        // The model takes 1x3x224x224 uint8 in NCHW order and gives 1000 float probabilities,
        // matching the 100 images of side 224.
        VendorData.writeModel("resnet50.nnc", model("classification", "input data uint8 1x3x224x224 nchw", "output prob float32 1x1000"))
        VendorData.writeClassifierImages(100, 224)
    }

    @Test
    fun exynos8825ClassifierRunsOnEden() {
        presentChip(hardware = "s5e8825")
        writeResnet()
        val task = EdenResnetTask()
        task.setup()
        task.run()
        VendorData.assertLabelsFollowDrawnClass(task.getResults(), 100)
        task.reset()
    }

    @Test
    fun exynos9925ClassifierRunsOnEden() {
        presentChip(hardware = "s5e9925")
        writeResnet()
        // The 9925 chip gets its own task class, Eden9925ResnetTask, for the same model and
        // images.
        val task = Eden9925ResnetTask()
        task.setup()
        task.run()
        VendorData.assertLabelsFollowDrawnClass(task.getResults(), 100)
        task.reset()
    }

    @Test
    fun exynos9925BertRunsOnEden() {
        presentChip(hardware = "s5e9925")
        VendorData.writeModel("mobile_bert.nnc",
            model("question_answering", "input tokens int32 1x3x384", "output logits float32 1x2x384"))
        VendorData.writeQuestions()
        val task = BertInference()
        task.setup()
        task.run()
        VendorData.assertAnswersFromContext(task.getResults())
        task.reset()
    }
}
