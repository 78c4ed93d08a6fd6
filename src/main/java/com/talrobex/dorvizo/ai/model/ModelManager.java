package com.talrobex.dorvizo.ai.model;

import com.talrobex.dorvizo.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The classification resource, unzipped from ai_data/resource.zip into ROOT_DIR
 * (&lt;external files&gt;/ai_data/classify):
 * <pre>
 * images/            the images to classify (24-bit BMP), run in file name order
 * val.txt            "&lt;image file name&gt; &lt;label&gt;" per line: the expected label of each image
 * val_dlc.txt        the same for the Qualcomm inceptionv3 model, in its own label file's words
 * kirin/, kirin980/  inceptionv3.cambricon, resnet34.cambricon, vgg16.cambricon,
 *                    imagenet_slim_labels.txt, imagenet_slim_labels_1001.txt
 * mtk/               inceptionv3.lite, resnet34.lite, vgg16.lite, the same two label files
 * qcom/              inceptionv3.dlc, resnet34.dlc, vgg16.dlc, imagenet_slim_labels.txt,
 *                    labels_dlc_inceptionv3.txt
 * </pre>
 */
public class ModelManager {

    public static final String ROOT_DIR = new File(App.instance.getExternalFilesDir("ai_data"), "classify").getPath();

    private static final ModelManager INSTANCE = new ModelManager();

    private List<String> imagePaths;

    public static ModelManager getInstance() {
        return INSTANCE;
    }

    /**
     * Lists the images again on every call; getImagePath indexes the latest list.
     */
    public List<String> getImagePaths() {
        List<String> paths = new ArrayList<>();
        File[] files = new File(ROOT_DIR, "images").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getPath());
                }
            }
        }
        imagePaths = paths;
        return new ArrayList<>(paths);
    }

    public String getImagePath(int index) {
        if (imagePaths == null) {
            getImagePaths();
        }
        return imagePaths.get(index);
    }
}
