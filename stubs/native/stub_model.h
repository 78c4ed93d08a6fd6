/*
 * Shared part of the device-runtime stand-ins in stubs/native/ (zalronia-android.c, hiaijni.c,
 * EdenAI.c, EdenAI9925.c): reads a stand-in model file and computes the model's outputs from its
 * inputs. It is a stand-in for the vendors' NPU runtimes, not a port of them; it is included by
 * those files and is not built on its own.
 *
 * Stand-in model file (.dlc, .om, .nnc): UTF-8 text lines, '#' starts a comment line, ended by a
 * line "end" or by the end of the file; whatever follows "end" is ignored.
 *
 *   DORVIZO-STUB-MODEL 1
 *   task <super_resolution | segmentation | classification | face_embedding | question_answering>
 *   version <text>                       (optional; HiAI's offlineModelVersion)
 *   framework <text>                     (optional; HiAI's framework)
 *   input  <name> <dtype> <dims> [layout]    (1 to 4 lines, in the order the runtime is fed)
 *   output <name> <dtype> <dims> [layout]    (1 to 4 lines)
 *   end
 *
 *   dtype:  uint8 | int32 | int64 | float32
 *   dims:   sizes joined by 'x', batch first, e.g. 1x128x128x3; the runtimes replace the batch by
 *           their own (SNPE: the config's buildConfig[0].batch, Eden: open's batch, HiAI: as
 *           written)
 *   layout: for 4-D image tensors, the order of <dims>: nhwc (default, channels interleaved),
 *           nchw (planar) or ncwh (planar with rows and columns swapped, i.e. column-major
 *           pixels); other tensors are flat. An image tensor with 4 channels is A,R,G,B.
 *
 * What each task computes, per batch item, from input 0 (values read as uint8 0..255 -> 0..1,
 * floats as they are):
 *   super_resolution  output = input resized (bilinear) to the output's height and width, in
 *                     0..1 (float output) or 0..255 (integer output)
 *   segmentation      per output pixel, the brightness of the matching input pixel (mean of R,G,B)
 *                     centred on mid grey: (mean - 127.5) / 127.5 for uint8 input, the mean itself
 *                     for float input (expected centred, e.g. (v - 127.5) / 127.5); float output =
 *                     that score, integer output = 1 where it is > 0, else 0
 *   classification    TensorFlow Lite stand-in's rule: f = the share of pixels whose channel sum
 *                     (A left out of A,R,G,B; a flat tensor is one value per pixel) is above the
 *                     image's mean channel sum; output k = exp(-(k + 0.5 - f*N)^2 / 2) over N
 *                     outputs, normalised to sum 1 (x255 for uint8 output). The top class is
 *                     floor(f*N): round((k + 0.5) * h * w / N) bright pixels on a dark ground is k
 *   face_embedding    output = the input averaged over as many equal runs as the output has
 *                     values, less its mean, scaled to unit length
 *   question_answering  inputs: token ids, input mask, segment ids (three inputs in that order,
 *                     or one input holding the three blocks); TensorFlow Lite stand-in's BERT
 *                     rule: the question is the segment-0 tokens between [CLS] and [SEP], the
 *                     context the segment-1 tokens before the last [SEP]. A context token's start
 *                     logit is (longest run of context tokens ending just before it that also
 *                     occurs in the question) minus (that run ending at it); its end logit is
 *                     (longest such run starting just after it) minus (that run starting at it).
 *                     Other positions -100, -10000 where the mask is 0; one output holds start
 *                     then end, or two outputs are told apart by "end" in the name
 *
 * sm_advance_clock: the JNI stand-ins whose callers time a run with android.os.SystemClock call
 * it after the run, so a paused clock (Robolectric) moves on by the run's time.
 */
#ifndef STUB_MODEL_H
#define STUB_MODEL_H

#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SM_MAX_TENSORS 4
#define SM_MAX_DIMS 6

enum { SM_U8, SM_I32, SM_I64, SM_F32 };
enum { SM_FLAT, SM_NHWC, SM_NCHW, SM_NCWH };
enum { SM_SR, SM_SEG, SM_CLS, SM_EMB, SM_QA };

typedef struct {
    char name[128];
    int dtype;
    int ndims;
    int dims[SM_MAX_DIMS];
    int layout;
} sm_tensor;

typedef struct {
    int task;
    char version[64];
    char framework[64];
    int n_in, n_out;
    sm_tensor in[SM_MAX_TENSORS];
    sm_tensor out[SM_MAX_TENSORS];
} sm_model;

static int sm_dtype_size(int dtype) {
    switch (dtype) {
        case SM_U8: return 1;
        case SM_I32: return 4;
        case SM_I64: return 8;
        default: return 4;
    }
}

/* Values per batch item. */
static long sm_item_elems(const sm_tensor *t) {
    long n = 1;
    for (int i = 1; i < t->ndims; i++) n *= t->dims[i];
    return n;
}

static long sm_item_bytes(const sm_tensor *t) {
    return sm_item_elems(t) * sm_dtype_size(t->dtype);
}

/* Channels, height and width of an image tensor; a flat tensor is C values of 1 x 1. */
static void sm_geometry(const sm_tensor *t, int *c, int *h, int *w) {
    if (t->ndims == 4 && t->layout == SM_NHWC) {
        *h = t->dims[1]; *w = t->dims[2]; *c = t->dims[3];
    } else if (t->ndims == 4 && t->layout == SM_NCHW) {
        *c = t->dims[1]; *h = t->dims[2]; *w = t->dims[3];
    } else if (t->ndims == 4 && t->layout == SM_NCWH) {
        *c = t->dims[1]; *w = t->dims[2]; *h = t->dims[3];
    } else {
        *c = (int) sm_item_elems(t); *h = 1; *w = 1;
    }
}

/* Index of channel c at row y, column x within one item. */
static long sm_index(const sm_tensor *t, int ch, int h, int w, int c, int y, int x) {
    switch (t->layout) {
        case SM_NCHW: return ((long) c * h + y) * w + x;
        case SM_NCWH: return ((long) c * w + x) * h + y;
        case SM_NHWC: return ((long) y * w + x) * ch + c;
        default: return c;
    }
}

static double sm_get(const void *base, int dtype, long i) {
    switch (dtype) {
        case SM_U8: return ((const uint8_t *) base)[i];
        case SM_I32: return ((const int32_t *) base)[i];
        case SM_I64: return (double) ((const int64_t *) base)[i];
        default: return ((const float *) base)[i];
    }
}

static void sm_set(void *base, int dtype, long i, double v) {
    switch (dtype) {
        case SM_U8: ((uint8_t *) base)[i] = (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : lround(v)); break;
        case SM_I32: ((int32_t *) base)[i] = (int32_t) lround(v); break;
        case SM_I64: ((int64_t *) base)[i] = (int64_t) llround(v); break;
        default: ((float *) base)[i] = (float) v; break;
    }
}

/* A value on the 0..1 scale: uint8 is divided by 255, the rest is taken as it is. */
static double sm_unit(const void *base, int dtype, long i) {
    double v = sm_get(base, dtype, i);
    return dtype == SM_U8 ? v / 255.0 : v;
}

static int sm_parse_dtype(const char *s) {
    if (!strcmp(s, "uint8")) return SM_U8;
    if (!strcmp(s, "int32")) return SM_I32;
    if (!strcmp(s, "int64")) return SM_I64;
    if (!strcmp(s, "float32")) return SM_F32;
    return -1;
}

static int sm_parse_tensor(const char *rest, sm_tensor *t) {
    char name[128], dtype[32], dims[128], layout[32];
    layout[0] = 0;
    int n = sscanf(rest, "%127s %31s %127s %31s", name, dtype, dims, layout);
    if (n < 3) return -1;
    memset(t, 0, sizeof(*t));
    strcpy(t->name, name);
    t->dtype = sm_parse_dtype(dtype);
    if (t->dtype < 0) return -1;
    char *p = dims;
    while (*p) {
        if (t->ndims == SM_MAX_DIMS) return -1;
        char *end;
        long d = strtol(p, &end, 10);
        if (end == p || d <= 0) return -1;
        t->dims[t->ndims++] = (int) d;
        if (*end == 'x') end++;
        else if (*end) return -1;
        p = end;
    }
    if (t->ndims == 0) return -1;
    if (t->ndims != 4) t->layout = SM_FLAT;
    else if (layout[0] == 0 || !strcmp(layout, "nhwc")) t->layout = SM_NHWC;
    else if (!strcmp(layout, "nchw")) t->layout = SM_NCHW;
    else if (!strcmp(layout, "ncwh")) t->layout = SM_NCWH;
    else return -1;
    return 0;
}

/* Reads the header in buf; returns 0 when it is a complete stand-in model. */
static int sm_parse(const char *buf, size_t len, sm_model *m) {
    memset(m, 0, sizeof(*m));
    m->task = -1;
    strcpy(m->version, "1");
    strcpy(m->framework, "stand-in");
    size_t pos = 0;
    int line_no = 0;
    while (pos < len) {
        size_t end = pos;
        while (end < len && buf[end] != '\n') end++;
        char line[512];
        size_t n = end - pos < sizeof(line) - 1 ? end - pos : sizeof(line) - 1;
        memcpy(line, buf + pos, n);
        line[n] = 0;
        pos = end + 1;
        while (n > 0 && isspace((unsigned char) line[n - 1])) line[--n] = 0;
        if (line_no++ == 0) {
            if (strcmp(line, "DORVIZO-STUB-MODEL 1") != 0) return -1;
            continue;
        }
        if (line[0] == 0 || line[0] == '#') continue;
        if (!strcmp(line, "end")) break;
        char key[32];
        int off = 0;
        if (sscanf(line, "%31s %n", key, &off) < 1) return -1;
        const char *rest = line + off;
        if (!strcmp(key, "task")) {
            if (!strcmp(rest, "super_resolution")) m->task = SM_SR;
            else if (!strcmp(rest, "segmentation")) m->task = SM_SEG;
            else if (!strcmp(rest, "classification")) m->task = SM_CLS;
            else if (!strcmp(rest, "face_embedding")) m->task = SM_EMB;
            else if (!strcmp(rest, "question_answering")) m->task = SM_QA;
            else return -1;
        } else if (!strcmp(key, "version")) {
            snprintf(m->version, sizeof(m->version), "%s", rest);
        } else if (!strcmp(key, "framework")) {
            snprintf(m->framework, sizeof(m->framework), "%s", rest);
        } else if (!strcmp(key, "input")) {
            if (m->n_in == SM_MAX_TENSORS || sm_parse_tensor(rest, &m->in[m->n_in]) != 0) return -1;
            m->n_in++;
        } else if (!strcmp(key, "output")) {
            if (m->n_out == SM_MAX_TENSORS || sm_parse_tensor(rest, &m->out[m->n_out]) != 0) return -1;
            m->n_out++;
        } else {
            return -1;
        }
    }
    if (line_no == 0 || m->task < 0 || m->n_in == 0 || m->n_out == 0) return -1;
    return 0;
}

/* Reads a whole file into a malloc'ed buffer; returns 0 on success. */
static inline int sm_read_file(const char *path, char **buf, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (fseek(f, 0, SEEK_END) != 0) { fclose(f); return -1; }
    long size = ftell(f);
    if (size < 0) { fclose(f); return -1; }
    rewind(f);
    *buf = (char *) malloc((size_t) size + 1);
    if (!*buf) { fclose(f); return -1; }
    *len = fread(*buf, 1, (size_t) size, f);
    fclose(f);
    return 0;
}

static inline int sm_load_file(const char *path, sm_model *m) {
    char *buf;
    size_t len;
    if (sm_read_file(path, &buf, &len) != 0) return -1;
    int ret = sm_parse(buf, len, m);
    free(buf);
    return ret;
}

/* Mean of the unit values in [start, end) of one item. */
static double sm_run_mean(const void *item, int dtype, long start, long end) {
    double sum = 0;
    for (long i = start; i < end; i++) sum += sm_unit(item, dtype, i);
    return sum / (double) (end - start);
}

/* Bounds of the j-th of k equal runs over n values; never empty. */
static void sm_run_bounds(long n, long k, long j, long *start, long *end) {
    *start = j * n / k;
    *end = (j + 1) * n / k;
    if (*start >= n) *start = n - 1;
    if (*end <= *start) *end = *start + 1;
}

static void sm_super_resolution(const sm_tensor *ti, const void *in, const sm_tensor *to, void *out) {
    int ci, hi, wi, co, ho, wo;
    sm_geometry(ti, &ci, &hi, &wi);
    sm_geometry(to, &co, &ho, &wo);
    for (int c = 0; c < co; c++) {
        int cs = c < ci ? c : ci - 1;
        for (int y = 0; y < ho; y++) {
            double sy = (y + 0.5) * hi / ho - 0.5;
            if (sy < 0) sy = 0;
            int y0 = (int) sy, y1 = y0 + 1 < hi ? y0 + 1 : hi - 1;
            double fy = sy - y0;
            for (int x = 0; x < wo; x++) {
                double sx = (x + 0.5) * wi / wo - 0.5;
                if (sx < 0) sx = 0;
                int x0 = (int) sx, x1 = x0 + 1 < wi ? x0 + 1 : wi - 1;
                double fx = sx - x0;
                double v00 = sm_unit(in, ti->dtype, sm_index(ti, ci, hi, wi, cs, y0, x0));
                double v01 = sm_unit(in, ti->dtype, sm_index(ti, ci, hi, wi, cs, y0, x1));
                double v10 = sm_unit(in, ti->dtype, sm_index(ti, ci, hi, wi, cs, y1, x0));
                double v11 = sm_unit(in, ti->dtype, sm_index(ti, ci, hi, wi, cs, y1, x1));
                double v = (v00 * (1 - fx) + v01 * fx) * (1 - fy) + (v10 * (1 - fx) + v11 * fx) * fy;
                sm_set(out, to->dtype, sm_index(to, co, ho, wo, c, y, x), to->dtype == SM_F32 ? v : v * 255.0);
            }
        }
    }
}

static void sm_segmentation(const sm_tensor *ti, const void *in, const sm_tensor *to, void *out) {
    int ci, hi, wi, co, ho, wo;
    sm_geometry(ti, &ci, &hi, &wi);
    sm_geometry(to, &co, &ho, &wo);
    int first = ci == 4 ? 1 : 0;
    int last = ci == 4 ? 3 : (ci < 3 ? ci - 1 : 2);
    for (int y = 0; y < ho; y++) {
        int sy = (int) ((long) y * hi / ho);
        for (int x = 0; x < wo; x++) {
            int sx = (int) ((long) x * wi / wo);
            double sum = 0;
            for (int c = first; c <= last; c++) sum += sm_get(in, ti->dtype, sm_index(ti, ci, hi, wi, c, sy, sx));
            double mean = sum / (last - first + 1);
            double score = ti->dtype == SM_U8 ? (mean - 127.5) / 127.5 : mean;
            double v = to->dtype == SM_F32 ? score : (score > 0 ? 1 : 0);
            for (int c = 0; c < co; c++) sm_set(out, to->dtype, sm_index(to, co, ho, wo, c, y, x), v);
        }
    }
}

static void sm_classification(const sm_tensor *ti, const void *in, const sm_tensor *to, void *out) {
    int ci, hi, wi;
    sm_geometry(ti, &ci, &hi, &wi);
    if (ti->layout == SM_FLAT) { hi = ci; ci = 1; }
    long pixels = (long) hi * wi, k = sm_item_elems(to);
    int first = ci == 4 ? 1 : 0;
    double *sums = (double *) calloc((size_t) pixels, sizeof(double));
    double mean = 0;
    for (int y = 0; y < hi; y++) {
        for (int x = 0; x < wi; x++) {
            double *sum = &sums[(long) y * wi + x];
            for (int c = first; c < ci; c++) {
                *sum += sm_get(in, ti->dtype, ti->layout == SM_FLAT ? y : sm_index(ti, ci, hi, wi, c, y, x));
            }
            mean += *sum;
        }
    }
    mean /= pixels;
    long bright = 0;
    for (long p = 0; p < pixels; p++) if (sums[p] > mean) bright++;
    free(sums);
    double centre = (double) bright / pixels * k, total = 0;
    for (long c = 0; c < k; c++) total += exp(-(c + 0.5 - centre) * (c + 0.5 - centre) / 2);
    double scale = to->dtype == SM_U8 ? 255.0 : 1.0;
    for (long c = 0; c < k; c++) {
        sm_set(out, to->dtype, c, exp(-(c + 0.5 - centre) * (c + 0.5 - centre) / 2) / total * scale);
    }
}

static void sm_face_embedding(const sm_tensor *ti, const void *in, const sm_tensor *to, void *out) {
    long n = sm_item_elems(ti), d = sm_item_elems(to);
    double *e = (double *) malloc(sizeof(double) * d);
    double mean = 0, norm = 0;
    for (long j = 0; j < d; j++) {
        long s, t;
        sm_run_bounds(n, d, j, &s, &t);
        e[j] = sm_run_mean(in, ti->dtype, s, t);
        mean += e[j];
    }
    mean /= d;
    for (long j = 0; j < d; j++) {
        e[j] -= mean;
        norm += e[j] * e[j];
    }
    norm = sqrt(norm);
    for (long j = 0; j < d; j++) sm_set(out, to->dtype, j, norm > 0 ? e[j] / norm : 0);
    free(e);
}

/* ins/outs: one item of each tensor. */
static void sm_question_answering(const sm_model *m, const void *const *ins, void *const *outs) {
    long len;
    const void *ids, *mask = NULL, *seg = NULL;
    long ids_off = 0, mask_off = 0, seg_off = 0;
    int ids_t = m->in[0].dtype, mask_t = ids_t, seg_t = ids_t;
    if (m->n_in >= 3) {
        len = sm_item_elems(&m->in[0]);
        ids = ins[0]; mask = ins[1]; seg = ins[2];
        mask_t = m->in[1].dtype; seg_t = m->in[2].dtype;
        if (sm_item_elems(&m->in[1]) < len) len = sm_item_elems(&m->in[1]);
        if (sm_item_elems(&m->in[2]) < len) len = sm_item_elems(&m->in[2]);
    } else if (m->n_in == 2) {
        len = sm_item_elems(&m->in[0]);
        ids = ins[0]; mask = ins[1];
        mask_t = m->in[1].dtype;
        if (sm_item_elems(&m->in[1]) < len) len = sm_item_elems(&m->in[1]);
    } else {
        len = sm_item_elems(&m->in[0]) / 3;
        ids = mask = seg = ins[0];
        mask_off = len; seg_off = 2 * len;
    }
    long *id = (long *) malloc(sizeof(long) * (len + 1)), *mk = (long *) malloc(sizeof(long) * (len + 1));
    long *sg = (long *) malloc(sizeof(long) * (len + 1));
    long last_question = -1, last_context = -1;
    for (long i = 0; i < len; i++) {
        id[i] = llround(sm_get(ids, ids_t, ids_off + i));
        mk[i] = mask ? llround(sm_get(mask, mask_t, mask_off + i)) : 1;
        sg[i] = seg ? llround(sm_get(seg, seg_t, seg_off + i)) : 1;
        if (mk[i] == 0) continue;
        if (sg[i] == 0) last_question = i;
        else last_context = i;
    }
    /* the question: segment 0 after [CLS] up to its [SEP]; the context: segment 1 up to its [SEP] */
    long qlen = last_question > 1 ? last_question - 1 : 0;
    const long *question = id + 1;
    char *context = (char *) calloc((size_t) len + 1, 1);
    for (long i = 0; i < last_context; i++) context[i] = mk[i] != 0 && sg[i] != 0;
    /* back[i]: longest run of context tokens ending at i found in the question; ahead[i]: starting at i */
    long *back = (long *) calloc((size_t) len + 1, sizeof(long));
    long *ahead = (long *) calloc((size_t) len + 1, sizeof(long));
    long *previous = (long *) calloc((size_t) qlen + 2, sizeof(long));
    long *current = (long *) calloc((size_t) qlen + 2, sizeof(long));
    for (long i = 0; i < len; i++) {
        memset(current, 0, sizeof(long) * (qlen + 2));
        for (long j = 1; context[i] && j <= qlen; j++) {
            if (id[i] != question[j - 1]) continue;
            current[j] = (i > 0 && context[i - 1] ? previous[j - 1] : 0) + 1;
            if (current[j] > back[i]) back[i] = current[j];
        }
        long *swap = previous; previous = current; current = swap;
    }
    memset(previous, 0, sizeof(long) * (qlen + 2));
    for (long i = len - 1; i >= 0; i--) {
        memset(current, 0, sizeof(long) * (qlen + 2));
        for (long j = qlen - 1; context[i] && j >= 0; j--) {
            if (id[i] != question[j]) continue;
            current[j] = (i + 1 < len && context[i + 1] ? previous[j + 1] : 0) + 1;
            if (current[j] > ahead[i]) ahead[i] = current[j];
        }
        long *swap = previous; previous = current; current = swap;
    }
    for (int o = 0; o < m->n_out; o++) {
        long n = sm_item_elems(&m->out[o]);
        int joint = m->n_out == 1;
        int is_end = !joint && strstr(m->out[o].name, "end") != NULL;
        for (long i = 0; i < n; i++) {
            int end_half = joint ? i >= n / 2 : is_end;
            long pos = joint && end_half ? i - n / 2 : i;
            double v = -10000.0;
            if (pos < len && mk[pos] != 0) {
                if (!context[pos]) v = -100.0;
                else if (end_half) v = (pos + 1 < len && context[pos + 1] ? ahead[pos + 1] : 0) - ahead[pos];
                else v = (pos > 0 && context[pos - 1] ? back[pos - 1] : 0) - back[pos];
            }
            sm_set(outs[o], m->out[o].dtype, i, v);
        }
    }
    free(current);
    free(previous);
    free(ahead);
    free(back);
    free(context);
    free(sg);
    free(mk);
    free(id);
}

/*
 * Runs the model on `batch` items. in[t] / out[t] hold tensor t's items back to back, each of
 * sm_item_bytes(&m->in[t]) / sm_item_bytes(&m->out[t]) bytes, in the tensor's dtype.
 */
static void sm_run(const sm_model *m, const void *const *in, void *const *out, int batch) {
    for (int b = 0; b < batch; b++) {
        const void *ins[SM_MAX_TENSORS];
        void *outs[SM_MAX_TENSORS];
        for (int t = 0; t < m->n_in; t++) ins[t] = (const char *) in[t] + b * sm_item_bytes(&m->in[t]);
        for (int t = 0; t < m->n_out; t++) outs[t] = (char *) out[t] + b * sm_item_bytes(&m->out[t]);
        switch (m->task) {
            case SM_SR:
                for (int t = 0; t < m->n_out; t++) sm_super_resolution(&m->in[0], ins[0], &m->out[t], outs[t]);
                break;
            case SM_SEG:
                for (int t = 0; t < m->n_out; t++) sm_segmentation(&m->in[0], ins[0], &m->out[t], outs[t]);
                break;
            case SM_CLS:
                for (int t = 0; t < m->n_out; t++) sm_classification(&m->in[0], ins[0], &m->out[t], outs[t]);
                break;
            case SM_EMB:
                for (int t = 0; t < m->n_out; t++) sm_face_embedding(&m->in[0], ins[0], &m->out[t], outs[t]);
                break;
            case SM_QA:
                sm_question_answering(m, ins, outs);
                break;
        }
    }
}

static inline double sm_now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Moves android.os.SystemClock on by the ms since start_ms, rounded up, at least 1; skipped without the class. */
static inline void sm_advance_clock(JNIEnv *env, double start_ms) {
    jlong ms = (jlong) ceil(sm_now_ms() - start_ms);
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    if (clock == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID sleep = (*env)->GetStaticMethodID(env, clock, "sleep", "(J)V");
    if (sleep != NULL) (*env)->CallStaticVoidMethod(env, clock, sleep, ms > 1 ? ms : (jlong) 1);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, clock);
}

#endif
