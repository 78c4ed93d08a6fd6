/*
 * Stand-in, written for this project: the shared "model" of the four classifier runtime stand-ins
 * (classifier.c, classifier2.c, mtk_nn.c, snpe_jni.c). It is not any vendor's code and runs no
 * network: it scores classes from the image it is given, like this:
 *
 *   - The input image (S x S pixels, 3 channels, interleaved, in whatever channel order and
 *     normalisation the runtime receives) is cut into a 4 x 4 grid. Each cell's value is the mean
 *     of its pixels' channel sums; the 16 values are standardised (minus their mean, over their
 *     standard deviation), which makes them independent of channel order, mean subtraction and
 *     positive scaling.
 *   - Class k (0 <= k < 3360) stands for the ordered triple of distinct cells (a, b, c) that is
 *     number k in lexicographic order (a = k / 210; b is number (k % 210) / 14 of the cells other
 *     than a; c is number k % 14 of the cells other than a and b, cells counted in rising order).
 *     Its score is 4 z[a] + 2 z[b] + z[c], so an image whose three brightest cells are, in
 *     order, a, b and c scores highest for class k.
 *   - A model file is text with the lines "outputs=N" and "offset=O": output i is class i - O, and
 *     outputs below O (a "background" entry) score lowest.
 *
 * Images are read from 24- or 32-bit uncompressed BMP files.
 */
#ifndef CLASSIFY_STANDIN_H
#define CLASSIFY_STANDIN_H

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CS_GRID 4
#define CS_CELLS (CS_GRID * CS_GRID)
#define CS_CLASSES (CS_CELLS * (CS_CELLS - 1) * (CS_CELLS - 2))
#define CS_BACKGROUND (-1000.0f)

/* Reads "outputs=" and "offset=" from a model file; 0 on success. */
static inline int cs_read_model(const char *path, int *outputs, int *offset) {
    FILE *f = fopen(path, "r");
    char line[256];
    if (!f) return -1;
    *outputs = -1;
    *offset = 0;
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, "outputs=", 8) == 0) *outputs = atoi(line + 8);
        else if (strncmp(line, "offset=", 7) == 0) *offset = atoi(line + 7);
    }
    fclose(f);
    return *outputs > 0 && *offset >= 0 ? 0 : -1;
}

/* Decodes a BMP file into top-down RGB bytes (malloc'd); 0 on success. */
static inline int cs_read_bmp(const char *path, int *width, int *height, unsigned char **rgb) {
    FILE *f = fopen(path, "rb");
    unsigned char header[54];
    long offset;
    int w, h, bpp, compression, stride, top_down, y, x;
    unsigned char *row, *out;
    if (!f) return -1;
    if (fread(header, 1, 54, f) != 54 || header[0] != 'B' || header[1] != 'M') { fclose(f); return -1; }
    offset = header[10] | header[11] << 8 | header[12] << 16 | (long) header[13] << 24;
    w = (int) (header[18] | header[19] << 8 | header[20] << 16 | (unsigned) header[21] << 24);
    h = (int) (header[22] | header[23] << 8 | header[24] << 16 | (unsigned) header[25] << 24);
    bpp = header[28] | header[29] << 8;
    compression = header[30] | header[31] << 8;
    if (w <= 0 || h == 0 || (bpp != 24 && bpp != 32) || (compression != 0 && !(bpp == 32 && compression == 3))) {
        fclose(f);
        return -1;
    }
    top_down = h < 0;
    if (top_down) h = -h;
    stride = ((bpp * w + 31) / 32) * 4;
    row = malloc(stride);
    out = malloc((size_t) w * h * 3);
    if (!row || !out || fseek(f, offset, SEEK_SET) != 0) { free(row); free(out); fclose(f); return -1; }
    for (y = 0; y < h; y++) {
        unsigned char *dst = out + (size_t) (top_down ? y : h - 1 - y) * w * 3;
        if (fread(row, 1, stride, f) != (size_t) stride) { free(row); free(out); fclose(f); return -1; }
        for (x = 0; x < w; x++) {
            const unsigned char *p = row + x * (bpp / 8);
            dst[x * 3] = p[2];
            dst[x * 3 + 1] = p[1];
            dst[x * 3 + 2] = p[0];
        }
    }
    free(row);
    fclose(f);
    *width = w;
    *height = h;
    *rgb = out;
    return 0;
}

/* The cells of class k, as described at the top. */
static inline void cs_class_cells(int k, int cells[3]) {
    int a = k / ((CS_CELLS - 1) * (CS_CELLS - 2));
    int r = k % ((CS_CELLS - 1) * (CS_CELLS - 2));
    int b = r / (CS_CELLS - 2);
    int c = r % (CS_CELLS - 2);
    int lo, hi;
    if (b >= a) b++;
    lo = a < b ? a : b;
    hi = a < b ? b : a;
    if (c >= lo) c++;
    if (c >= hi) c++;
    cells[0] = a;
    cells[1] = b;
    cells[2] = c;
}

/* Scores every output of a model from an S x S x 3 interleaved image. */
static inline void cs_scores(const float *image, int size, int outputs, int offset, float *scores) {
    double cell[CS_CELLS] = {0}, mean = 0, var = 0, z[CS_CELLS];
    int count[CS_CELLS] = {0}, y, x, i;
    for (y = 0; y < size; y++) {
        for (x = 0; x < size; x++) {
            const float *p = image + ((size_t) y * size + x) * 3;
            int c = (y * CS_GRID / size) * CS_GRID + x * CS_GRID / size;
            cell[c] += p[0] + p[1] + p[2];
            count[c]++;
        }
    }
    for (i = 0; i < CS_CELLS; i++) {
        cell[i] = count[i] ? cell[i] / count[i] : 0;
        mean += cell[i] / CS_CELLS;
    }
    for (i = 0; i < CS_CELLS; i++) var += (cell[i] - mean) * (cell[i] - mean) / CS_CELLS;
    for (i = 0; i < CS_CELLS; i++) z[i] = var > 0 ? (cell[i] - mean) / sqrt(var) : 0;
    for (i = 0; i < outputs; i++) {
        int k = i - offset, cells[3];
        if (k < 0 || k >= CS_CLASSES) {
            scores[i] = CS_BACKGROUND;
            continue;
        }
        cs_class_cells(k, cells);
        scores[i] = (float) (4 * z[cells[0]] + 2 * z[cells[1]] + z[cells[2]]);
    }
}

/* Resizes top-down RGB bytes to size x size (nearest pixel) as ((v - mean) / scale) floats. */
static inline float *cs_normalise(const unsigned char *rgb, int w, int h, int size,
                           float mean_r, float mean_g, float mean_b, float scale) {
    float *out = malloc((size_t) size * size * 3 * sizeof(float));
    int y, x;
    if (!out) return NULL;
    if (scale == 0) scale = 1;
    for (y = 0; y < size; y++) {
        for (x = 0; x < size; x++) {
            const unsigned char *p = rgb + ((size_t) (y * h / size) * w + x * w / size) * 3;
            float *q = out + ((size_t) y * size + x) * 3;
            q[0] = (p[0] - mean_r) / scale;
            q[1] = (p[1] - mean_g) / scale;
            q[2] = (p[2] - mean_b) / scale;
        }
    }
    return out;
}

/* The indexes of the k highest scores, highest first (equal scores: lower index first). */
static inline int cs_top(const float *scores, int n, int k, int *top) {
    int found = 0, i, j, m;
    for (i = 0; i < n; i++) {
        j = found;
        while (j > 0 && scores[top[j - 1]] < scores[i]) j--;
        if (j >= k) continue;
        for (m = found < k ? found : k - 1; m > j; m--) top[m] = top[m - 1];
        top[j] = i;
        if (found < k) found++;
    }
    return found;
}

/* Reads the lines of a text (label file contents) into a malloc'd array of strings. */
static inline char **cs_lines(const char *text, size_t length, int *count) {
    char **lines = NULL;
    size_t start = 0, i;
    int n = 0;
    for (i = 0; i <= length; i++) {
        if (i == length || text[i] == '\n') {
            size_t end = i;
            char **grown;
            if (i == length && start == length) break;
            if (end > start && text[end - 1] == '\r') end--;
            grown = realloc(lines, sizeof(char *) * (n + 1));
            if (!grown) break;
            lines = grown;
            lines[n] = malloc(end - start + 1);
            memcpy(lines[n], text + start, end - start);
            lines[n][end - start] = 0;
            n++;
            start = i + 1;
        }
    }
    *count = n;
    return lines;
}

static inline char *cs_read_file(const char *path, size_t *length) {
    FILE *f = fopen(path, "rb");
    char *text;
    long n;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    fseek(f, 0, SEEK_SET);
    text = malloc(n + 1);
    if (text && fread(text, 1, n, f) != (size_t) n) { free(text); text = NULL; }
    fclose(f);
    if (text) { text[n] = 0; *length = (size_t) n; }
    return text;
}

static inline void cs_free_lines(char **lines, int count) {
    int i;
    for (i = 0; i < count; i++) free(lines[i]);
    free(lines);
}

#endif
