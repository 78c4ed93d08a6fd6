package com.talrobex.dorvizo.ai.classifier;

import android.util.Pair;

import com.talrobex.dorvizo.ai.model.ModelConfig;
import com.talrobex.dorvizo.ai.model.ModelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One model on one chip's runtime: load it, read an image, run it to get the top labels, one per
 * line, and unload it. The model, label and ground-truth files are in ModelManager.ROOT_DIR.
 */
public abstract class ImageClassifier {

    protected ModelConfig config;

    /**
     * The lines of config.labelFile once prepareModelData has run; output index i is labels[i].
     */
    protected List<String> labels = new ArrayList<>();

    /**
     * The ground-truth file for this model's labels: "&lt;image file name&gt; &lt;label&gt;" per line.
     */
    protected String valFile = "val.txt";

    public static String assetPath(String name) {
        return new File(ModelManager.ROOT_DIR, name).getPath();
    }

    public abstract void readImage(String fileName);

    public abstract void loadModel();

    /**
     * The top labels for the image read last, each followed by a newline.
     */
    public abstract String runModel();

    public abstract void unloadModel();

    public String getValFile() {
        return assetPath(valFile);
    }

    public void prepareModelData() {
        labels = new ArrayList<>();
        for (String line : readFile(config.labelFile).split("\r?\n")) {
            labels.add(line.trim());
        }
    }

    /**
     * The file's text (UTF-8), or "" when it cannot be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The k highest values as (index, value), highest first; equal values keep the lower index
     * first.
     */
    protected List<Pair<Integer, Float>> topResults(int k, float[] values) {
        List<Pair<Integer, Float>> all = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            all.add(new Pair<>(i, values[i]));
        }
        Collections.sort(all, new Comparator<Pair<Integer, Float>>() {
            @Override
            public int compare(Pair<Integer, Float> a, Pair<Integer, Float> b) {
                return Float.compare(b.second, a.second);
            }
        });
        return all.subList(0, Math.min(k, all.size()));
    }
}
