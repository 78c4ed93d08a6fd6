/*
 * Stand-in for TensorFlow Lite's device runtime (org.tensorflow:tensorflow-lite): the placeholder model files the stand-in
 * Interpreter runs in place of real .tflite models.
 *
 * Format: the file's first line is a JSON object; whatever follows the first newline is ignored. For example
 *   {"task":"super_resolution","inputs":[{"shape":[1,50,50,3],"type":"FLOAT32"}],"outputs":[{"shape":[1,150,150,3],"type":"FLOAT32"}]}
 * "type" is a DataType name. Images are [1, height, width, channels] tensors. The tasks and what they compute:
 *   super_resolution  1 image in, 1 image out of any size: the input resampled bilinearly to the output size (x3 for
 *                     the app), in the input's units.
 *   segmentation      1 image in; out [1,h,w] (a class per pixel) or [1,h,w,classes] (one-hot scores): a pixel whose
 *                     brightness (mean over channels) is above the image's mean brightness is class 15 (person; the last
 *                     class if there are fewer), every other pixel class 0 (background).
 *   classification    1 image in, out [1,N]: f = the share of pixels whose channel sum is above the image's mean channel
 *                     sum; class k scores exp(-(k + 0.5 - f*N)^2 / 2), normalised to sum 1 (x255 for UINT8). The top class
 *                     is floor(f*N): an image with round((k + 0.5) * h * w / N) bright pixels on a dark ground is class k.
 *   face_embedding    1 image in, out [1,D]: the image pooled to a grid of gx*gy = D cells (gx the largest divisor of D
 *                     with gx*gx <= D; gy rows of gx cells), each the mean channel sum of its pixels, minus the cells'
 *                     mean, scaled to length 1.
 *   bert              3 int inputs [1,L] (token ids, input mask, segment ids), 2 outputs [1,L] (start, end logits):
 *                     the question is the segment-0 tokens between [CLS] and [SEP], the context the segment-1 tokens
 *                     before the last [SEP]. A context token's start logit is (longest run of context tokens ending just
 *                     before it that also occurs in the question) minus (that run ending at it); its end logit is (longest
 *                     such run starting just after it) minus (that run starting at it). So the answer to "what lies
 *                     between alpha and omega" in "... alpha beta gamma omega ..." is "beta gamma". Other positions: -100.
 * Each value depends on the input; no output is canned.
 */
package org.tensorflow.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PlaceholderModel {
    static final int FOREGROUND_CLASS = 15;

    final String task;
    final Tensor[] inputs;
    final Tensor[] outputs;

    private PlaceholderModel(String task, Tensor[] inputs, Tensor[] outputs) {
        this.task = task;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    static PlaceholderModel read(File file) {
        String header;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            header = reader.readLine();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not open the model file " + file + ": " + e.getMessage(), e);
        }
        try {
            JSONObject json = new JSONObject(header == null ? "" : header);
            PlaceholderModel model = new PlaceholderModel(json.getString("task"),
                    tensors(json.getJSONArray("inputs")), tensors(json.getJSONArray("outputs")));
            model.checkShapes();
            return model;
        } catch (JSONException e) {
            throw new IllegalArgumentException("The model file " + file + " is not a placeholder model: " + e.getMessage(), e);
        }
    }

    private static Tensor[] tensors(JSONArray array) throws JSONException {
        Tensor[] tensors = new Tensor[array.length()];
        for (int i = 0; i < tensors.length; i++) {
            JSONObject item = array.getJSONObject(i);
            JSONArray dims = item.getJSONArray("shape");
            int[] shape = new int[dims.length()];
            for (int d = 0; d < shape.length; d++) {
                shape[d] = dims.getInt(d);
            }
            tensors[i] = new Tensor(shape, DataType.valueOf(item.getString("type")));
        }
        return tensors;
    }

    private void checkShapes() {
        int wantInputs = task.equals("bert") ? 3 : 1;
        int wantOutputs = task.equals("bert") ? 2 : 1;
        switch (task) {
            case "super_resolution":
            case "segmentation":
            case "classification":
            case "face_embedding":
            case "bert":
                break;
            default:
                throw new IllegalArgumentException("Unknown placeholder model task: " + task);
        }
        if (inputs.length != wantInputs || outputs.length != wantOutputs) {
            throw new IllegalArgumentException(task + " takes " + wantInputs + " inputs and " + wantOutputs + " outputs");
        }
        if (!task.equals("bert") && inputs[0].shape().length != 4) {
            throw new IllegalArgumentException(task + " takes a [1, height, width, channels] image");
        }
    }

    double[][] compute(double[][] in) {
        switch (task) {
            case "super_resolution": return new double[][] {resample(in[0], inputs[0].shape(), outputs[0].shape())};
            case "segmentation": return new double[][] {segment(in[0], inputs[0].shape(), outputs[0].shape())};
            case "classification": return new double[][] {classify(in[0], inputs[0].shape(), outputs[0])};
            case "face_embedding": return new double[][] {embed(in[0], inputs[0].shape(), outputs[0].numElements())};
            default: return bert(in[0], in[1], in[2]);
        }
    }

    /** Bilinear resampling (pixel centres aligned) of an [1,h,w,c] image to the output's height and width. */
    private static double[] resample(double[] image, int[] inShape, int[] outShape) {
        int h = inShape[1], w = inShape[2], c = inShape[3];
        int outH = outShape[1], outW = outShape[2];
        double[] out = new double[outH * outW * c];
        for (int y = 0; y < outH; y++) {
            double sy = Math.max(0, Math.min(h - 1, (y + 0.5) * h / outH - 0.5));
            int y0 = (int) sy, y1 = Math.min(h - 1, y0 + 1);
            double fy = sy - y0;
            for (int x = 0; x < outW; x++) {
                double sx = Math.max(0, Math.min(w - 1, (x + 0.5) * w / outW - 0.5));
                int x0 = (int) sx, x1 = Math.min(w - 1, x0 + 1);
                double fx = sx - x0;
                for (int ch = 0; ch < c; ch++) {
                    double top = image[(y0 * w + x0) * c + ch] * (1 - fx) + image[(y0 * w + x1) * c + ch] * fx;
                    double bottom = image[(y1 * w + x0) * c + ch] * (1 - fx) + image[(y1 * w + x1) * c + ch] * fx;
                    out[(y * outW + x) * c + ch] = top * (1 - fy) + bottom * fy;
                }
            }
        }
        return out;
    }

    private static double[] channelSums(double[] image, int[] shape) {
        int pixels = shape[1] * shape[2], c = shape[3];
        double[] sums = new double[pixels];
        for (int p = 0; p < pixels; p++) {
            for (int ch = 0; ch < c; ch++) {
                sums[p] += image[p * c + ch];
            }
        }
        return sums;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return values.length == 0 ? 0 : sum / values.length;
    }

    private static double[] segment(double[] image, int[] inShape, int[] outShape) {
        double[] brightness = channelSums(image, inShape);
        double threshold = mean(brightness);
        int h = inShape[1], w = inShape[2];
        int outH = outShape[1], outW = outShape[2];
        int classes = outShape.length == 4 ? outShape[3] : 1;
        int foreground = outShape.length == 4 ? Math.min(FOREGROUND_CLASS, classes - 1) : FOREGROUND_CLASS;
        double[] out = new double[outH * outW * classes];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int source = (y * h / outH) * w + x * w / outW;
                int label = brightness[source] > threshold ? foreground : 0;
                if (outShape.length == 4) {
                    out[(y * outW + x) * classes + label] = 1;
                } else {
                    out[y * outW + x] = label;
                }
            }
        }
        return out;
    }

    private static double[] classify(double[] image, int[] inShape, Tensor output) {
        double[] sums = channelSums(image, inShape);
        double threshold = mean(sums);
        int bright = 0;
        for (double s : sums) {
            if (s > threshold) bright++;
        }
        int n = output.numElements();
        double centre = (double) bright / sums.length * n;
        double[] scores = new double[n];
        double total = 0;
        for (int k = 0; k < n; k++) {
            double d = k + 0.5 - centre;
            scores[k] = Math.exp(-d * d / 2);
            total += scores[k];
        }
        double scale = output.dataType() == DataType.UINT8 ? 255.0 : 1.0;
        for (int k = 0; k < n; k++) {
            scores[k] = scores[k] / total * scale;
        }
        return scores;
    }

    private static double[] embed(double[] image, int[] shape, int d) {
        int gx = 1;
        for (int g = 1; g * g <= d; g++) {
            if (d % g == 0) gx = g;
        }
        int gy = d / gx;
        int h = shape[1], w = shape[2];
        double[] sums = channelSums(image, shape);
        double[] cells = new double[d];
        int[] counts = new int[d];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = (y * gy / h) * gx + x * gx / w;
                cells[cell] += sums[y * w + x];
                counts[cell]++;
            }
        }
        for (int i = 0; i < d; i++) {
            cells[i] = counts[i] == 0 ? 0 : cells[i] / counts[i];
        }
        double m = mean(cells);
        double norm = 0;
        for (int i = 0; i < d; i++) {
            cells[i] -= m;
            norm += cells[i] * cells[i];
        }
        norm = Math.sqrt(norm);
        if (norm > 0) {
            for (int i = 0; i < d; i++) {
                cells[i] /= norm;
            }
        }
        return cells;
    }

    private static double[][] bert(double[] ids, double[] mask, double[] segments) {
        int length = ids.length;
        // the question: segment 0 after [CLS] up to its [SEP]; the context: segment 1 up to its [SEP]
        int lastQuestion = -1, lastContext = -1;
        for (int i = 0; i < length; i++) {
            if (mask[i] == 0) continue;
            if (segments[i] == 0) lastQuestion = i;
            else lastContext = i;
        }
        int questionLength = Math.max(0, lastQuestion - 1);
        double[] question = new double[questionLength];
        for (int i = 0; i < questionLength; i++) {
            question[i] = ids[i + 1];
        }
        boolean[] context = new boolean[length];
        for (int i = 0; i < lastContext; i++) {
            context[i] = mask[i] != 0 && segments[i] != 0;
        }
        // back[i]: longest run of context tokens ending at i found in the question; ahead[i]: starting at i
        int[] back = new int[length];
        int[] ahead = new int[length];
        int[] previous = new int[questionLength + 1];
        for (int i = 0; i < length; i++) {
            int[] current = new int[questionLength + 1];
            if (context[i]) {
                for (int j = 1; j <= questionLength; j++) {
                    if (ids[i] == question[j - 1]) {
                        current[j] = (i > 0 && context[i - 1] ? previous[j - 1] : 0) + 1;
                        back[i] = Math.max(back[i], current[j]);
                    }
                }
            }
            previous = current;
        }
        int[] following = new int[questionLength + 2];
        for (int i = length - 1; i >= 0; i--) {
            int[] current = new int[questionLength + 2];
            if (context[i]) {
                for (int j = questionLength - 1; j >= 0; j--) {
                    if (ids[i] == question[j]) {
                        current[j] = (i + 1 < length && context[i + 1] ? following[j + 1] : 0) + 1;
                        ahead[i] = Math.max(ahead[i], current[j]);
                    }
                }
            }
            following = current;
        }
        double[] start = new double[length];
        double[] end = new double[length];
        for (int i = 0; i < length; i++) {
            if (!context[i]) {
                start[i] = -100;
                end[i] = -100;
                continue;
            }
            start[i] = (i > 0 && context[i - 1] ? back[i - 1] : 0) - back[i];
            end[i] = (i + 1 < length && context[i + 1] ? ahead[i + 1] : 0) - ahead[i];
        }
        return new double[][] {start, end};
    }
}
