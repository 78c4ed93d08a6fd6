package com.talrobex.dorvizo.ai;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * Makes the legacy classification resource zip (layout in ModelManager): images whose three
 * brightest cells of a 4 x 4 grid encode their class the way the runtime stand-ins in
 * stubs/native/classify_standin.h read it, ground-truth files naming those classes, label files
 * and placeholder model files for every chip.
 */
final class LegacyResource {

    static final int CLASSES = 1000;

    private LegacyResource() {
    }

    static byte[] zip(int images) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder labels = new StringBuilder();
        StringBuilder dlcLabels = new StringBuilder();
        for (int k = 0; k < CLASSES; k++) {
            labels.append(label(k)).append('\n');
            dlcLabels.append(dlcLabel(k)).append('\n');
        }
        String[][] dirs = {{"kirin", "cambricon"}, {"kirin980", "cambricon"}, {"mtk", "lite"}};
        for (String[] dir : dirs) {
            files.put("classify/" + dir[0] + "/inceptionv3." + dir[1], model("inceptionv3", CLASSES + 1, 1));
            files.put("classify/" + dir[0] + "/resnet34." + dir[1], model("resnet34", CLASSES, 0));
            files.put("classify/" + dir[0] + "/vgg16." + dir[1], model("vgg16", CLASSES, 0));
            files.put("classify/" + dir[0] + "/imagenet_slim_labels.txt", bytes(labels.toString()));
            files.put("classify/" + dir[0] + "/imagenet_slim_labels_1001.txt", bytes("background\n" + labels));
        }
        files.put("classify/qcom/inceptionv3.dlc", model("inceptionv3", CLASSES, 0));
        files.put("classify/qcom/resnet34.dlc", model("resnet34", CLASSES, 0));
        files.put("classify/qcom/vgg16.dlc", model("vgg16", CLASSES, 0));
        files.put("classify/qcom/imagenet_slim_labels.txt", bytes(labels.toString()));
        files.put("classify/qcom/labels_dlc_inceptionv3.txt", bytes(dlcLabels.toString()));
        StringBuilder val = new StringBuilder();
        StringBuilder valDlc = new StringBuilder();
        for (int i = 0; i < images; i++) {
            int k = classOf(i);
            String name = String.format("%04d.bmp", i);
            files.put("classify/images/" + name, bmp(k, i));
            val.append(name).append(' ').append(label(k)).append('\n');
            valDlc.append(name).append(' ').append(dlcLabel(k)).append('\n');
        }
        files.put("classify/val.txt", bytes(val.toString()));
        files.put("classify/val_dlc.txt", bytes(valDlc.toString()));
        return StubServer.zip(files);
    }

    static int classOf(int image) {
        return (image * 97 + 13) % CLASSES;
    }

    static String label(int k) {
        return String.format("label_%04d", k);
    }

    private static String dlcLabel(int k) {
        return String.format("n%08d %s", 1440764 + k, label(k));
    }

    private static byte[] model(String name, int outputs, int offset) {
        return bytes("stand-in model " + name + "\noutputs=" + outputs + "\noffset=" + offset + "\n");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Class k's cells (a, b, c), as in classify_standin.h. */
    static int[] cells(int k) {
        int a = k / 210;
        int r = k % 210;
        int b = r / 14;
        int c = r % 14;
        if (b >= a) b++;
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        if (c >= lo) c++;
        if (c >= hi) c++;
        return new int[] {a, b, c};
    }

    /** A 64 x 64 24-bit BMP: cells a, b, c at brightness 240, 190, 140, the others 40..90, tinted, with noise. */
    static byte[] bmp(int k, int seed) {
        int size = 64;
        int[] cells = cells(k);
        int[] level = new int[16];
        for (int i = 0; i < 16; i++) {
            level[i] = 40 + 10 * ((i * 7 + seed) % 6);
        }
        level[cells[0]] = 240;
        level[cells[1]] = 190;
        level[cells[2]] = 140;
        int stride = size * 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataSize = stride * size;
        writeHeader(out, size, dataSize);
        int noise = seed * 7919 + 1;
        for (int y = size - 1; y >= 0; y--) {
            for (int x = 0; x < size; x++) {
                int v = level[(y / 16) * 4 + x / 16];
                noise = noise * 1103515245 + 12345;
                int n = ((noise >>> 16) % 17) - 8;
                out.write(clamp(v * 8 / 10 + n));
                out.write(clamp(v * 9 / 10 + n));
                out.write(clamp(v + n));
            }
        }
        return out.toByteArray();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static void writeHeader(ByteArrayOutputStream out, int size, int dataSize) {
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
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i) & 0xFF);
        }
    }
}
