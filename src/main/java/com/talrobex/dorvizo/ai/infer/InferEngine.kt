/*
 * Runs one network over the current samples on the engine InferenceConfig selects. Each raw output
 * becomes a typed record, and the whole pass becomes one Poly result. The Runner values and both
 * function factories all end in run, which loads the model and then decodes, scales and times each
 * sample. It passes each output to a conversion function specific to the network and reports
 * progress through the FrameListener; the engine is released whether or not the pass fails. Each
 * engine converts the square pixel grid into its own input form and returns a flat FloatArray, and
 * label files are cached per folder for the object's lifetime.
 */
package com.talrobex.dorvizo.ai.infer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.infer.bridge.HiaiBridge
import com.talrobex.dorvizo.ai.infer.bridge.QualBridge
import com.talrobex.dorvizo.ai.infer.bridge.SamsungBridge
import com.talrobex.dorvizo.ai.model.AiModel
import com.talrobex.dorvizo.ai.model.DetectSolution
import com.talrobex.dorvizo.ai.model.Detections
import com.talrobex.dorvizo.ai.model.SegmentSolution
import com.talrobex.dorvizo.ai.score.ClassifyRecord
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Poly
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.ai.score.SegmentRecord
import reflectutil.Logger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Runs the older benchmark's four networks over the run's samples on the phone's engine
 * (InferenceConfig): SNPE through QualBridge, HiAI through HiaiBridge, Eden through SamsungBridge.
 * A runner takes the model folder (ScoreManager.current().model()) and a listener, and runs on the
 * calling thread.
 *
 * Tensors, the same on every engine: the input is the sample scaled to the network's side, RGB,
 * row by row; the outputs are
 * - classifiers: 1000 class probabilities;
 * - detector: 10 boxes of 6 floats (score, class, left, top, right, bottom; coordinates as
 *   fractions of the image), unused boxes with score 0;
 * - segmenter: one foreground probability per input pixel.
 */
object InferEngine {
    private const val TAG = "InferEngine"

    /**
     * Only wraps the function: callers invoke runner()(dir, listener), and it runs on their
     * thread.
     */
    class Runner<T>(private val run: (String?, FrameListener<T>) -> Unit) {
        fun runner() = run
    }

    /**
     * name is both the model file's base name and the AiModel name; side is the square input edge
     * in pixels.
     */
    private class Net(val name: String, val side: Int)

    private val resnet = Net("resnet34", 224)
    private val inception = Net("inception_v3", 299)
    private val ssd = Net("ssd", 300)
    private val evrerex = Net("evrerex", 257)

    /**
     * Both classifiers share classify and differ only in Net, so the file name and input side are
     * the only differences.
     */
    val resnetRunner = Runner<ClassifyRecord> { dir, listener -> classify(resnet, dir, listener) }
    val inceptionRunner = Runner<ClassifyRecord> { dir, listener -> classify(inception, dir, listener) }

    /**
     * Returns a new lambda on each call, with the same signature as a Runner's function.
     */
    fun frameRunner(): (String?, FrameListener<DetectRecord>) -> Unit = { dir, listener -> detect(dir, listener) }

    fun segmentation(): (String?, FrameListener<SegmentRecord>) -> Unit = { dir, listener -> segment(dir, listener) }

    /**
     * Class indices are sorted by descending probability, and the sort is stable, so ties keep the
     * lower index first. An empty output makes top[0] throw inside run's try, which ends in
     * onBenchAborted.
     */
    private fun classify(net: Net, dir: String?, listener: FrameListener<ClassifyRecord>) =
        run(net, dir, listener) { path, output, elapsed, _ ->
            val top = output.indices.sortedByDescending { output[it] }.take(5)
            // The record's score is the top probability in percent: 0.873 becomes 87.
            val record = ClassifyRecord(path, top.map { label(dir, it) }, elapsed, (output[top[0]] * 100).roundToInt(), "")
            Pair(record, output[top[0]].toDouble())
        }

    /**
     * Integer division ignores any trailing floats, so 60 floats give 10 boxes. The box at offset
     * 12 reads its score from output[12] and its class from output[13], truncated by toInt.
     */
    private fun detect(dir: String?, listener: FrameListener<DetectRecord>) =
        run(ssd, dir, listener) { path, output, elapsed, _ ->
            val detections = (0 until output.size / 6).map { it * 6 }.filter { output[it] > 0f }.map {
                val classId = output[it + 1].toInt()
                // Constructor order differs from the tensor: the score and the four coordinates
                // come first, then the class id and its label.
                Detections(output[it], output[it + 2], output[it + 3], output[it + 4], output[it + 5], classId, label(dir, classId))
            }
            // Confidence is the mean score of the boxes kept; a frame with no boxes contributes
            // 0.0.
            val confidence = if (detections.isEmpty()) 0.0 else detections.map { it.confident.toDouble() }.average()
            Pair(DetectRecord(path, elapsed, DetectSolution(elapsed, detections)), confidence)
        }

    private fun segment(dir: String?, listener: FrameListener<SegmentRecord>) =
        run(evrerex, dir, listener) { path, output, elapsed, model ->
            val mask = output.map { if (it >= 0.5f) Color.rgb(0x00, 0xF3, 0xF7) else Color.BLACK }
            val record = SegmentRecord(path, elapsed, SegmentSolution(elapsed, mask))
            record.syncSegments(model)
            // Mean of |2p − 1|: p = 0.5 gives 0, p = 0.9 gives 0.8, and p = 0 or 1 gives 1, so
            // values near 0.5 lower the confidence.
            Pair(record, output.map { abs(2.0 * it - 1.0) }.average())
        }

    /**
     * Loads the network, runs it on every sample and reports each record, then the model's result:
     * fps over the engine time, accuracy as the mean confidence of the outputs, score = fps x
     * accuracy x 100. Any failure aborts.
     */
    private fun <T> run(
        net: Net, dir: String?, listener: FrameListener<T>,
        toRecord: (String, FloatArray, Double, AiModel) -> Pair<T, Double>
    ) {
        val samples = ScoreManager.current().samples()
        // Aborts before any engine is created or loaded.
        if (dir == null || samples == null) {
            listener.onBenchAborted()
            return
        }
        val records = mutableListOf<T>()
        var confidence = 0.0
        var engineMs = 0.0
        // Wall-clock time from here covers loading, decoding and scaling, unlike engineMs.
        val started = System.currentTimeMillis()
        try {
            // Created inside the try, so a failure picking or loading the engine also aborts.
            val engine = engine()
            // With folder "/x", resnet34 on SNPE loads "/x/resnet34.dlc".
            val model = AiModel(net.name, File(dir, net.name + engine.extension).path, net.side)
            engine.load(model)
            // The inner finally releases the engine before the outer catch reports the abort.
            try {
                samples.forEachIndexed { index, path ->
                    val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("cannot decode $path")
                    val pixels = IntArray(net.side * net.side)
                    // Scales to exactly side × side without keeping the aspect ratio; getPixels
                    // fills ARGB ints row by row.
                    Bitmap.createScaledBitmap(bitmap, net.side, net.side, true)
                        .getPixels(pixels, 0, net.side, 0, 0, net.side, net.side)
                    // Only engine.run is timed; decoding, scaling and building the record are not.
                    val start = System.nanoTime()
                    val output = engine.run(model, pixels)
                    val elapsed = (System.nanoTime() - start) / 1e6
                    engineMs += elapsed
                    val (record, recordConfidence) = toRecord(path, output, elapsed, model)
                    records.add(record)
                    confidence += recordConfidence
                    // Integer progress: with 4 samples, index 0 gives 25.
                    listener.onFrameFinished((index + 1) * 100 / samples.size, record)
                }
            } finally {
                engine.release()
            }
        } catch (e: Throwable) {
            Logger.error(TAG, "${net.name} aborted", e)
            listener.onBenchAborted()
            return
        }
        // 10 samples in 500 ms give 20 fps. The 0.001 ms floor avoids dividing by zero.
        val fps = samples.size * 1000.0 / maxOf(engineMs, 0.001)
        val accuracy = confidence / samples.size
        // Rounded up to whole seconds: 2.1 s becomes 3. The score is fps × accuracy × 100, so 20 ×
        // 0.8 gives 1600.
        val runTime = ceil((System.currentTimeMillis() - started) / 1000.0).toInt()
        listener.onBenchFinished(
            Poly(net.name, records, fps * accuracy * 100, fps, accuracy, App.instance.getMarketName(), runTime)
        )
    }

    /** Line k of misc_models/labels.txt names class k. */
    private fun label(dir: String?, classId: Int): String =
        labels.getOrPut(dir ?: "") {
            // A folder without the file caches an empty list, so every class falls back to "#k",
            // such as "#17". getOrNull also covers ids past the end of the file.
            File(dir, "labels.txt").takeIf { it.isFile }?.readLines() ?: emptyList()
        }.getOrNull(classId) ?: "#$classId"

    /**
     * Filled once per folder key and never cleared, so later edits to a labels file are not seen.
     */
    private val labels = mutableMapOf<String, List<String>>()

    /**
     * A new engine on each run. SNPE uses the first entry of QualBridge.runtime, or the CPU when
     * there is none; any other mode falls back to SNPE on the CPU.
     */
    private fun engine(): Engine = when (InferenceConfig.currentMode()) {
        InferenceConfig.MODE_SNPE -> Snpe(QualBridge.runtime.firstOrNull() ?: Snpe.CPU)
        InferenceConfig.MODE_HIAI -> Hiai()
        InferenceConfig.MODE_EDEN_9925, InferenceConfig.MODE_EDEN_8825 -> Eden()
        else -> Snpe(Snpe.CPU)
    }

    /**
     * Used in the order load, then run once per sample, then release; extension picks the model
     * file's suffix.
     */
    private interface Engine {
        val extension: String
        fun load(model: AiModel)
        fun run(model: AiModel, pixels: IntArray): FloatArray
        fun release()
    }

    /** SNPE: the input as floats (value - 127.5) / 127.5, the model file loaded on the runtime given. */
    private class Snpe(private val runtime: Int) : Engine {
        override val extension = ".dlc"

        override fun load(model: AiModel) {
            // Any non-zero status fails the load; GROUP ties load, fill, execute and release to
            // the same slot.
            val status = QualBridge.load(model.path, "", runtime, GROUP)
            if (status != 0) throw IOException("SNPE cannot load ${model.path}: $status")
        }

        override fun run(model: AiModel, pixels: IntArray): FloatArray {
            // Interleaved RGB floats: a channel value of 255 becomes 1.0 and 0 becomes −1.0.
            val input = FloatArray(pixels.size * 3)
            pixels.forEachIndexed { i, c ->
                input[i * 3] = (Color.red(c) - 127.5f) / 127.5f
                input[i * 3 + 1] = (Color.green(c) - 127.5f) / 127.5f
                input[i * 3 + 2] = (Color.blue(c) - 127.5f) / 127.5f
            }
            // The input and output tensors are addressed by the names in the companion object.
            val status = QualBridge.fill(INPUT, input, GROUP)
            if (status != 0) throw IOException("SNPE cannot fill ${model.name}: $status")
            return QualBridge.execute(OUTPUT, GROUP)
        }

        override fun release() = QualBridge.release(GROUP)

        companion object {
            const val CPU = 0
            const val GROUP = 1
            const val INPUT = "input"
            const val OUTPUT = "output"
        }
    }

    /**
     * HiAI: the input as a raw file of bytes R, G, B per pixel, filled into buffer 0; the detector
     * runs as OBDT. Outputs are read by name "output".
     */
    private class Hiai : Engine {
        override val extension = ".om"
        /**
         * The buffer id comes from createCycleAsyncBuffer and is replaced on each load.
         */
        private var buffer = 0
        /**
         * One file in the cache folder, overwritten with each sample.
         */
        private val raw = File(App.instance.cacheDir, "hiai_input.raw")

        override fun load(model: AiModel) {
            HiaiBridge.asyncRegisterListener(HiaiBridge)
            buffer = HiaiBridge.createCycleAsyncBuffer(1)
            val status = HiaiBridge.asyncLoad(model.name, model.path)
            if (status != 0) throw IOException("HiAI cannot load ${model.path}: $status")
        }

        override fun run(model: AiModel, pixels: IntArray): FloatArray {
            val bytes = ByteArray(pixels.size * 3)
            pixels.forEachIndexed { i, c ->
                bytes[i * 3] = Color.red(c).toByte()
                bytes[i * 3 + 1] = Color.green(c).toByte()
                bytes[i * 3 + 2] = Color.blue(c).toByte()
            }
            raw.writeBytes(bytes)
            val side = model.inputSize()
            val detector = model.name == "ssd"
            // The fill calls receive 3 channels and a square side.
            val filled = if (detector) HiaiBridge.asyncFillOBDT(raw.path, 3, side, side, buffer)
            else HiaiBridge.asyncFillRaw(raw.path, 3, side, side, buffer)
            if (filled != 0) throw IOException("HiAI cannot fill ${model.name}: $filled")
            val ran = if (detector) HiaiBridge.asyncRunOBDT(buffer) else HiaiBridge.asyncRun(buffer)
            // A fill fails on any non-zero status, but a run fails only on a negative one.
            if (ran < 0) throw IOException("HiAI cannot run ${model.name}: $ran")
            val outputs = if (detector) HiaiBridge.getOBDTOutputAsync(buffer) else HiaiBridge.getOutputAsync(buffer)
            return outputs["output"] ?: throw IOException("HiAI gave no output for ${model.name}")
        }

        override fun release() {
            HiaiBridge.asyncRelease()
        }
    }

    /** Eden: the model file's bytes, the input as float32 in native order, one image a batch. */
    private class Eden : Engine {
        override val extension = ".nnc"

        override fun load(model: AiModel) {
            // Because of the short-circuit, openModel is not tried when init fails.
            if (!SamsungBridge.init() || !SamsungBridge.openModel(File(model.path).readBytes(), 0, 1)) {
                throw IOException("Eden cannot open ${model.path}")
            }
        }

        override fun run(model: AiModel, pixels: IntArray): FloatArray {
            // For side 224 this is 224 × 224 × 3 × 4 = 602,112 bytes.
            val input = ByteBuffer.allocate(pixels.size * 3 * 4).order(ByteOrder.nativeOrder())
            pixels.forEach {
                input.putFloat((Color.red(it) - 127.5f) / 127.5f)
                input.putFloat((Color.green(it) - 127.5f) / 127.5f)
                input.putFloat((Color.blue(it) - 127.5f) / 127.5f)
            }
            val output = ByteArray(SamsungBridge.outputBufferSize(0))
            // array() returns the whole backing array; because putFloat filled it sequentially, it
            // holds every pixel.
            if (!SamsungBridge.executeBatch(input.array(), output, input.capacity(), output.size, 1)) {
                throw IOException("Eden cannot run ${model.name}")
            }
            // Reinterprets the bytes as native-order floats, so output.size / 4 values are
            // returned.
            val floats = ByteBuffer.wrap(output).order(ByteOrder.nativeOrder()).asFloatBuffer()
            return FloatArray(floats.remaining()).also { floats.get(it) }
        }

        override fun release() {
            // Closes the model, then shuts down, undoing load's init and openModel in reverse
            // order.
            SamsungBridge.closeModel()
            SamsungBridge.shutdown()
        }
    }
}
