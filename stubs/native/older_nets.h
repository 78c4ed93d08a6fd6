/*
 * Stand-in, written for this project: the four networks of the older benchmark (ai/page/bench) as
 * the engine stand-ins compute them (snpe_jni.c for QualBridge, hiaiasync.c for HiaiBridge). Not a
 * real network: every output is computed from the input image, nothing is a constant.
 *
 * Input: the sample scaled to side x side, RGB per pixel, row by row, each value in [-1, 1]
 * ((v - 127.5) / 127.5). Outputs (see ai/infer/InferEngine.kt):
 *   classifier (resnet34, inception_v3): 1000 class probabilities (softmax of logits that are
 *     fixed pseudo-random mixes of 4x4-cell colour means and the image's channel contrasts);
 *   detector (ssd): 10 boxes of 6 floats - score, class, left, top, right, bottom, coordinates as
 *     fractions of the image - from the 4x4 cells brighter than the image: the box bounds the
 *     cell's bright pixels, the score is how much brighter the cell is, the class its strongest
 *     colour channel (0 red, 1 green, 2 blue); unused boxes are all 0;
 *   segmenter (evrerex): per pixel the probability of foreground, a logistic of how much brighter
 *     the pixel is than the image mean.
 * The network is told by its model file's name.
 */
#ifndef OLDER_NETS_H
#define OLDER_NETS_H

#include <math.h>
#include <string.h>

enum { NET_NONE = 0, NET_CLASSIFY = 1, NET_DETECT = 2, NET_SEGMENT = 3 };

#define NET_CLASSES 1000
#define NET_BOXES 10
#define NET_GRID 4

static int net_kind(const char *model_path) {
    const char *name = strrchr(model_path, '/');
    name = name ? name + 1 : model_path;
    if (strstr(name, "ssd")) return NET_DETECT;
    if (strstr(name, "evrerex")) return NET_SEGMENT;
    if (strstr(name, "resnet") || strstr(name, "inception")) return NET_CLASSIFY;
    return NET_NONE;
}

/* Number of output floats, 0 for an unknown network. */
static int net_output_size(int kind, int side) {
    switch (kind) {
    case NET_CLASSIFY: return NET_CLASSES;
    case NET_DETECT: return NET_BOXES * 6;
    case NET_SEGMENT: return side * side;
    default: return 0;
    }
}

/* The side of a square RGB input of len floats, 0 if len is not one. */
static int net_side(int len) {
    int side = (int) (sqrt(len / 3.0) + 0.5);
    return side > 0 && side * side * 3 == len ? side : 0;
}

static float net_brightness(const float *px) {
    return ((px[0] + px[1] + px[2]) / 3.0f + 1.0f) / 2.0f; /* 0..1 */
}

static float net_weight(unsigned k, unsigned j) {
    unsigned h = k * 2654435761u ^ (j + 0x9e3779b9u) * 40503u;
    h ^= h >> 15;
    h *= 2246822519u;
    h ^= h >> 13;
    return (float) (h & 0xffff) / 32767.5f - 1.0f;
}

static void net_classify(const float *in, int side, float *out) {
    float features[NET_GRID * NET_GRID * 3 + 3];
    int nf = NET_GRID * NET_GRID * 3 + 3;
    double sum[3] = {0, 0, 0}, sq[3] = {0, 0, 0};
    memset(features, 0, sizeof features);
    for (int y = 0; y < side; y++) {
        for (int x = 0; x < side; x++) {
            const float *px = in + (y * side + x) * 3;
            int cell = (y * NET_GRID / side) * NET_GRID + x * NET_GRID / side;
            for (int c = 0; c < 3; c++) {
                features[cell * 3 + c] += px[c];
                sum[c] += px[c];
                sq[c] += px[c] * px[c];
            }
        }
    }
    float per_cell = (float) side * side / (NET_GRID * NET_GRID);
    for (int i = 0; i < NET_GRID * NET_GRID * 3; i++) features[i] /= per_cell;
    for (int c = 0; c < 3; c++) {
        double mean = sum[c] / ((double) side * side);
        features[NET_GRID * NET_GRID * 3 + c] = (float) sqrt(fmax(sq[c] / ((double) side * side) - mean * mean, 0));
    }
    float max = -1e30f;
    for (int k = 0; k < NET_CLASSES; k++) {
        float logit = 0;
        for (int j = 0; j < nf; j++) logit += net_weight(k, j) * features[j];
        out[k] = logit * 4.0f;
        if (out[k] > max) max = out[k];
    }
    double total = 0;
    for (int k = 0; k < NET_CLASSES; k++) {
        out[k] = expf(out[k] - max);
        total += out[k];
    }
    for (int k = 0; k < NET_CLASSES; k++) out[k] = (float) (out[k] / total);
}

static float net_mean_brightness(const float *in, int side) {
    double sum = 0;
    for (int i = 0; i < side * side; i++) sum += net_brightness(in + i * 3);
    return (float) (sum / ((double) side * side));
}

static void net_detect(const float *in, int side, float *out) {
    float boxes[NET_GRID * NET_GRID][6];
    int count = 0;
    float mean = net_mean_brightness(in, side);
    memset(out, 0, sizeof(float) * NET_BOXES * 6);
    for (int cy = 0; cy < NET_GRID; cy++) {
        for (int cx = 0; cx < NET_GRID; cx++) {
            int x0 = cx * side / NET_GRID, x1 = (cx + 1) * side / NET_GRID;
            int y0 = cy * side / NET_GRID, y1 = (cy + 1) * side / NET_GRID;
            double bright = 0, channel[3] = {0, 0, 0};
            int left = x1, top = y1, right = x0 - 1, bottom = y0 - 1, n = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    const float *px = in + (y * side + x) * 3;
                    float b = net_brightness(px);
                    bright += b;
                    n++;
                    if (b > mean) {
                        for (int c = 0; c < 3; c++) channel[c] += px[c];
                        if (x < left) left = x;
                        if (x > right) right = x;
                        if (y < top) top = y;
                        if (y > bottom) bottom = y;
                    }
                }
            }
            if (n == 0) continue;
            bright /= n;
            if (bright <= mean || right < left) continue;
            float *box = boxes[count++];
            box[0] = (float) fmin((bright - mean) / (1.0 - mean + 1e-6) * 2.0, 1.0);
            box[1] = (float) (channel[0] >= channel[1] && channel[0] >= channel[2] ? 0 : channel[1] >= channel[2] ? 1 : 2);
            box[2] = (float) left / side;
            box[3] = (float) top / side;
            box[4] = (float) (right + 1) / side;
            box[5] = (float) (bottom + 1) / side;
        }
    }
    /* the strongest first */
    for (int i = 0; i < count && i < NET_BOXES; i++) {
        int best = i;
        for (int j = i + 1; j < count; j++) if (boxes[j][0] > boxes[best][0]) best = j;
        float tmp[6];
        memcpy(tmp, boxes[i], sizeof tmp);
        memcpy(boxes[i], boxes[best], sizeof tmp);
        memcpy(boxes[best], tmp, sizeof tmp);
        memcpy(out + i * 6, boxes[i], sizeof tmp);
    }
}

static void net_segment(const float *in, int side, float *out) {
    float mean = net_mean_brightness(in, side);
    for (int i = 0; i < side * side; i++) {
        out[i] = 1.0f / (1.0f + expf(-(net_brightness(in + i * 3) - mean) * 12.0f));
    }
}

/* Fills out (net_output_size floats) from the input; returns 0, or -1 for an unknown network. */
static int net_run(int kind, const float *in, int side, float *out) {
    switch (kind) {
    case NET_CLASSIFY: net_classify(in, side, out); return 0;
    case NET_DETECT: net_detect(in, side, out); return 0;
    case NET_SEGMENT: net_segment(in, side, out); return 0;
    default: return -1;
    }
}

#endif
