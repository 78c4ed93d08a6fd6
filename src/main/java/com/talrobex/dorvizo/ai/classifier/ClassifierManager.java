package com.talrobex.dorvizo.ai.classifier;

import com.talrobex.dorvizo.ai.model.ModelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.device.SystemProperties;

/**
 * Picks the classifier for the phone's chip from ro.board.platform and ro.hardware: Kirin 980 and
 * 990 run the asynchronous Kirin classifier on the kirin980 models, other Kirin chips the
 * synchronous one, MediaTek (mt…) chips the MTK classifier and Qualcomm chips SNPE. Other chips
 * have no classifier. The chip is read on every call.
 */
public class ClassifierManager {

    private static final ClassifierManager INSTANCE = new ClassifierManager();

    public static ClassifierManager getInstance() {
        return INSTANCE;
    }

    private enum Chip { KIRIN, KIRIN_980, MTK, QUALCOMM, NONE }

    private Chip chip() {
        String platform = SystemProperties.getProperty("ro.board.platform").toLowerCase(Locale.ROOT);
        String hardware = SystemProperties.getProperty("ro.hardware").toLowerCase(Locale.ROOT);
        if (platform.startsWith("kirin") || hardware.startsWith("kirin")) {
            return platform.matches("kirin9[89]0.*") || hardware.matches("kirin9[89]0.*") ? Chip.KIRIN_980 : Chip.KIRIN;
        } else if (platform.startsWith("mt") || hardware.startsWith("mt")) {
            return Chip.MTK;
        } else if (hardware.equals("qcom") || platform.matches("(msm|sdm|sm)\\d+.*")) {
            return Chip.QUALCOMM;
        }
        return Chip.NONE;
    }

    /**
     * The models in run order; a new list each time.
     */
    public List<String> getModelNames() {
        return new ArrayList<>(Arrays.asList("inceptionv3", "resnet34", "vgg16"));
    }

    /**
     * The classifier for the model on this chip, ready to load (index is the model's place in
     * getModelNames); null on a chip without one.
     */
    public ImageClassifier createClassifier(String modelName, int index) {
        switch (chip()) {
            case KIRIN:
                return new KirinImageClassifier(modelName);
            case KIRIN_980:
                KirinImageAsyncClassifier classifier = new KirinImageAsyncClassifier(modelName, true);
                classifier.registerListener(classifier);
                return classifier;
            case MTK:
                MtkImageClassifier mtk = new MtkImageClassifier(modelName);
                mtk.setGroupId(index);
                return mtk;
            case QUALCOMM:
                return new QualImageClassifier(modelName);
            default:
                return null;
        }
    }

    /**
     * True when this chip has a classifier and the resource holds every model file, label file and
     * ground-truth file it reads, and at least one image.
     */
    public boolean isReady() {
        if (chip() == Chip.NONE || ModelManager.getInstance().getImagePaths().isEmpty()) {
            return false;
        }
        List<String> models = getModelNames();
        for (int i = 0; i < models.size(); i++) {
            ImageClassifier classifier = createClassifier(models.get(i), i);
            if (!new File(classifier.config.modelFile).isFile() || !new File(classifier.config.labelFile).isFile()
                    || !new File(classifier.getValFile()).isFile()) {
                return false;
            }
        }
        return true;
    }
}
