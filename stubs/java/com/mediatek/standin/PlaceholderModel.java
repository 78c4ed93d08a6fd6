/*
 * Stand-in, not MediaTek code: the compute side of the NeuroPilot stand-in (com.mediatek.neuropilot.c_2 and
 * com.mediatek.neuropilot_S.c_2). The real SDK runs a compiled model on the phone's APU; this machine has
 * none, so a model file here is a small placeholder that names one operation and the tensor shapes, and
 * the output is computed from the input by that operation.
 *
 * Model file (UTF-8, java.util.Properties syntax, '#' starts a comment):
 *   format=neuropilot-placeholder/1        required first key, anything else is "not a model"
 *   op=upscale|segment|argmax|classify|embed
 *   input=1,H,W,C                          shape of input 0 (always uint8)
 *   output=1,...                           shape of output 0
 *   output.type=uint8|int64                optional, uint8 by default
 *   foreground=15                          segment only: the class that bright pixels score (default 15)
 * Operations (input read as unsigned bytes, row-major N,H,W,C):
 *   upscale  [1,h,w,c] -> [1,H,W,c]: bilinear resize (super resolution; H = 3h for a x3 model)
 *   segment  [1,h,w,3] -> [1,h,w,K]: per pixel, brightness l = (c0+c1+c2)/3; class 0 scores 255-l,
 *            class 'foreground' scores l, the others 0
 *   argmax   [1,h,w,K] -> [1,h,w]:   index of the highest score (first one on ties)
 *   classify [1,h,w,c] -> [1,K]:     f = the share of pixels whose channel sum is above the image's mean
 *            channel sum; class k scores exp(-(k + 0.5 - f*K)^2 / 2), normalised to sum 1, x255. The top class is
 *            floor(f*K): an image with round((k + 0.5) * h * w / K) bright pixels on a dark ground is class k
 *            (the TensorFlow Lite stand-in's rule, so one image set serves both runtimes)
 *   embed    [any]     -> [1,N]:     the flattened input cut into N equal runs; value i is
 *            (mean of run i) - 128, as a signed byte
 * Inputs: a ByteBuffer (read from index 0, its capacity must equal the tensor's byte count, as the
 * runtime requires of a direct buffer) or a byte array of any nesting. Outputs: a ByteBuffer (written
 * from its position on, uint8 as bytes, int64 as longs in the buffer's order) or an array of any nesting
 * of byte/int/long/float leaves with exactly the output's element count.
 */
package com.mediatek.standin;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class PlaceholderModel {
    public static final String FORMAT = "neuropilot-placeholder/1";

    private final String op;
    private final int[] inputShape;
    private final int[] outputShape;
    private final boolean outputInt64;
    private final int foreground;

    private PlaceholderModel(String op, int[] inputShape, int[] outputShape, boolean outputInt64, int foreground) {
        this.op = op;
        this.inputShape = inputShape;
        this.outputShape = outputShape;
        this.outputInt64 = outputInt64;
        this.foreground = foreground;
    }

    public static PlaceholderModel load(File file) {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot read model " + file + ": " + e.getMessage(), e);
        }
        if (!FORMAT.equals(p.getProperty("format"))) {
            throw new IllegalArgumentException("Contents of " + file + " does not encode a valid NeuroPilot model");
        }
        String op = p.getProperty("op", "");
        int[] in = shape(p, "input", file);
        int[] out = shape(p, "output", file);
        boolean int64 = "int64".equals(p.getProperty("output.type", "uint8"));
        int fg = Integer.parseInt(p.getProperty("foreground", "15").trim());
        boolean ok;
        switch (op) {
            case "upscale": ok = in.length == 4 && out.length == 4 && in[3] == out[3]; break;
            case "segment": ok = in.length == 4 && in[3] == 3 && out.length == 4 && out[1] == in[1] && out[2] == in[2] && fg > 0 && fg < out[3]; break;
            case "argmax": ok = out.length == in.length - 1 && count(out) * in[in.length - 1] == count(in); break;
            case "classify": ok = in.length == 4 && out.length == 2 && out[0] == 1; break;
            case "embed": ok = out.length == 2 && out[0] == 1; break;
            default: ok = false;
        }
        if (!ok) {
            throw new IllegalArgumentException("Model " + file + ": op '" + op + "' does not fit shapes "
                    + java.util.Arrays.toString(in) + " -> " + java.util.Arrays.toString(out));
        }
        return new PlaceholderModel(op, in, out, int64, fg);
    }

    private static int[] shape(Properties p, String key, File file) {
        String v = p.getProperty(key);
        if (v == null) throw new IllegalArgumentException("Model " + file + " has no " + key + " shape");
        String[] parts = v.split(",");
        int[] s = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            s[i] = Integer.parseInt(parts[i].trim());
            if (s[i] <= 0) throw new IllegalArgumentException("Model " + file + ": bad " + key + " shape " + v);
        }
        return s;
    }

    private static int count(int[] shape) {
        int n = 1;
        for (int d : shape) n *= d;
        return n;
    }

    public int[] inputShape() {
        return inputShape.clone();
    }

    public int[] outputShape() {
        return outputShape.clone();
    }

    /**
     * Runs the operation. The time it took is also spent on android.os.SystemClock (a sleep of the same
     * length, at least 1 ms), so a clock that only moves when told to (Robolectric's) still measures it.
     */
    public void run(Object input, Object output) {
        long start = System.nanoTime();
        int[] in = readInput(input);
        float[] out = compute(in);
        writeOutput(out, output);
        long ms = Math.max(1, (System.nanoTime() - start + 999_999) / 1_000_000);
        SystemClock.sleep(ms);
    }

    private int[] readInput(Object input) {
        int n = count(inputShape);
        int[] v = new int[n];
        if (input instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer) input;
            if (b.capacity() != n) {
                throw new IllegalArgumentException("Cannot copy to a tensor with " + n
                        + " bytes from a Java Buffer with " + b.capacity() + " bytes.");
            }
            for (int i = 0; i < n; i++) v[i] = b.get(i) & 0xff;
            return v;
        }
        int[] at = {0};
        flattenBytes(input, v, at);
        if (at[0] != n) {
            throw new IllegalArgumentException("Cannot copy to a tensor with " + n + " bytes from an array with " + at[0]);
        }
        return v;
    }

    private static void flattenBytes(Object a, int[] v, int[] at) {
        if (a instanceof byte[]) {
            for (byte x : (byte[]) a) {
                if (at[0] >= v.length) { at[0]++; continue; }
                v[at[0]++] = x & 0xff;
            }
        } else if (a instanceof Object[]) {
            for (Object e : (Object[]) a) flattenBytes(e, v, at);
        } else {
            throw new IllegalArgumentException("DataType error: cannot feed " + (a == null ? "null" : a.getClass().getName()) + " to a uint8 tensor");
        }
    }

    private float[] compute(int[] in) {
        switch (op) {
            case "upscale": return upscale(in);
            case "segment": return segment(in);
            case "argmax": return argmax(in);
            case "classify": return classify(in);
            default: return embed(in);
        }
    }

    private float[] upscale(int[] in) {
        int h = inputShape[1], w = inputShape[2], c = inputShape[3];
        int oh = outputShape[1], ow = outputShape[2];
        float[] out = new float[oh * ow * c];
        for (int y = 0; y < oh; y++) {
            float sy = Math.max(0f, Math.min(h - 1f, (y + 0.5f) * h / oh - 0.5f));
            int y0 = (int) sy, y1 = Math.min(h - 1, y0 + 1);
            float fy = sy - y0;
            for (int x = 0; x < ow; x++) {
                float sx = Math.max(0f, Math.min(w - 1f, (x + 0.5f) * w / ow - 0.5f));
                int x0 = (int) sx, x1 = Math.min(w - 1, x0 + 1);
                float fx = sx - x0;
                for (int k = 0; k < c; k++) {
                    float top = in[(y0 * w + x0) * c + k] * (1 - fx) + in[(y0 * w + x1) * c + k] * fx;
                    float bottom = in[(y1 * w + x0) * c + k] * (1 - fx) + in[(y1 * w + x1) * c + k] * fx;
                    out[(y * ow + x) * c + k] = top * (1 - fy) + bottom * fy;
                }
            }
        }
        return out;
    }

    private float[] segment(int[] in) {
        int pixels = inputShape[1] * inputShape[2];
        int classes = outputShape[3];
        float[] out = new float[pixels * classes];
        for (int p = 0; p < pixels; p++) {
            int l = (in[p * 3] + in[p * 3 + 1] + in[p * 3 + 2]) / 3;
            out[p * classes] = 255 - l;
            out[p * classes + foreground] = l;
        }
        return out;
    }

    private float[] argmax(int[] in) {
        int classes = inputShape[inputShape.length - 1];
        float[] out = new float[in.length / classes];
        for (int p = 0; p < out.length; p++) {
            int best = 0;
            for (int k = 1; k < classes; k++) {
                if (in[p * classes + k] > in[p * classes + best]) best = k;
            }
            out[p] = best;
        }
        return out;
    }

    private float[] classify(int[] in) {
        int classes = outputShape[1];
        int c = inputShape[3];
        int pixels = in.length / c;
        double[] sums = new double[pixels];
        double mean = 0;
        for (int p = 0; p < pixels; p++) {
            for (int k = 0; k < c; k++) sums[p] += in[p * c + k];
            mean += sums[p] / pixels;
        }
        int bright = 0;
        for (double sum : sums) if (sum > mean) bright++;
        double centre = (double) bright / pixels * classes;
        double[] scores = new double[classes];
        double total = 0;
        for (int k = 0; k < classes; k++) {
            double d = k + 0.5 - centre;
            scores[k] = Math.exp(-d * d / 2);
            total += scores[k];
        }
        float[] out = new float[classes];
        for (int k = 0; k < classes; k++) out[k] = (float) (scores[k] / total * 255);
        return out;
    }

    private float[] embed(int[] in) {
        int n = outputShape[1];
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int from = (int) ((long) i * in.length / n), to = (int) ((long) (i + 1) * in.length / n);
            long sum = 0;
            for (int j = from; j < to; j++) sum += in[j];
            out[i] = to > from ? (float) sum / (to - from) - 128 : 0;
        }
        return out;
    }

    private void writeOutput(float[] out, Object output) {
        if (output instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer) output;
            for (float v : out) {
                if (outputInt64) b.putLong(Math.round(v));
                else b.put((byte) Math.max(-128, Math.min(255, Math.round(v))));
            }
            return;
        }
        int[] at = {0};
        fill(output, out, at);
        if (at[0] != out.length) {
            throw new IllegalArgumentException("Cannot copy from a tensor with " + out.length + " elements to an array with " + at[0]);
        }
    }

    private static void fill(Object a, float[] out, int[] at) {
        if (a instanceof Object[]) {
            for (Object e : (Object[]) a) fill(e, out, at);
            return;
        }
        if (a == null || !a.getClass().isArray()) {
            throw new IllegalArgumentException("Cannot copy a tensor to " + (a == null ? "null" : a.getClass().getName()));
        }
        int len = Array.getLength(a);
        for (int i = 0; i < len; i++, at[0]++) {
            if (at[0] >= out.length) continue;
            float v = out[at[0]];
            if (a instanceof byte[]) ((byte[]) a)[i] = (byte) Math.max(-128, Math.min(255, Math.round(v)));
            else if (a instanceof int[]) ((int[]) a)[i] = Math.round(v);
            else if (a instanceof long[]) ((long[]) a)[i] = Math.round(v);
            else if (a instanceof float[]) ((float[]) a)[i] = v;
            else throw new IllegalArgumentException("Cannot copy a tensor to " + a.getClass().getName());
        }
    }
}
