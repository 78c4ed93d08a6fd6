/*
 * Runs the SNPE-backed benchmark tasks end to end on a phone presented by its soc id. Each test
 * writes model descriptions and qual_model_configs.json through VendorData, then input images and,
 * where a task compares, reference images. Only after that does it call setup, run, getResults and
 * reset. The config must be written before setup: writeSnpeConfig clears ZALRONIAManager's
 * sInitialized flag, so the next init reads the new file. presentChip runs before each test and
 * forgetChip after it, so BenchManager and CpuInfo are initialised again for every test.
 */
package vendor

import android.graphics.BitmapFactory
import android.graphics.Color
import app.bert.ZalroniaBertModel
import app.inference5.ResNetClassifier
import app.superres.SuperResolutionBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import superresolution.snpe.SnpeSuperResolution
import vendor.VendorData.model
import vendor.VendorData.png
import vendor.VendorData.root
import vendor.VendorData.snpeEntry
import vision.snpe.BokehSnpeSegmenter
import java.io.File
import kotlin.math.abs

/** The SNPE tasks on a qual_ resource (stand-in .dlc models and qual_model_configs.json). */
@RunWith(RobolectricTestRunner::class)
class SnpeRunTest {
    /**
     * Resets the soc id, system properties and Build, then re-runs the CpuInfo and BenchManager
     * static initializers, so later tests in the same sandbox see the host again.
     */
    @After
    fun hostAgain() = forgetChip()


    /**
     * Sets the soc id and re-runs the static initializers before each test, so the tasks built
     * below are the SNPE ones.
     */
    @Before
    fun qualcommPhone() = presentChip(socId = "415")

    @Test
    fun superResolutionScalesEachImageUpThreeTimes() {
        // The model maps an 8x8 RGB input to a 24x24 output, three times per side.
        VendorData.writeModel("super_resolution.dlc",
            model("super_resolution", "input image float32 1x8x8x3", "output sr float32 1x24x24x3"))
        // Four images in batches of three, so the images do not fill a whole number of batches.
        VendorData.writeSnpeConfig(snpeEntry("super_resolution", 4, 3))
        repeat(4) { i ->
            val pixel = { x: Int, y: Int -> Color.rgb(30 * i + 20 * x, 25 * y, 255 - 9 * x * y) }
            png(File(root, "sr_image_set/img$i.png"), 8, 8, pixel)
            // The reference repeats each input pixel over a 3x3 block through x / 3 and y / 3. The
            // task reads it from SuperResolutionBench's original dir.
            png(File(SuperResolutionBench.getOriginalDir(), "img$i.png"), 24, 24) { x, y -> pixel(x / 3, y / 3) }
        }
        val task = SnpeSuperResolution()
        task.setup()
        task.run()
        assertEquals(4, task.getResults().size)
        for (result in task.getResults()) {
            val input = BitmapFactory.decodeFile(result.imagePath)
            assertEquals(24, result.resultBitmap.width)
            for (y in 0 until 8) for (x in 0 until 8) {
                val a = input.getPixel(x, y)
                // The centre of each 3x3 block must match its input pixel within 1 per channel;
                // for example, input (2, 5) is checked at (7, 16).
                val b = result.resultBitmap.getPixel(3 * x + 1, 3 * y + 1)
                // Shifts 16, 8 and 0 pick red, green and blue out of the packed colour int.
                for (shift in listOf(16, 8, 0)) assertTrue(abs((a shr shift and 0xff) - (b shr shift and 0xff)) <= 1)
            }
        }
        assertTrue(task.result.p1 > 0)
        task.reset()
    }

    @Test
    fun superResolutionClosesEachImageFile() {
        VendorData.writeModel("super_resolution.dlc",
            model("super_resolution", "input image float32 1x8x8x3", "output sr float32 1x24x24x3"))
        // Thirty images in batches of three, so the run opens many files.
        VendorData.writeSnpeConfig(snpeEntry("super_resolution", 30, 3))
        repeat(30) { i ->
            png(File(root, "sr_image_set/img$i.png"), 8, 8) { x, y -> Color.rgb(8 * i, 20 * x, 25 * y) }
            png(File(SuperResolutionBench.getOriginalDir(), "img$i.png"), 24, 24) { x, y -> Color.rgb(8 * i, 7 * x, 8 * y) }
        }
        val task = SnpeSuperResolution()
        task.setup()
        // Descriptors are counted after setup, so files setup keeps open are not counted. If all
        // 30 inputs and references stayed open, the count would pass the margin of 15.
        val open = File("/proc/self/fd").list()!!.size
        task.run()
        assertTrue(File("/proc/self/fd").list()!!.size < open + 15)
        task.reset()
    }

    @Test
    fun bokehMaskComesFromBrightness() {
        VendorData.writeModel("deeplabv3.dlc",
            model("segmentation", "input image float32 1x16x16x3", "output mask float32 1x16x16x1"))
        // Two 16x16 images, one bright and one dark, in a single batch of two.
        VendorData.writeSnpeConfig(snpeEntry("deeplabv3", 2, 2))
        VendorData.writeBokehImages(16)
        val task = BokehSnpeSegmenter()
        task.setup()
        task.run()
        VendorData.assertBrightKeptDarkBlurred(task)
        task.reset()
    }

    @Test
    fun classifierLabelsFollowTheDrawnClass() {
        // 224x224 input, 1000 class scores.
        VendorData.writeModel("resnet50.dlc", model("classification", "input data float32 1x224x224x3", "output prob float32 1x1000"))
        VendorData.writeSnpeConfig(snpeEntry("resnet50", 6, 4))
        // Image i is drawn as class 97 * i % 1000. For i = 2, k = 194 and round(194.5 * 50176 /
        // 1000) = 9759 bright pixels.
        VendorData.writeClassifierImages(6, 224)
        val task = ResNetClassifier()
        task.setup()
        task.run()
        // The expected label index comes from the file name's last part: img_002_194.png gives
        // 194.
        VendorData.assertLabelsFollowDrawnClass(task.getResults(), 6)
        task.reset()
    }

    @Test
    fun bertAnswersFromTheLogits() {
        // Three 384-long input sequences and two 384-long logit outputs.
        VendorData.writeModel("mobile_bert.dlc", model("question_answering",
            "input input_ids float32 1x384", "input input_mask float32 1x384", "input segment_ids float32 1x384",
            "output end_logits float32 1x384", "output start_logits float32 1x384"))
        VendorData.writeSnpeConfig(snpeEntry("mobile_bert", 1, 1))
        // One context with two questions, q1 and q2, in mobile_bert.json.
        VendorData.writeQuestions()
        val task = ZalroniaBertModel()
        task.setup()
        task.run()
        VendorData.assertAnswersFromContext(task.getResults())
        task.reset()
    }
}
