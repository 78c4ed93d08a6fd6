/*
 * Answers questions with a BERT model run through Eden9925Bridge. setup reads the model file and
 * opens it in the bridge. answerQuestion turns the query and context into a Feature and packs its
 * three id sequences into one native-order int32 block. It then runs the bridge into a direct
 * buffer and splits that buffer into start and end logits for findBestAnswer. reset closes and
 * then releases the bridge, so setup has to come before any answerQuestion call.
 */
package bert.eden

import android.os.SystemClock
import reflectutil.Logger
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import qa.bert.Answer
import qa.bert.BertQaTask
import qa.bert.Feature

class BertInference : BertQaTask() {
    override val modelPath = BenchTask.resolvePath("mobile_bert.nnc")

    override fun setup() {
        // The model is read and opened only when init returns true; otherwise setup opens nothing.
        if (Eden9925Bridge.init()) {
            val modelBytes = File(modelPath).readBytes()
            Eden9925Bridge.open(modelBytes, 1, device = 2)
            Logger.e("jdoe", "eden9925 bert inputSize: ${Eden9925Bridge.getInputSize()}")
            Logger.e("jdoe", "eden9925 bert outputSize: ${Eden9925Bridge.getOutputSize()}")
        }
    }

    /**
     * Each id becomes 4 native-order bytes, and the three blocks are laid out back to back as ids,
     * mask and segments in a buffer sized for 384 ints each. With 384 tokens each block is 1536
     * bytes, at offsets 0, 1536 and 3072 of the 4608-byte result. Longer sequences make arraycopy
     * throw, and shorter ones leave zero bytes at the end.
     */
    private fun encodeInput(feature: Feature): ByteArray {
        var input_ids = feature.inputIds.map {
            ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(it).array()
        }
        var input_mask = feature.inputMask.map {
            ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(it).array()
        }
        var segment_ids = feature.segmentIds.map {
            ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(it).array()
        }

        val input_ids_bytes = concatBytes(input_ids)
        val input_mask_bytes = concatBytes(input_mask)
        val segment_ids_bytes = concatBytes(segment_ids)

        var result = ByteArray(4 * 384 * 3)

        System.arraycopy(input_ids_bytes, 0, result, 0, input_ids_bytes.size)
        System.arraycopy(input_mask_bytes, 0, result, input_ids_bytes.size, input_mask_bytes.size)
        System.arraycopy(segment_ids_bytes, 0, result, input_ids_bytes.size + input_mask_bytes.size, segment_ids_bytes.size)

        return result
    }

    /**
     * Relies on every element being exactly 4 bytes, because element k is copied to offset k * 4;
     * 384 elements give 1536 bytes.
     */
    private fun concatBytes(arrays: List<ByteArray>): ByteArray {
        val totalLength = arrays.sumOf { it.size }
        val result = ByteArray(totalLength)
        var destPos = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, destPos * 4, 4)
            destPos++
        }
        return result
    }

    override fun answerQuestion(
        query: String,
        context: String,
        id: String
    ): Answer? {
        // Hyphens in both query and context are turned into spaces before conversion.
        val feature = featureConverter.convert(query.replace("-", " "),
            context.replace("-", " "))

        var inputNncData = encodeInput(feature)

        // The 3072 bytes form two halves of 1536 bytes, or 384 floats each, which splitOutput
        // reads as start logits then end logits.
        val outputSize = 1536 * 2 * 1
        val outputBuffer = ByteBuffer.allocateDirect(outputSize)

        Logger.e("jdoe", "eden9925 run bert: inputSize: ${inputNncData.size}, outputSize: ${outputBuffer.capacity()}")

        // Only the bridge run is timed, so encoding and the answer search fall outside inferTime.
        val startTime = SystemClock.uptimeMillis()
        val runSuccess = Eden9925Bridge.run(inputNncData, outputBuffer, inputNncData.size, outputBuffer.capacity(), 1)
        val inferTime = SystemClock.uptimeMillis() - startTime
        Logger.e("jdoe", "eden9925 bert execute finished: $runSuccess, inferTime: $inferTime")

        val (start_logits, end_logits) = splitOutput(outputBuffer)

        return findBestAnswer(
            start_logits, end_logits,
            feature,
            inferTime,
            id
        )
    }

    override fun reset() {
        super.reset()
        // Close comes before release, the reverse of init then open in setup.
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }

    /**
     * rewind puts the position back at byte 0 so both reads cover the whole buffer. The first half
     * holds the start logits and the second holds the end logits, each decoded as native-order
     * floats. For example, a capacity of 3072 gives 1536 bytes and 384 floats per half.
     */
    private fun splitOutput(output: ByteBuffer): Pair<FloatArray, FloatArray> {
        output.rewind()
        val half = (output.capacity() / 2)
        val byte1 = ByteArray(half)
        val byte2 = ByteArray(half)

        output.get(byte1, 0, byte1.size)
        output.get(byte2, 0, byte2.size)

        val buff1 = ByteBuffer.wrap(byte1).order(ByteOrder.nativeOrder())
        val buff2 = ByteBuffer.wrap(byte2).order(ByteOrder.nativeOrder())
        val floatArray1 = FloatArray(half / 4)
        for (i in floatArray1.indices) {
            floatArray1[i] = buff1.float
        }

        val floatArray2 = FloatArray(half / 4)
        for (i in floatArray2.indices) {
            floatArray2[i] = buff2.float
        }
        return floatArray1 to floatArray2

    }

    override fun onCancelled() {
    }
}
