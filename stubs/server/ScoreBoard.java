// Stand-in for the app's server, written for this project (not the real server's code).
// ScoreBoard: keeps the uploaded benchmark scores and answers the score APIs from them
// (uploadScores, getRankList, getModelScore). It also holds the small parameter readers and the
// error type that StubServer uses for the other APIs. All answers are computed from the uploads.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScoreBoard {
    /** The model names the app benchmarks, in the order answers list them. */
    static final List<String> MODEL_NAMES =
            List.of("super_resolution", "face_net", "bokeh", "classifier", "bert");

    static final int ERR_BAD_BODY = 1;
    static final int ERR_UNKNOWN_API = 2;
    static final int ERR_BAD_PARAM = 3;
    static final int ERR_NOT_FOUND = 4;

    /** A request the stand-in refuses; becomes {"errno": errno, "errmsg": message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errno;

        ApiError(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** One stored uploadScores call. */
    private static final class Upload {
        String model, brand, mid, chip, channel, resourceVersion, sodId;
        double totalScore;
        int completedStatus, interruptSteps;
        final Map<String, Map<String, Object>> models = new LinkedHashMap<>();
    }

    /** One rank list line: a phone model (type 1) or a chip (type 2) with its best upload. */
    private record Entry(String key, Upload best) {}

    private final List<Upload> uploads = new ArrayList<>();

    // ---- uploadScores -------------------------------------------------------------------

    Map<String, Object> uploadScores(Map<String, Object> params, Map<String, Object> common) {
        Upload u = new Upload();
        u.model = string(common, "model");
        u.chip = string(common, "chip");
        if (u.model.isEmpty()) throw new ApiError(ERR_BAD_PARAM, "empty model");
        u.brand = optString(common, "brand");
        u.mid = optString(common, "mid");
        u.channel = optString(common, "channel");
        u.totalScore = number(params, "total_score");
        u.completedStatus = integer(params, "completed_status");
        u.interruptSteps = integer(params, "interrupt_steps");
        u.resourceVersion = string(params, "resource_version");
        u.sodId = optString(params, "sod_id");
        for (Object item : list(params, "models")) {
            if (!(item instanceof Map)) throw new ApiError(ERR_BAD_PARAM, "models must hold objects");
            Map<String, Object> m = asMap(item);
            String name = string(m, "model_name");
            if (!MODEL_NAMES.contains(name)) throw new ApiError(ERR_BAD_PARAM, "unknown model_name " + name);
            if (u.models.containsKey(name)) throw new ApiError(ERR_BAD_PARAM, "model_name " + name + " twice");
            if (!m.containsKey("run_mode")) throw new ApiError(ERR_BAD_PARAM, "missing run_mode");
            Map<String, Object> kept = new LinkedHashMap<>();
            for (String field : List.of("score", "accuracy1", "accuracy2", "fps", "run_time")) {
                kept.put(field, number(m, field));
            }
            kept.put("run_mode", m.get("run_mode"));
            u.models.put(name, kept);
        }
        synchronized (this) {
            uploads.add(u);
            return new LinkedHashMap<>(Map.of("stored", uploads.size()));
        }
    }

    // ---- getRankList --------------------------------------------------------------------

    Map<String, Object> getRankList(Map<String, Object> params, Map<String, Object> common) {
        String paramChip = string(params, "chip");
        // uploads carry total_score rounded to two decimals; the asker's score is compared the same way
        double myScore = java.math.BigDecimal.valueOf(number(params, "myScore")).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
        int rankType = integer(params, "rankType");
        if (rankType != 1 && rankType != 2) throw new ApiError(ERR_BAD_PARAM, "rankType must be 1 or 2");
        // The asker's own entry: its phone model, or its chip (the common field, else the param).
        String mine = rankType == 1 ? optString(common, "model")
                : optString(common, "chip").isEmpty() ? paramChip : optString(common, "chip");

        List<Entry> entries = entries(rankType == 1);
        int above = 0, below = 0, others = 0;
        List<Object> rankList = new ArrayList<>();
        for (Entry e : entries) {
            boolean isMine = !mine.isEmpty() && mine.equals(e.key);
            if (e.best.totalScore > myScore) above++;
            // "beats N %" is counted among the other phones (or chips) alone
            if (!isMine) others++;
            if (!isMine && e.best.totalScore < myScore) below++;
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("key_md5", md5Hex(e.key));
            line.put("name", e.key);
            line.put("score", Math.round(e.best.totalScore));
            line.put("chip", e.best.chip);
            line.put("brand", e.best.brand);
            line.put("is_mine", isMine);
            rankList.add(line);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ranking", 1 + above);
        data.put("beat_percentage", others == 0 ? 0 : below * 100 / others);
        data.put("rank_list", rankList);
        return data;
    }

    /** Groups the uploads by phone model or by chip, best score first (ties by name); a later
     *  upload with an equal score replaces the earlier one as the entry's best. */
    private synchronized List<Entry> entries(boolean byModel) {
        Map<String, Upload> best = new LinkedHashMap<>();
        for (Upload u : uploads) {
            String key = byModel ? u.model : u.chip;
            if (key.isEmpty()) continue; // an upload without a chip only ranks by model
            Upload old = best.get(key);
            if (old == null || u.totalScore >= old.totalScore) best.put(key, u);
        }
        List<Entry> entries = new ArrayList<>();
        best.forEach((key, u) -> entries.add(new Entry(key, u)));
        entries.sort(Comparator.comparingDouble((Entry e) -> -e.best.totalScore).thenComparing(Entry::key));
        return entries;
    }

    // ---- getModelScore ------------------------------------------------------------------

    Map<String, Object> getModelScore(Map<String, Object> params) {
        String keyMd5 = string(params, "key_md5").toLowerCase();
        Upload best = null;
        for (boolean byModel : new boolean[] {true, false}) {
            for (Entry e : entries(byModel)) {
                if (best == null && md5Hex(e.key).equals(keyMd5)) best = e.best;
            }
        }
        if (best == null) throw new ApiError(ERR_NOT_FOUND, "no scores for key_md5 " + keyMd5);
        Map<String, Object> models = new LinkedHashMap<>();
        for (String name : MODEL_NAMES) {
            Map<String, Object> m = best.models.get(name);
            if (m == null) continue;
            Map<String, Object> out = new LinkedHashMap<>();
            for (String field : List.of("score", "accuracy1", "accuracy2", "fps")) out.put(field, m.get(field));
            models.put(name, out);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("models", models);
        return data;
    }

    // ---- parameter readers (shared with StubServer) -------------------------------------

    static String string(Map<String, Object> map, String name) {
        Object v = map.get(name);
        if (!(v instanceof String)) throw new ApiError(ERR_BAD_PARAM, "missing or non-string " + name);
        return (String) v;
    }

    static String optString(Map<String, Object> map, String name) {
        Object v = map.get(name);
        return v instanceof String ? (String) v : "";
    }

    static double number(Map<String, Object> map, String name) {
        Object v = map.get(name);
        if (!(v instanceof Double) || ((Double) v).isNaN()) {
            throw new ApiError(ERR_BAD_PARAM, "missing or non-number " + name);
        }
        return (Double) v;
    }

    static int integer(Map<String, Object> map, String name) {
        double d = number(map, name);
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) {
            throw new ApiError(ERR_BAD_PARAM, name + " must be an integer");
        }
        return (int) d;
    }

    static List<Object> list(Map<String, Object> map, String name) {
        Object v = map.get(name);
        if (!(v instanceof List)) throw new ApiError(ERR_BAD_PARAM, "missing or non-array " + name);
        @SuppressWarnings("unchecked") List<Object> l = (List<Object>) v;
        return l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object v) {
        return (Map<String, Object>) v;
    }

    static String md5Hex(String text) {
        return hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
