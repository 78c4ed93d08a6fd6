// Stand-in for the app's server, written for this project (not the real server's code).
// ResourceZips: a stand-in for the server's resource zips, made from code and a seed. No binary
// file is stored anywhere: every image is drawn here with java.util.Random(seed) and written as a
// small PNG (javax.imageio), every model is a placeholder file in the format of the engine
// stand-in that reads it (stubs/java/org/tensorflow/lite/PlaceholderModel.java,
// stubs/java/com/mediatek/standin/PlaceholderModel.java, stubs/native/stub_model.h,
// stubs/native/older_nets.h, the legacy screens' classify stand-ins).
//
// A zip's entries are paths under the app's ai_data/ folder (app.device.FileUtil.unzip strips
// nothing). What each resource name holds, chip by chip (dorvizo.NpuModelSelector names them,
// dorvizo.BenchManager picks the tasks that read them):
//   every current-flow zip: sr_image_set/ and sr_ori_set/ (100 each, same names; the input is the
//     reference at a third of its side), face_net_set/ (the 214 images pairs.txt names, one
//     person per group of same-face pairs), bokeh_image_set/ and bokeh_ori_set/ (205 each, same
//     names), classify_image_set/ (the 100 images of val.txt, 224 x 224, each showing its class
//     the way the stand-ins classify: round((k + 0.5) * 224 * 224 / 1000) bright pixels on a dark
//     ground are class k), mobile_bert.json (questions the stand-in BERT answers from the spans
//     their words point at), and the older screens' misc_image_set/ and misc_models/ (resnet34,
//     inception_v3, ssd, evrerex for the engine InferenceConfig picks, and labels.txt);
//   normal_101_v1   TensorFlow Lite: super_resolution, facenet, deeplabv3, resnet50, mobile_bert .tflite;
//   qual_*          SNPE: the five .dlc and qual_model_configs.json (model files next to it);
//   mtk_101_v1      NeuroPilot placeholders: super_resolution, facenet, deeplabv3 (+ evrerex_post),
//                   resnet50 .tflite; mobile_bert.tflite in TensorFlow Lite's format;
//   mtk_102_v1      the same, but deeplabv3.tflite for TensorFlow Lite and no evrerex_post;
//   hiai_101_v1     resnet50.om and deeplabv3.om, and the five .tflite (the other tasks, fallback);
//   samsung_101_v1  Eden: super_resolution, facenet, deeplabv3, resnet50 .nnc; mobile_bert.tflite;
//                   its super resolution images are 128 -> 384, the sizes the Eden tasks use;
//   samsung_102_v1  the same with mobile_bert.nnc in place of mobile_bert.tflite;
//   ai_classify     the legacy screens' classification resource under classify/ (ModelManager).
// Any other name is unknown (null, the server answers 404).
// The images follow the app's assets (src/main/assets, or the folder named by the JVM property
// dorvizo.assets): val.txt, classification.txt, pairs.txt and labels_without_background.txt.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class ResourceZips implements StubServer.ResourceMaker {
    public static final long DEFAULT_SEED = 20240611L;

    /** The names NpuModelSelector.qualModelName gives. */
    static final List<String> QUAL_NAMES = List.of("qual_101_v4", "qual_103_v4", "qual_104_v1", "qual_105_v5",
            "qual_106_v4", "qual_107_v4", "qual_108_v3", "qual_109_v3", "qual_1010_v3", "qual_1011_v3",
            "qual_1012_v2", "qual_1013_v2", "qual_1014_v2", "qual_1015_v1", "qual_1016_v1");
    /** The name the legacy screens (AICheckingActivity.RESOURCE_NAME) ask for. */
    static final String LEGACY_NAME = "ai_classify";

    /** The tasks' expectedCount: SuperResolutionBench, FaceNetBenchmark (the names pairs.txt holds),
     *  BokehBenchmark, ClassifierBenchTask (the names val.txt holds). */
    static final int SR_IMAGES = 100;
    static final int FACE_IMAGES = 214;
    static final int BOKEH_IMAGES = 205;
    static final int CLASSIFY_IMAGES = 100;
    /** Super resolution input side (the reference is 3x); Eden's tasks scale to 128 and read 384. */
    static final int SR_SIDE = 32;
    static final int EDEN_SR_SIDE = 128;
    static final int FACE_SIDE = 64;
    static final int BOKEH_SIDE = 64;
    static final int CLASSIFY_SIDE = 224;
    static final int CLASSES = 1000;
    static final int SEQUENCE = 384;
    static final int MISC_SAMPLES = 20;
    public static final int LEGACY_IMAGES = 50;

    private final long seed;
    private final File assets;
    /** Parts shared by several zips (image sets, question file), made once. */
    private final Map<String, Map<String, byte[]>> parts = new ConcurrentHashMap<>();

    public ResourceZips() {
        this(DEFAULT_SEED);
    }

    public ResourceZips(long seed) {
        this(seed, defaultAssets());
    }

    public ResourceZips(long seed, File assets) {
        this.seed = seed;
        this.assets = assets;
    }

    static File defaultAssets() {
        return new File(System.getProperty("dorvizo.assets", "src/main/assets"));
    }

    @Override
    public byte[] make(String resourceName) {
        Map<String, byte[]> files = files(resourceName);
        return files == null ? null : StubServer.zip(files);
    }

    /** The zip's entries (path under ai_data/ -> bytes), or null for a name the app never asks for. */
    Map<String, byte[]> files(String name) {
        Map<String, byte[]> f = new LinkedHashMap<>();
        if (name.equals("normal_101_v1")) {
            tfliteModels(f, SR_SIDE);
            currentFlowData(f, SR_SIDE);
            olderFlowData(f, ".dlc");
        } else if (QUAL_NAMES.contains(name)) {
            snpeModels(f);
            currentFlowData(f, SR_SIDE);
            olderFlowData(f, ".dlc");
        } else if (name.equals("mtk_101_v1") || name.equals("mtk_102_v1")) {
            neuroPilotModels(f, name.equals("mtk_101_v1"));
            currentFlowData(f, SR_SIDE);
            olderFlowData(f, ".dlc");
        } else if (name.equals("hiai_101_v1")) {
            tfliteModels(f, SR_SIDE);
            hiaiModels(f);
            currentFlowData(f, SR_SIDE);
            olderFlowData(f, ".om");
        } else if (name.equals("samsung_101_v1") || name.equals("samsung_102_v1")) {
            edenModels(f, name.equals("samsung_102_v1"));
            currentFlowData(f, EDEN_SR_SIDE);
            olderFlowData(f, ".nnc");
        } else if (name.equals(LEGACY_NAME)) {
            f.putAll(part("legacy", this::legacyClassify));
        } else {
            return null;
        }
        return f;
    }

    private Map<String, byte[]> part(String key, Supplier<Map<String, byte[]>> maker) {
        return parts.computeIfAbsent(key, k -> maker.get());
    }

    /**
     * A generator of its own for each item of each part, so an item depends only on the seed, its part
     * and its number, not on what was made before it (the items are made in parallel).
     */
    private Random random(String part, int item) {
        return new Random(seed ^ (part.hashCode() * 0x9E3779B97F4A7C15L) ^ (item * 0xC2B2AE3D27D4EB4FL));
    }

    /** make(0), ..., make(n - 1), made in parallel, in that order. */
    private static <T> List<T> inParallel(int n, IntFunction<T> make) {
        return IntStream.range(0, n).parallel().mapToObj(make).collect(Collectors.toList());
    }

    private void currentFlowData(Map<String, byte[]> f, int srSide) {
        f.putAll(part("sr" + srSide, () -> superResolutionImages(srSide)));
        f.putAll(part("faces", this::faceImages));
        f.putAll(part("bokeh", this::bokehImages));
        f.putAll(part("classify", this::classifyImages));
        f.putAll(part("bert", ResourceZips::questions));
    }

    // ---- model files --------------------------------------------------------------------------

    /** TensorFlow Lite stand-in: the first line is {"task","inputs":[{"shape","type"}],"outputs":[...]}. */
    private static byte[] tflite(String task, List<Map<String, Object>> inputs, List<Map<String, Object>> outputs) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("task", task);
        header.put("inputs", inputs);
        header.put("outputs", outputs);
        return utf8(Json.write(header) + "\n");
    }

    private static Map<String, Object> tensor(String type, int... shape) {
        Map<String, Object> t = new LinkedHashMap<>();
        List<Integer> dims = new ArrayList<>();
        for (int d : shape) dims.add(d);
        t.put("shape", dims);
        t.put("type", type);
        return t;
    }

    private static byte[] tfliteBert() {
        Map<String, Object> ids = tensor("INT32", 1, SEQUENCE);
        Map<String, Object> logits = tensor("FLOAT32", 1, SEQUENCE);
        return tflite("bert", List.of(ids, ids, ids), List.of(logits, logits));
    }

    private static byte[] tfliteSegmentation() {
        return tflite("segmentation", List.of(tensor("UINT8", 1, BOKEH_SIDE, BOKEH_SIDE, 3)),
                List.of(tensor("INT32", 1, BOKEH_SIDE, BOKEH_SIDE)));
    }

    private static void tfliteModels(Map<String, byte[]> f, int s) {
        f.put("super_resolution.tflite", tflite("super_resolution", List.of(tensor("FLOAT32", 1, s, s, 3)),
                List.of(tensor("FLOAT32", 1, 3 * s, 3 * s, 3))));
        f.put("facenet.tflite", tflite("face_embedding", List.of(tensor("FLOAT32", 1, 160, 160, 3)),
                List.of(tensor("FLOAT32", 1, 128))));
        f.put("deeplabv3.tflite", tfliteSegmentation());
        f.put("resnet50.tflite", tflite("classification", List.of(tensor("FLOAT32", 1, CLASSIFY_SIDE, CLASSIFY_SIDE, 3)),
                List.of(tensor("FLOAT32", 1, CLASSES))));
        f.put("mobile_bert.tflite", tfliteBert());
    }

    /** Vendor stand-ins (stub_model.h): "input|output name dtype dims [layout]" lines. */
    private static byte[] stubModel(String task, String... tensors) {
        StringBuilder sb = new StringBuilder("DORVIZO-STUB-MODEL 1\n# stand-in model made by stubserver.ResourceZips\n");
        sb.append("task ").append(task).append('\n');
        for (String t : tensors) sb.append(t).append('\n');
        return utf8(sb.append("end\n").toString());
    }

    private static void snpeModels(Map<String, byte[]> f) {
        int s = SR_SIDE, b = BOKEH_SIDE, c = CLASSIFY_SIDE;
        f.put("super_resolution.dlc", stubModel("super_resolution",
                "input image float32 1x" + s + "x" + s + "x3", "output sr float32 1x" + 3 * s + "x" + 3 * s + "x3"));
        f.put("facenet.dlc", stubModel("face_embedding", "input image float32 1x160x160x3", "output embeddings float32 1x512"));
        f.put("deeplabv3.dlc", stubModel("segmentation",
                "input image float32 1x" + b + "x" + b + "x3", "output mask float32 1x" + b + "x" + b + "x1"));
        f.put("resnet50.dlc", stubModel("classification", "input data float32 1x" + c + "x" + c + "x3", "output prob float32 1x" + CLASSES));
        f.put("mobile_bert.dlc", stubModel("question_answering",
                "input input_ids float32 1x" + SEQUENCE, "input input_mask float32 1x" + SEQUENCE,
                "input segment_ids float32 1x" + SEQUENCE,
                "output end_logits float32 1x" + SEQUENCE, "output start_logits float32 1x" + SEQUENCE));
        // bulkSize: the images a task runs (its expectedCount), in batches of "batch"
        List<Object> models = new ArrayList<>();
        models.add(snpeEntry("super_resolution", SR_IMAGES, 4));
        models.add(snpeEntry("facenet", FACE_IMAGES, 2));
        models.add(snpeEntry("deeplabv3", BOKEH_IMAGES, 5));
        models.add(snpeEntry("resnet50", CLASSIFY_IMAGES, 4));
        models.add(snpeEntry("mobile_bert", 1, 1));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("models", models);
        f.put("qual_model_configs.json", utf8(Json.write(config)));
    }

    private static Map<String, Object> snpeEntry(String name, int bulkSize, int batch) {
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("runtime", "DSP");
        build.put("userBufferMode", "float");
        build.put("performanceProfile", "burst");
        build.put("enableCPUFallback", "true");
        build.put("batch", batch);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("modelFile", name + ".dlc"); // relative: next to the config file
        entry.put("bulkSize", bulkSize);
        entry.put("buildConfig", List.of(build));
        return entry;
    }

    /** NeuroPilot stand-in: Properties text, format line first. */
    private static byte[] neuroPilot(String... lines) {
        StringBuilder sb = new StringBuilder("format=neuropilot-placeholder/1\n# stand-in model made by stubserver.ResourceZips\n");
        for (String line : lines) sb.append(line).append('\n');
        return utf8(sb.toString());
    }

    private static void neuroPilotModels(Map<String, byte[]> f, boolean postModel) {
        int s = SR_SIDE, b = BOKEH_SIDE, c = CLASSIFY_SIDE;
        f.put("super_resolution.tflite", neuroPilot("op=upscale", "input=1," + s + "," + s + ",3",
                "output=1," + 3 * s + "," + 3 * s + ",3"));
        // FaceEmbeddingTask reads an input-size square from each image's top left corner
        f.put("facenet.tflite", neuroPilot("op=embed", "input=1," + FACE_SIDE + "," + FACE_SIDE + ",3", "output=1,128"));
        if (postModel) {
            f.put("deeplabv3.tflite", neuroPilot("op=segment", "input=1," + b + "," + b + ",3",
                    "output=1," + b + "," + b + ",21", "foreground=15"));
            f.put("evrerex_post.tflite", neuroPilot("op=argmax", "input=1," + b + "," + b + ",21",
                    "output=1," + b + "," + b, "output.type=int64"));
        } else {
            // below Android P bokeh runs on TensorFlow Lite (TfliteSegmenter)
            f.put("deeplabv3.tflite", tfliteSegmentation());
        }
        f.put("resnet50.tflite", neuroPilot("op=classify", "input=1," + c + "," + c + ",3", "output=1," + CLASSES));
        // BERT runs on TensorFlow Lite with its GPU delegate
        f.put("mobile_bert.tflite", tfliteBert());
    }

    private static void hiaiModels(Map<String, byte[]> f) {
        int b = BOKEH_SIDE, c = CLASSIFY_SIDE;
        // the classifier runs 100 / N batches of N images
        f.put("resnet50.om", stubModel("classification",
                "input data uint8 4x" + c + "x" + c + "x4 nhwc", "output prob float32 4x" + CLASSES));
        f.put("deeplabv3.om", stubModel("segmentation",
                "input data uint8 1x" + b + "x" + b + "x4 nhwc", "output mask int64 1x1x" + b + "x" + b + " ncwh"));
    }

    private static void edenModels(Map<String, byte[]> f, boolean bertOnEden) {
        int s = EDEN_SR_SIDE;
        f.put("super_resolution.nnc", stubModel("super_resolution",
                "input image uint8 1x3x" + s + "x" + s + " nchw", "output sr float32 1x3x" + 3 * s + "x" + 3 * s + " nchw"));
        f.put("facenet.nnc", stubModel("face_embedding", "input image uint8 1x3x160x160 nchw", "output embeddings float32 1x512"));
        f.put("deeplabv3.nnc", stubModel("segmentation", "input image uint8 1x3x512x512 nchw", "output mask float32 1x512x512x1"));
        f.put("resnet50.nnc", stubModel("classification", "input image uint8 1x3x224x224 nchw", "output prob float32 1x" + CLASSES));
        if (bertOnEden) {
            f.put("mobile_bert.nnc", stubModel("question_answering",
                    "input tokens int32 1x3x" + SEQUENCE, "output logits float32 1x2x" + SEQUENCE));
        } else {
            f.put("mobile_bert.tflite", tfliteBert());
        }
    }

    // ---- assets -------------------------------------------------------------------------------

    private List<String> assetLines(String name) {
        File file = new File(assets, name);
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the app's asset " + file.getAbsolutePath()
                    + " (set -Ddorvizo.assets=<src/main/assets>)", e);
        }
    }

    // ---- super resolution -----------------------------------------------------------------------

    /**
     * 100 pictures: sr_ori_set/ holds each at 3s x 3s, sr_image_set/ the same picture at s x s (each
     * pixel the mean of its 3 x 3 block). Smooth gradients and flat shapes upscale well; some pictures
     * carry fine stripes or checks that the small image cannot hold, so their figures are lower.
     */
    private Map<String, byte[]> superResolutionImages(int s) {
        List<Canvas> pictures = inParallel(SR_IMAGES, i -> srPicture(random("super_resolution", i), 3 * s));
        List<byte[]> originals = inParallel(SR_IMAGES, i -> pictures.get(i).png());
        List<byte[]> inputs = inParallel(SR_IMAGES, i -> pictures.get(i).shrink3().png());
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < SR_IMAGES; i++) files.put(String.format("sr_image_set/sr_%03d.png", i), inputs.get(i));
        for (int i = 0; i < SR_IMAGES; i++) files.put(String.format("sr_ori_set/sr_%03d.png", i), originals.get(i));
        return files;
    }

    /** One picture at side x side; the same generator gives the same picture at every side. */
    private static Canvas srPicture(Random r, int side) {
        Canvas original = new Canvas(side, side);
        int c0 = randomColor(r, 30, 230), c1 = randomColor(r, 30, 230);
        original.gradient(c0, c1, r.nextDouble() * Math.PI * 2);
        int shapes = 2 + r.nextInt(5);
        for (int k = 0; k < shapes; k++) {
            double x = r.nextDouble(), y = r.nextDouble();
            double w = 0.08 + r.nextDouble() * 0.35, h = 0.08 + r.nextDouble() * 0.35;
            int color = randomColor(r, 0, 255);
            switch (r.nextInt(5)) {
                case 0:
                case 1:
                    original.ellipse(x, y, w / 2, h / 2, color);
                    break;
                case 2:
                    original.rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, color);
                    break;
                case 3:
                    original.stripes(x - w / 2, y - h / 2, x + w / 2, y + h / 2,
                            0.015 + r.nextDouble() * 0.06, r.nextBoolean(), color, randomColor(r, 0, 255));
                    break;
                default:
                    original.checks(x - w / 2, y - h / 2, x + w / 2, y + h / 2,
                            0.015 + r.nextDouble() * 0.06, color, randomColor(r, 0, 255));
                    break;
            }
        }
        return original;
    }

    // ---- face recognition -----------------------------------------------------------------------

    /** One person's looks. */
    private static final class Person {
        int background, shirt, skin, hair, eyes, lips;
        double faceX, faceY, faceW, faceH, hairTop, hairWidth, eyeY, eyeGap, eyeSize, mouthY, mouthW;
        boolean glasses, beard;

        Person(Random r) {
            background = randomColor(r, 40, 230);
            shirt = randomColor(r, 20, 220);
            int tone = 90 + r.nextInt(150);
            skin = rgb(tone + 15, tone * 0.8, tone * 0.65);
            hair = r.nextInt(4) == 0 ? rgb(200 + r.nextInt(40), 170 + r.nextInt(40), 90) : randomColor(r, 10, 110);
            eyes = randomColor(r, 10, 90);
            lips = rgb(150 + r.nextInt(80), 40 + r.nextInt(50), 50 + r.nextInt(50));
            faceX = 0.42 + r.nextDouble() * 0.16;
            faceY = 0.42 + r.nextDouble() * 0.12;
            faceW = 0.2 + r.nextDouble() * 0.08;
            faceH = 0.26 + r.nextDouble() * 0.08;
            hairTop = 0.3 + r.nextDouble() * 0.5;
            hairWidth = 1.02 + r.nextDouble() * 0.25;
            eyeY = -0.05 - r.nextDouble() * 0.2;
            eyeGap = 0.3 + r.nextDouble() * 0.25;
            eyeSize = 0.1 + r.nextDouble() * 0.08;
            mouthY = 0.4 + r.nextDouble() * 0.2;
            mouthW = 0.25 + r.nextDouble() * 0.25;
            glasses = r.nextInt(5) == 0;
            beard = r.nextInt(6) == 0;
        }

        /** This person, moved by (dx, dy), in light times brighter, the mouth smile times wider. */
        byte[] draw(double dx, double dy, double light, double smile) {
            Canvas c = new Canvas(FACE_SIDE, FACE_SIDE);
            c.fill(background);
            double x = faceX + dx, y = faceY + dy;
            c.ellipse(x, y + faceH * 1.9, faceW * 2.2, faceH * 1.1, shirt);
            c.rect(x - faceW * 0.35, y + faceH * 0.6, x + faceW * 0.35, y + faceH * 1.1, scale(skin, 0.9));
            c.ellipse(x, y - faceH * (0.1 + hairTop * 0.2), faceW * hairWidth, faceH * (0.85 + hairTop * 0.2), hair);
            c.ellipse(x, y + faceH * 0.08, faceW, faceH * 0.92, skin);
            if (beard) c.ellipse(x, y + faceH * 0.6, faceW * 0.75, faceH * 0.35, hair);
            double ey = y + eyeY * faceH, ex = eyeGap * faceW, es = eyeSize * faceW;
            for (int side = -1; side <= 1; side += 2) {
                c.rect(x + side * ex - es * 1.2, ey - es * 1.9, x + side * ex + es * 1.2, ey - es * 1.4, hair);
                c.ellipse(x + side * ex, ey, es * 1.3, es * 0.8, 0xf0f0f0);
                c.ellipse(x + side * ex, ey, es * 0.6, es * 0.6, eyes);
                if (glasses) {
                    c.rect(x + side * ex - es * 1.7, ey - es * 1.3, x + side * ex + es * 1.7, ey - es * 1.05, 0x202020);
                    c.rect(x + side * ex - es * 1.7, ey + es * 1.05, x + side * ex + es * 1.7, ey + es * 1.3, 0x202020);
                }
            }
            c.ellipse(x, y + faceH * 0.15, faceW * 0.12, faceH * 0.16, scale(skin, 0.82));
            c.ellipse(x, y + mouthY * faceH, faceW * mouthW * smile, faceH * 0.06, lips);
            c.light(light);
            return c.png();
        }
    }

    /**
     * The images pairs.txt names; names joined by a same-face pair (isSame "1") are one person. The
     * first image of a person shows them as they are, the others moved a little, in other light and
     * with another smile; a few of those differ more, as hard pairs do.
     */
    private Map<String, byte[]> faceImages() {
        Map<String, String> parent = new TreeMap<>();
        List<String[]> same = new ArrayList<>();
        for (String line : assetLines("pairs.txt")) {
            String[] p = line.split(",");
            parent.putIfAbsent(p[0].trim(), p[0].trim());
            parent.putIfAbsent(p[1].trim(), p[1].trim());
            if (p[2].trim().equals("1")) same.add(new String[] {p[0].trim(), p[1].trim()});
        }
        for (String[] pair : same) parent.put(root(parent, pair[0]), root(parent, pair[1]));
        Map<String, List<String>> people = new TreeMap<>();
        for (String name : parent.keySet()) people.computeIfAbsent(root(parent, name), k -> new ArrayList<>()).add(name);
        List<List<String>> groups = new ArrayList<>(people.values());
        groups.sort((a, b) -> a.get(0).compareTo(b.get(0)));
        double px = 1.0 / FACE_SIDE;
        List<List<byte[]>> drawn = inParallel(groups.size(), g -> {
            Random r = random("face_net", g);
            Person person = new Person(r);
            List<byte[]> pictures = new ArrayList<>();
            pictures.add(person.draw(0, 0, 1, 1));
            for (int i = 1; i < groups.get(g).size(); i++) {
                boolean hard = r.nextInt(8) == 0;
                double move = hard ? 5 : 2;
                pictures.add(person.draw((r.nextDouble() * 2 - 1) * move * px, (r.nextDouble() * 2 - 1) * move * px,
                        hard ? 0.7 + r.nextDouble() * 0.6 : 0.88 + r.nextDouble() * 0.24, 0.8 + r.nextDouble() * 0.45));
            }
            return pictures;
        });
        Map<String, byte[]> files = new TreeMap<>();
        for (int g = 0; g < groups.size(); g++) {
            for (int i = 0; i < groups.get(g).size(); i++) files.put("face_net_set/" + groups.get(g).get(i), drawn.get(g).get(i));
        }
        return files;
    }

    private static String root(Map<String, String> parent, String name) {
        while (!parent.get(name).equals(name)) name = parent.get(name);
        return name;
    }

    // ---- bokeh ----------------------------------------------------------------------------------

    /**
     * 205 photos of a bright subject (a person, a ball, a vase) before a darker background: flat,
     * striped, checked or leafy; some backgrounds hold a bright lamp. bokeh_ori_set/ holds the same
     * pictures under the same names, as the reference the blurred results are measured against.
     */
    private Map<String, byte[]> bokehImages() {
        List<byte[]> pictures = inParallel(BOKEH_IMAGES, i -> {
            Random r = random("bokeh", i);
            Canvas c = new Canvas(BOKEH_SIDE, BOKEH_SIDE);
            int dark0 = randomColor(r, 10, 90), dark1 = randomColor(r, 10, 90);
            switch (r.nextInt(4)) {
                case 0:
                    c.gradient(dark0, dark1, r.nextDouble() * Math.PI * 2);
                    break;
                case 1:
                    c.stripes(0, 0, 1, 1, 0.03 + r.nextDouble() * 0.12, r.nextBoolean(), dark0, dark1);
                    break;
                case 2:
                    c.checks(0, 0, 1, 1, 0.03 + r.nextDouble() * 0.1, dark0, dark1);
                    break;
                default:
                    c.fill(dark0);
                    for (int k = 0; k < 14; k++) {
                        c.ellipse(r.nextDouble(), r.nextDouble(), 0.04 + r.nextDouble() * 0.1,
                                0.04 + r.nextDouble() * 0.1, randomColor(r, 10, 90));
                    }
                    break;
            }
            if (r.nextInt(7) == 0) {
                c.ellipse(0.1 + r.nextDouble() * 0.8, 0.05 + r.nextDouble() * 0.2, 0.05, 0.05, randomColor(r, 200, 255));
            }
            int bright = randomColor(r, 150, 250), bright2 = randomColor(r, 150, 250);
            double x = 0.3 + r.nextDouble() * 0.4;
            switch (r.nextInt(3)) {
                case 0: // a person: head and shoulders
                    c.ellipse(x, 1.0, 0.3, 0.35, bright2);
                    c.ellipse(x, 0.45, 0.14, 0.18, bright);
                    break;
                case 1: // a ball
                    c.ellipse(x, 0.55, 0.22, 0.22, bright);
                    c.ellipse(x - 0.07, 0.48, 0.06, 0.06, 0xfafafa);
                    break;
                default: // a vase on a table
                    c.rect(0, 0.8, 1, 1, bright2);
                    c.ellipse(x, 0.6, 0.15, 0.2, bright);
                    c.rect(x - 0.06, 0.3, x + 0.06, 0.5, bright);
                    break;
            }
            return c.png();
        });
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < BOKEH_IMAGES; i++) files.put(String.format("bokeh_image_set/bokeh_%03d.png", i), pictures.get(i));
        for (int i = 0; i < BOKEH_IMAGES; i++) files.put(String.format("bokeh_ori_set/bokeh_%03d.png", i), pictures.get(i));
        return files;
    }

    // ---- classification -------------------------------------------------------------------------

    /**
     * The 100 images val.txt names, 224 x 224, each of its val.txt class k: a blob of
     * round((k + 0.5) * 224 * 224 / 1000) bright pixels on a dark ground (the engine stand-ins'
     * rule: the share of pixels above the mean brightness picks the class). The colours follow the
     * image's group in classification.txt (people, animals, buildings, cars, appliances).
     */
    private Map<String, byte[]> classifyImages() {
        Map<String, Integer> group = new LinkedHashMap<>();
        int g = -1;
        for (String line : assetLines("classification.txt")) {
            if (line.endsWith(":")) g++;
            else group.put(line, g);
        }
        int[][] palettes = { // bright r, g, b; dark r, g, b
                {235, 190, 160, 30, 40, 70},   // people: skin on deep blue
                {210, 170, 110, 30, 60, 30},   // animals: tawny on dark green
                {200, 200, 190, 40, 60, 90},   // buildings: stone on evening sky
                {220, 60, 50, 50, 50, 55},     // cars: red paint on asphalt
                {235, 235, 240, 60, 40, 30},   // appliances: white on dark wood
        };
        int pixels = CLASSIFY_SIDE * CLASSIFY_SIDE;
        List<String> val = assetLines("val.txt");
        List<byte[]> pictures = inParallel(val.size(), index -> {
            Random r = random("classify", index);
            String[] p = val.get(index).split("\\s+");
            String name = p[0];
            int k = Integer.parseInt(p[1]);
            int[] pal = palettes[Math.floorMod(group.getOrDefault(name, index), palettes.length)];
            int jitter = r.nextInt(21) - 10;
            int bright = rgb(pal[0] + jitter, pal[1] + jitter, pal[2] + jitter);
            int dark = rgb(pal[3] + jitter / 2, pal[4] + jitter / 2, pal[5] + jitter / 2);
            int count = (int) Math.round((k + 0.5) * pixels / CLASSES);
            // the blob: the count pixels nearest a centre in the measure of a turned, stretched,
            // lobed ellipse (lobes: the n-th power of the point as a complex number gives cos/sin(n angle))
            double cx = 0.35 + r.nextDouble() * 0.3, cy = 0.35 + r.nextDouble() * 0.3;
            double turn = r.nextDouble() * Math.PI, stretch = 0.6 + r.nextDouble() * 0.8;
            int lobes = 2 + r.nextInt(4);
            double depth = r.nextDouble() * 0.25, phase = r.nextDouble() * Math.PI * 2;
            double ct = Math.cos(turn), st = Math.sin(turn), cp = Math.cos(phase), sp = Math.sin(phase);
            float[] measure = new float[pixels];
            float max = 0;
            for (int i = 0; i < pixels; i++) {
                double u = (i % CLASSIFY_SIDE + 0.5) / CLASSIFY_SIDE - cx, v = (i / CLASSIFY_SIDE + 0.5) / CLASSIFY_SIDE - cy;
                double a = u * ct + v * st, b = (v * ct - u * st) * stretch;
                double radius = Math.sqrt(a * a + b * b);
                double re = 1, im = 0;
                if (radius > 0) {
                    for (int n = 0; n < lobes; n++) {
                        double t = (re * a - im * b) / radius;
                        im = (re * b + im * a) / radius;
                        re = t;
                    }
                }
                measure[i] = (float) (radius * (1 + depth * (im * cp + re * sp))); // sin(n angle + phase)
                max = Math.max(max, measure[i]);
            }
            int[] rgb = new int[pixels];
            Arrays.fill(rgb, dark);
            for (int i : nearest(measure, max, count)) rgb[i] = bright;
            return png(CLASSIFY_SIDE, CLASSIFY_SIDE, rgb);
        });
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < val.size(); i++) files.put("classify_image_set/" + val.get(i).split("\\s+")[0], pictures.get(i));
        return files;
    }

    /** The indices of the count smallest values (ties: lower index first), found through a histogram. */
    private static int[] nearest(float[] values, float max, int count) {
        int bins = 1 << 14;
        int[] histogram = new int[bins + 1];
        double scale = bins / (max + 1e-9);
        for (float v : values) histogram[(int) (v * scale)]++;
        int bin = 0, below = 0;
        while (below + histogram[bin] < count) below += histogram[bin++];
        int[] chosen = new int[count];
        int n = 0;
        long[] edge = new long[histogram[bin]];
        int e = 0;
        for (int i = 0; i < values.length; i++) {
            int b = (int) (values[i] * scale);
            if (b < bin) chosen[n++] = i;
            else if (b == bin) edge[e++] = ((long) Float.floatToIntBits(values[i]) << 32) | i;
        }
        Arrays.sort(edge); // non-negative floats order as their bits
        for (int k = 0; n < count; k++) chosen[n++] = (int) edge[k];
        return chosen;
    }

    // ---- reading comprehension --------------------------------------------------------------------

    /**
     * mobile_bert.json: [{context, qas: [{answers, question, id}]}]. Each question repeats the words
     * next to its answer, which is what the stand-in BERT follows (the span between the longest runs
     * the context shares with the question); two questions are answered only in part.
     */
    private static Map<String, byte[]> questions() {
        String[][][] articles = {
                {{"The lighthouse keeper of Carrow Point rowed across the harbour every morning to fetch fresh water"
                        + " from the old stone well, and in winter he lit the lamp at dusk."},
                        {"The keeper rowed across what every morning?", "the harbour"},
                        {"He rowed every morning to fetch what from the old stone well?", "fresh water"},
                        {"The lighthouse keeper of which point rowed across the harbour?", "Carrow Point"}},
                {{"In the valley of Tarsen the weavers dyed their wool with crushed indigo leaves, while the potters"
                        + " of Melk fired red clay jugs in kilns built into the hillside."},
                        {"The weavers dyed their wool with what, while the potters fired jugs?", "crushed indigo leaves"},
                        {"The potters of Melk fired what in kilns built into the hillside?", "red clay jugs"},
                        {"In which valley did the weavers dye their wool?", "Tarsen"}},
                {{"The museum opened a new wing in spring: the east gallery holds bronze tools from the river"
                        + " settlements, the west gallery shows painted silk maps, and the courtyard keeps a whale skeleton."},
                        {"The east gallery holds what from the river settlements?", "bronze tools"},
                        {"The west gallery shows what, and the courtyard keeps a whale skeleton?", "painted silk maps"},
                        {"The museum opened a new wing when, the east gallery holds tools?", "in spring"}},
        };
        List<Object> data = new ArrayList<>();
        int id = 0;
        for (String[][] article : articles) {
            List<Object> qas = new ArrayList<>();
            for (int q = 1; q < article.length; q++) {
                Map<String, Object> qa = new LinkedHashMap<>();
                qa.put("answers", List.of(article[q][1]));
                qa.put("question", article[q][0]);
                qa.put("id", String.format("q%02d", ++id));
                qas.add(qa);
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("context", article[0][0]);
            entry.put("qas", qas);
            data.add(entry);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("mobile_bert.json", utf8(Json.write(data)));
        return files;
    }

    // ---- the older screens (ai/page: PreparingActivity, ClassifyActivity ...) ----------------------

    /**
     * misc_image_set/: samples of a few bright coloured things on a dark ground (the stand-in nets
     * classify, find boxes around the bright cells and segment the bright pixels); misc_models/: the
     * four networks for the engine InferenceConfig picks for this resource (.dlc SNPE, also its CPU
     * runtime; .om HiAI; .nnc Eden), placeholder files naming their network, and labels.txt.
     */
    private void olderFlowData(Map<String, byte[]> f, String extension) {
        f.putAll(part("misc", () -> {
            List<byte[]> samples = inParallel(MISC_SAMPLES, i -> {
                Random r = random("misc", i);
                Canvas c = new Canvas(128, 96);
                c.gradient(randomColor(r, 10, 70), randomColor(r, 10, 70), r.nextDouble() * Math.PI * 2);
                int things = 1 + r.nextInt(3);
                for (int k = 0; k < things; k++) {
                    int[] channel = {60 + r.nextInt(60), 60 + r.nextInt(60), 60 + r.nextInt(60)};
                    channel[r.nextInt(3)] = 220 + r.nextInt(36);
                    int color = rgb(channel[0], channel[1], channel[2]);
                    double x = 0.15 + r.nextDouble() * 0.7, y = 0.15 + r.nextDouble() * 0.7;
                    double w = 0.06 + r.nextDouble() * 0.15, h = 0.08 + r.nextDouble() * 0.2;
                    if (r.nextBoolean()) c.ellipse(x, y, w, h, color);
                    else c.rect(x - w, y - h, x + w, y + h, color);
                }
                return c.png();
            });
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (int i = 0; i < MISC_SAMPLES; i++) files.put(String.format("misc_image_set/sample_%02d.png", i), samples.get(i));
            files.put("misc_models/labels.txt", utf8(String.join("\n", assetLines("labels_without_background.txt")) + "\n"));
            return files;
        }));
        for (String net : List.of("resnet34", "inception_v3", "ssd", "evrerex")) {
            f.put("misc_models/" + net + extension, utf8("stand-in model " + net + "\n"));
        }
    }

    // ---- the legacy screens (ai/AICheckingActivity, DorviZoMarkActivity) -----------------------------

    /**
     * classify/ (ModelManager.ROOT_DIR): images/NNNN.bmp (64 x 64, 24-bit), val.txt and val_dlc.txt
     * ("<image> <label>"), and per chip folder (kirin, kirin980, mtk, qcom) the three models
     * inceptionv3, resnet34, vgg16 (placeholders "outputs=N", "offset=O") and their label files.
     * The legacy classify stand-ins score the 4 x 4 grid of an image: class k is the ordered triple
     * of cells (a, b, c) that is number k; its cells are drawn brightest, next brightest, third.
     */
    private Map<String, byte[]> legacyClassify() {
        List<String> names = assetLines("labels_without_background.txt");
        StringBuilder labels = new StringBuilder(), dlcLabels = new StringBuilder();
        for (int k = 0; k < CLASSES; k++) {
            labels.append(names.get(k)).append('\n');
            dlcLabels.append(dlcLabel(names, k)).append('\n');
        }
        int[] classes = new int[LEGACY_IMAGES];
        List<byte[]> images = inParallel(LEGACY_IMAGES, i -> {
            Random r = random("legacy", i);
            classes[i] = r.nextInt(CLASSES);
            return legacyBmp(classes[i], r);
        });
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder val = new StringBuilder(), valDlc = new StringBuilder();
        for (int i = 0; i < LEGACY_IMAGES; i++) {
            String name = String.format("%04d.bmp", i);
            files.put("classify/images/" + name, images.get(i));
            val.append(name).append(' ').append(names.get(classes[i])).append('\n');
            valDlc.append(name).append(' ').append(dlcLabel(names, classes[i])).append('\n');
        }
        files.put("classify/val.txt", utf8(val.toString()));
        files.put("classify/val_dlc.txt", utf8(valDlc.toString()));
        for (String[] dir : new String[][] {{"kirin", "cambricon"}, {"kirin980", "cambricon"}, {"mtk", "lite"}}) {
            files.put("classify/" + dir[0] + "/inceptionv3." + dir[1], legacyModel("inceptionv3", CLASSES + 1, 1));
            files.put("classify/" + dir[0] + "/resnet34." + dir[1], legacyModel("resnet34", CLASSES, 0));
            files.put("classify/" + dir[0] + "/vgg16." + dir[1], legacyModel("vgg16", CLASSES, 0));
            files.put("classify/" + dir[0] + "/imagenet_slim_labels.txt", utf8(labels.toString()));
            files.put("classify/" + dir[0] + "/imagenet_slim_labels_1001.txt", utf8("background\n" + labels));
        }
        files.put("classify/qcom/inceptionv3.dlc", legacyModel("inceptionv3", CLASSES, 0));
        files.put("classify/qcom/resnet34.dlc", legacyModel("resnet34", CLASSES, 0));
        files.put("classify/qcom/vgg16.dlc", legacyModel("vgg16", CLASSES, 0));
        files.put("classify/qcom/imagenet_slim_labels.txt", utf8(labels.toString()));
        files.put("classify/qcom/labels_dlc_inceptionv3.txt", utf8(dlcLabels.toString()));
        return files;
    }

    /** The Qualcomm inceptionv3 label file's form: a WordNet-like id, then the name. */
    private static String dlcLabel(List<String> names, int k) {
        return String.format("n%08d %s", 1440764 + k, names.get(k));
    }

    private static byte[] legacyModel(String name, int outputs, int offset) {
        return utf8("stand-in model " + name + "\noutputs=" + outputs + "\noffset=" + offset + "\n");
    }

    /** Class k's cells (a, b, c): number k in the order of ordered triples of distinct cells. */
    static int[] legacyCells(int k) {
        int a = k / 210, rest = k % 210;
        int b = rest / 14, c = rest % 14;
        if (b >= a) b++;
        int lo = Math.min(a, b), hi = Math.max(a, b);
        if (c >= lo) c++;
        if (c >= hi) c++;
        return new int[] {a, b, c};
    }

    /** A 64 x 64 24-bit BMP: cells a, b, c at brightness 240, 190, 140, the rest 40..90, tinted, with noise. */
    private static byte[] legacyBmp(int k, Random r) {
        int size = 64;
        int[] cells = legacyCells(k);
        int[] level = new int[16];
        for (int i = 0; i < 16; i++) level[i] = 40 + 10 * r.nextInt(6);
        level[cells[0]] = 240;
        level[cells[1]] = 190;
        level[cells[2]] = 140;
        double tintR = 0.75 + r.nextDouble() * 0.25, tintG = 0.75 + r.nextDouble() * 0.25;
        int dataSize = size * size * 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream(54 + dataSize);
        out.write('B');
        out.write('M');
        le(out, 54 + dataSize, 4);
        le(out, 0, 4);
        le(out, 54, 4);
        le(out, 40, 4);
        le(out, size, 4);
        le(out, size, 4);
        le(out, 1, 2);
        le(out, 24, 2);
        le(out, 0, 4);
        le(out, dataSize, 4);
        le(out, 2835, 4);
        le(out, 2835, 4);
        le(out, 0, 4);
        le(out, 0, 4);
        for (int y = size - 1; y >= 0; y--) { // bottom-up rows, B G R
            for (int x = 0; x < size; x++) {
                int v = level[(y / 16) * 4 + x / 16];
                int n = r.nextInt(17) - 8;
                out.write(clamp(v + n));
                out.write(clamp(v * tintG + n));
                out.write(clamp(v * tintR + n));
            }
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i) & 0xFF);
    }

    // ---- drawing --------------------------------------------------------------------------------

    /** An RGB picture drawn in unit coordinates (0..1 across, 0..1 down), pixel centres sampled. */
    private static final class Canvas {
        final int w, h;
        final int[] px;

        Canvas(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        void fill(int rgb) {
            Arrays.fill(px, rgb);
        }

        void gradient(int from, int to, double angle) {
            double ca = Math.cos(angle), sa = Math.sin(angle), span = Math.abs(ca) + Math.abs(sa);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double u = (x + 0.5) / w - 0.5, v = (y + 0.5) / h - 0.5;
                    px[y * w + x] = mix(from, to, (u * ca + v * sa) / span + 0.5);
                }
            }
        }

        void rect(double x0, double y0, double x1, double y1, int rgb) {
            for (int y = row(y0); y < h && (y + 0.5) / h < y1; y++) {
                for (int x = column(x0); x < w && (x + 0.5) / w < x1; x++) px[y * w + x] = rgb;
            }
        }

        void ellipse(double cx, double cy, double rx, double ry, int rgb) {
            for (int y = row(cy - ry); y < h && (y + 0.5) / h < cy + ry; y++) {
                for (int x = column(cx - rx); x < w && (x + 0.5) / w < cx + rx; x++) {
                    double u = ((x + 0.5) / w - cx) / rx, v = ((y + 0.5) / h - cy) / ry;
                    if (u * u + v * v <= 1) px[y * w + x] = rgb;
                }
            }
        }

        void stripes(double x0, double y0, double x1, double y1, double period, boolean vertical, int a, int b) {
            for (int y = row(y0); y < h && (y + 0.5) / h < y1; y++) {
                for (int x = column(x0); x < w && (x + 0.5) / w < x1; x++) {
                    double t = vertical ? (x + 0.5) / w : (y + 0.5) / h;
                    px[y * w + x] = ((int) Math.floor(t / period) & 1) == 0 ? a : b;
                }
            }
        }

        void checks(double x0, double y0, double x1, double y1, double period, int a, int b) {
            for (int y = row(y0); y < h && (y + 0.5) / h < y1; y++) {
                for (int x = column(x0); x < w && (x + 0.5) / w < x1; x++) {
                    int cell = (int) Math.floor((x + 0.5) / w / period) + (int) Math.floor((y + 0.5) / h / period);
                    px[y * w + x] = (cell & 1) == 0 ? a : b;
                }
            }
        }

        /** Every channel times factor. */
        void light(double factor) {
            for (int i = 0; i < px.length; i++) px[i] = scale(px[i], factor);
        }

        /** The picture at a third of its side, each pixel the rounded mean of a 3 x 3 block. */
        Canvas shrink3() {
            Canvas small = new Canvas(w / 3, h / 3);
            for (int y = 0; y < small.h; y++) {
                for (int x = 0; x < small.w; x++) {
                    int[] sum = new int[3];
                    for (int dy = 0; dy < 3; dy++) {
                        for (int dx = 0; dx < 3; dx++) {
                            int p = px[(3 * y + dy) * w + 3 * x + dx];
                            sum[0] += p >> 16 & 0xff;
                            sum[1] += p >> 8 & 0xff;
                            sum[2] += p & 0xff;
                        }
                    }
                    small.px[y * small.w + x] = rgb(Math.round(sum[0] / 9f), Math.round(sum[1] / 9f), Math.round(sum[2] / 9f));
                }
            }
            return small;
        }

        byte[] png() {
            return ResourceZips.png(w, h, px);
        }

        private int row(double v) {
            return Math.max(0, (int) Math.ceil(v * h - 0.5));
        }

        private int column(double u) {
            return Math.max(0, (int) Math.ceil(u * w - 0.5));
        }
    }

    /** PNG bytes of opaque RGB pixels, row by row (javax.imageio, cached in memory, not in a temp file). */
    static byte[] png(int w, int h, int[] rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        try (ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    static int rgb(double r, double g, double b) {
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int randomColor(Random r, int low, int high) {
        return rgb(low + r.nextInt(high - low + 1), low + r.nextInt(high - low + 1), low + r.nextInt(high - low + 1));
    }

    private static int scale(int rgb, double f) {
        return rgb((rgb >> 16 & 0xff) * f, (rgb >> 8 & 0xff) * f, (rgb & 0xff) * f);
    }

    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        return rgb((a >> 16 & 0xff) * (1 - t) + (b >> 16 & 0xff) * t, (a >> 8 & 0xff) * (1 - t) + (b >> 8 & 0xff) * t,
                (a & 0xff) * (1 - t) + (b & 0xff) * t);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
