/*
 * belvator_rustproba.c - a plain stand-in for the Rust core library libbelvator_rustproba,
 * which can't be had.
 *
 * It implements every JNI entry point that the Java sources under hu/belvator/rustproba declare,
 * with the same names and signatures, so the app and its tests link and run without the real core.
 * It draws no UI and reaches no server. Void calls are recorded as one line on stderr
 * ("core: Class.method(args...)") and keep a little state; the natives that answer build their
 * answer, in the format the Java caller parses, from their inputs or from what earlier calls
 * handed in (the log ring, the delivered push, the support session, the ingest watermark, ...).
 * Nothing here pretends a send or a connection that did not happen.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, cls, m, ...) \
    JNIEXPORT ret JNICALL Java_hu_belvator_rustproba_##cls##_##m(JNIEnv *env, jclass jc, __VA_ARGS__)
#define FN0(ret, cls, m) JNIEXPORT ret JNICALL Java_hu_belvator_rustproba_##cls##_##m(JNIEnv *env, jclass jc)
#define B(x) ((x) ? "true" : "false")
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

enum { RING = 64, LINE = 256, ID = 256, FREEZE_MS = 5000, MAX_CANCEL = 16, QMAX = 256, QLINE = 512, MAX_SEGS = 128,
       SEND_MS = 20 };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int inited;
    char files_dir[1024], token[1024], crash_seen[ID];
    char ring[RING][LINE];
    unsigned ring_n;                          /* lines nativeLog received in total */
    char call_id[ID];                         /* last "call" command delivered */
    long call_nid;
    char sup_pending[ID], sup_text[LINE];     /* support session offered by a push */
    char sup_phase[16], sup_msg[LINE];        /* "", "joining", "active", "ended" */
    int sup_a11y;                             /* last nativeA11y: remote input possible */
    int freeze_reported, freeze_main;         /* one freeze episode -> one main-thread report */
    char out_dir[1024];                       /* outbox: dir, journal watermark, shots taken in */
    long out_seg, out_lines, out_shots;
    long long out_at;                         /* wall-clock ms of the last journal scan */
    char out_q[QMAX][QLINE];                  /* the queue: journal lines taken in, not yet sent */
    int out_head, out_pending, out_cancel, out_running;
    int offline;                              /* what NetWatch.nativeNet said last (0 until then) */
    int sync_cancel[MAX_CANCEL], sync_ncancel;   /* cancels for seqs that were not running yet */
    struct { int on, seq, stop; } sync_run[MAX_CANCEL];   /* sync runs in progress */
    char sync_folder[ID];                     /* "authority:docId" last picked; "" after a cancel */
    int track_syncs;                          /* track-sync requests handed over */
    int ptt_down, ptt_edges, ptt_suspends;    /* radio: transmitting, PTT edges and suspends taken */
} st;

/* ---- helpers -------------------------------------------------------------------------------- */

/* Length of s cut so it does not end inside a UTF-8 sequence. */
static size_t utf8_cut(const char *s, size_t len) {
    size_t i = len;
    while (i > 0 && ((unsigned char)s[i - 1] & 0xC0) == 0x80) i--;
    if (i == 0 || (unsigned char)s[i - 1] < 0xC0) return len;
    unsigned char lead = (unsigned char)s[i - 1];
    size_t need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : 2;
    return len - (i - 1) >= need ? len : i - 1;
}

/* Copies src into dst[n], truncated on a character boundary. */
static char *cpy(char *dst, size_t n, const char *src) {
    size_t l = strlen(src ? src : "");
    if (l >= n) l = utf8_cut(src, n - 1);
    memcpy(dst, src ? src : "", l);
    dst[l] = 0;
    return dst;
}

/* A Java string as (modified) UTF-8 in one of a few per-thread slots; null reads as "". */
static const char *T(JNIEnv *env, jstring s, int slot) {
    static __thread char buf[4][1024];
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    cpy(buf[slot], sizeof buf[slot], c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return buf[slot];
}

/* A whole Java string as a malloc'd copy (for JSON that must not be cut). */
static char *dup_j(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* One line on stderr: "core: <what>". */
static void note(const char *fmt, ...) {
    char b[1200];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(b, sizeof b, fmt, ap);
    va_end(ap);
    for (char *c = b; *c; c++)
        if ((unsigned char)*c < 0x20) *c = ' ';   /* keep it one line */
    fprintf(stderr, "core: %s\n", b);
    fflush(stderr);
}

/* Frame callbacks are counted and only every 100th (and the first three) is written out. */
static int sample(unsigned *n) {
    unsigned k = __atomic_add_fetch(n, 1, __ATOMIC_RELAXED);
    return k <= 3 || k % 100 == 0;
}

/* A jstring from a printf format. */
static jstring jfmt(JNIEnv *env, const char *fmt, ...) {
    va_list ap, aq;
    va_start(ap, fmt);
    va_copy(aq, ap);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *b = malloc((size_t)n + 1);
    jstring r = NULL;
    if (b) {
        vsnprintf(b, (size_t)n + 1, fmt, aq);
        r = (*env)->NewStringUTF(env, b);
        free(b);
    }
    va_end(aq);
    return r;
}

/* s as the inside of a JSON string, in out[n]. */
static char *jesc(const char *s, char *out, size_t n) {
    size_t i = 0;
    for (; *s && i + 7 < n; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { out[i++] = '\\'; out[i++] = (char)c; }
        else if (c < 0x20) i += (size_t)snprintf(out + i, n - i, "\\u%04x", c);
        else out[i++] = (char)c;
    }
    out[*s ? utf8_cut(out, i) : i] = 0;
    return out;
}

/* Past the closing quote of the JSON string that starts at p. */
static const char *skip_str(const char *p) {
    for (p++; *p && *p != '"'; p++)
        if (*p == '\\' && p[1]) p++;
    return *p ? p + 1 : p;
}

/* The value of a top-level key of a JSON object into out[n]: strings unescaped, other values
 * as written. Returns 1 when the key is there. */
static int jget(const char *js, const char *key, char *out, size_t n) {
    size_t kl = strlen(key), i = 0;
    int depth = 0;
    out[0] = 0;
    for (const char *p = js ? js : ""; *p;) {
        if (*p == '{' || *p == '[') { depth++; p++; continue; }
        if (*p == '}' || *p == ']') { depth--; p++; continue; }
        if (*p != '"') { p++; continue; }
        const char *s = p + 1, *q = p = skip_str(p);
        while (isspace((unsigned char)*q)) q++;
        if (depth != 1 || *q != ':' || (size_t)(p - 1 - s) != kl || strncmp(s, key, kl)) continue;
        for (q++; isspace((unsigned char)*q); q++) {}
        if (*q != '"') {
            while (*q && !strchr(",}] \t\r\n", *q) && i + 1 < n) out[i++] = *q++;
        } else {
            for (q++; *q && *q != '"' && i + 4 < n; q++) {
                if (*q != '\\' || !q[1]) { out[i++] = *q; continue; }
                char c = *++q;
                if (c == 'u' && q[1] && q[2] && q[3] && q[4]) {   /* \uXXXX -> modified UTF-8 */
                    char hex[5] = {q[1], q[2], q[3], q[4], 0};
                    unsigned v = (unsigned)strtoul(hex, NULL, 16);
                    q += 4;
                    if (v && v < 0x80) out[i++] = (char)v;
                    else if (v < 0x800) { out[i++] = (char)(0xC0 | v >> 6); out[i++] = (char)(0x80 | (v & 0x3F)); }
                    else { out[i++] = (char)(0xE0 | v >> 12); out[i++] = (char)(0x80 | (v >> 6 & 0x3F)); out[i++] = (char)(0x80 | (v & 0x3F)); }
                } else out[i++] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
        }
        out[utf8_cut(out, i)] = 0;
        return 1;
    }
    return 0;
}

/* Does s look like a JSON object? */
static int is_obj(const char *s) {
    while (isspace((unsigned char)*s)) s++;
    return *s == '{';
}

/* Calls fn(path, name, u) for each entry of dir named pre...suf. */
static void each_file(const char *dir, const char *pre, const char *suf,
                      void (*fn)(const char *, const char *, void *), void *u) {
    DIR *d = opendir(dir);
    struct dirent *e;
    char path[2048];
    size_t lp = strlen(pre), ls = strlen(suf);
    while (d && (e = readdir(d))) {
        size_t l = strlen(e->d_name);
        if (l < lp + ls || strncmp(e->d_name, pre, lp) || strcmp(e->d_name + l - ls, suf)) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        fn(path, e->d_name, u);
    }
    if (d) closedir(d);
}

/* ---- PushNative ----------------------------------------------------------------------------- */

FN(void, PushNative, nativeInit, jstring filesDir, jstring infoJson) {
    const char *dir = T(env, filesDir, 0), *info = T(env, infoJson, 1);
    char pkg[ID];
    jget(info, "package", pkg, sizeof pkg);
    LOCK; cpy(st.files_dir, sizeof st.files_dir, dir); st.inited = 1; UNLOCK;
    note("PushNative.nativeInit(%s, package=%s)", dir, pkg);
}

FN(void, PushNative, nativeLog, jstring lvl, jstring kind, jstring msg) {
    char line[LINE];
    snprintf(line, sizeof line, "%s %s: %s", T(env, lvl, 0), T(env, kind, 1), T(env, msg, 2));
    LOCK; cpy(st.ring[st.ring_n++ % RING], LINE, line); UNLOCK;
    note("PushNative.nativeLog(%s)", line);
}

/* JSON array of the last `lines` log lines (from nativeLog and the core's own), oldest first. */
FN(jstring, PushNative, nativeLogTail, jint lines) {
    char *b = malloc(RING * (LINE * 6 + 4) + 4), e[LINE * 6 + 1];
    size_t o = 0;
    if (!b) return NULL;
    b[o++] = '[';
    LOCK;
    unsigned have = st.ring_n < RING ? st.ring_n : RING, k = lines < 0 ? 0 : (unsigned)lines;
    if (k > have) k = have;
    for (unsigned i = st.ring_n - k; i != st.ring_n; i++)
        o += (size_t)sprintf(b + o, "%s\"%s\"", o > 1 ? "," : "", jesc(st.ring[i % RING], e, sizeof e));
    UNLOCK;
    strcpy(b + o, "]");
    jstring r = (*env)->NewStringUTF(env, b);
    free(b);
    return r;
}

/* The push's data names one command ("do", or else "type"); it comes back as a one-element JSON
 * array with the data's fields as the command's fields, or [] when it names none. */
FN(jstring, PushNative, nativeDeliver, jstring dataJson) {
    char *d = dup_j(env, dataJson), op[64], v[ID], w[LINE];
    const char *body = d;
    while (isspace((unsigned char)*body)) body++;
    int has_do = jget(d, "do", op, sizeof op) && *op;
    if (!has_do && !(jget(d, "type", op, sizeof op) && *op)) *op = 0;
    jstring r;
    if (*body != '{' || !*op) {
        r = jfmt(env, "[]");
    } else {
        const char *rest = body + 1;
        while (isspace((unsigned char)*rest)) rest++;
        r = has_do ? jfmt(env, "[%s]", body)
                   : jfmt(env, "[{\"do\":\"%s\"%s%s]", jesc(op, w, sizeof w), *rest == '}' ? "" : ",", rest);
    }
    LOCK;
    if (!strcmp(op, "call") && jget(d, "id", v, sizeof v)) {
        cpy(st.call_id, ID, v);
        st.call_nid = jget(d, "nid", v, sizeof v) ? atol(v) : 0;
    } else if (!strcmp(op, "call-cancel") && jget(d, "nid", v, sizeof v) && atol(v) == st.call_nid) {
        st.call_id[0] = 0;
    } else if (!strcmp(op, "support") && jget(d, "sessionId", v, sizeof v) && *v) {
        cpy(st.sup_pending, ID, v);
        if (!jget(d, "body", w, sizeof w) || !*w) jget(d, "title", w, sizeof w);
        cpy(st.sup_text, LINE, w);
        st.sup_phase[0] = st.sup_msg[0] = 0;
    }
    UNLOCK;
    note("PushNative.nativeDeliver(%s) -> %s", op[0] ? op : "-", op[0] ? "1 command" : "none");
    free(d);
    return r;
}

/* 1 when the id is the call a push rang for (which is then forgotten), 0 otherwise. */
FN(jint, PushNative, nativeDecline, jstring callId) {
    const char *id = T(env, callId, 0);
    char line[LINE];
    LOCK;
    int known = *id && !strcmp(id, st.call_id);
    if (known) st.call_id[0] = 0;
    snprintf(line, sizeof line, "i hivas: elutasítva %s -> %d", id, known);   /* the core's own log */
    cpy(st.ring[st.ring_n++ % RING], LINE, line);
    UNLOCK;
    note("PushNative.nativeDecline(%s) -> %d", id, known);
    return known;
}

/* A link for the call a push rang for, on the given server; "" when no call is known. */
FN(jstring, PushNative, nativeCallLink, jstring server, jboolean accept, jboolean bypassVagy) {
    char srv[1024], id[ID];
    cpy(srv, sizeof srv, T(env, server, 0));
    size_t l = strlen(srv);
    while (l && srv[l - 1] == '/') srv[--l] = 0;
    LOCK; cpy(id, ID, st.call_id); UNLOCK;
    note("PushNative.nativeCallLink(%s, %s, %s)", srv, B(accept), B(bypassVagy));
    return *id ? jfmt(env, "%s/call/%s?accept=%d&bypass=%d", srv, id, accept ? 1 : 0, bypassVagy ? 1 : 0)
               : jfmt(env, "");
}

struct crash_scan { const char *seen; char newest[ID]; int n; };
static void crash_one(const char *path, const char *name, void *u) {
    struct crash_scan *c = u;
    if (strcmp(name, c->seen) <= 0) return;
    c->n++;
    if (strcmp(name, c->newest) > 0) cpy(c->newest, ID, name);
}

/* The number of crash records (.json files in <filesDir>/crash) not taken in before. */
FN0(jint, PushNative, nativeCrashIngest) {
    char dir[1100];
    LOCK;
    struct crash_scan c = {st.crash_seen, "", 0};
    snprintf(dir, sizeof dir, "%s/crash", st.files_dir);
    if (st.inited) each_file(dir, "", ".json", crash_one, &c);
    if (c.n) cpy(st.crash_seen, ID, c.newest);
    UNLOCK;
    note("PushNative.nativeCrashIngest() -> %d", c.n);
    return c.n;
}

/* Start report: taken (true) once nativeInit ran and the health is a JSON object. */
FN(jboolean, PushNative, nativeStart, jstring tokenOrEmpty, jstring healthJson) {
    const char *tok = T(env, tokenOrEmpty, 0);
    int ok = is_obj(T(env, healthJson, 1));
    LOCK; if (*tok) cpy(st.token, sizeof st.token, tok); ok = ok && st.inited; UNLOCK;
    note("PushNative.nativeStart(token=%s) -> %s", *tok ? "yes" : "none", B(ok));
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, PushNative, nativeToken, jstring tokenOrEmpty, jstring healthJson) {
    const char *tok = T(env, tokenOrEmpty, 0);
    char notif[16], line[LINE];
    if (!jget(T(env, healthJson, 1), "notifications", notif, sizeof notif)) strcpy(notif, "-");
    snprintf(line, sizeof line, "i push: token %s, notifications=%s", *tok ? tok : "-", notif);
    LOCK; cpy(st.token, sizeof st.token, tok); cpy(st.ring[st.ring_n++ % RING], LINE, line); UNLOCK;
    note("PushNative.nativeToken(token=%s)", *tok ? "yes" : "none");
}

/* PONG for a ping: taken when the ping has an id, the core was inited and the health is an object. */
FN(jboolean, PushNative, nativePong, jstring pingId, jlong pingTime, jstring healthJson) {
    const char *id = T(env, pingId, 0);
    int ok = *id && is_obj(T(env, healthJson, 1));
    LOCK; ok = ok && st.inited; UNLOCK;
    note("PushNative.nativePong(%s, %lld) -> %s", id, (long long)pingTime, B(ok));
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* 1 once per freeze: the main thread has not answered for FREEZE_MS while the window is focused. */
FN(jint, PushNative, nativeFreezeTick, jlong mainPongElapsed, jboolean watching) {
    int r = 0;
    LOCK;
    if (!watching || mainPongElapsed < FREEZE_MS) st.freeze_reported = 0;
    else if (!st.freeze_reported) st.freeze_reported = st.freeze_main = r = 1;
    UNLOCK;
    if (r) note("PushNative.nativeFreezeTick(%lld, %s) -> 1", (long long)mainPongElapsed, B(watching));
    return r;
}

/* Main-thread state for the freeze the last tick reported: true if there was one to attach it to.
 * Kept as a line of the log ring ("w freeze: ..."), so nativeLogTail shows it. */
FN(jboolean, PushNative, nativeFreezeMain, jlong mainPongElapsed, jstring mainState, jstring mainStack) {
    const char *stack = T(env, mainStack, 1), *nl = strchr(stack, '\n');
    char line[LINE];
    snprintf(line, sizeof line, "w freeze: main %s %lld ms, %.*s", T(env, mainState, 0), (long long)mainPongElapsed,
             (int)(nl ? nl - stack : (long)strlen(stack)), stack);
    line[utf8_cut(line, strlen(line))] = 0;
    LOCK; int ok = st.freeze_main; st.freeze_main = 0; cpy(st.ring[st.ring_n++ % RING], LINE, line); UNLOCK;
    note("PushNative.nativeFreezeMain(%s) -> %s", line + 2, B(ok));
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, PushNative, nativeFreezeTest, jlong ms) { note("PushNative.nativeFreezeTest(%lld)", (long long)ms); }
FN(void, PushNative, nativeForeground, jboolean open) { note("PushNative.nativeForeground(%s)", B(open)); }
FN0(void, PushNative, nativePanicTest) { note("PushNative.nativePanicTest()"); }

/* ---- OutboxJob ------------------------------------------------------------------------------ */

/* The queue holds the lines of the EVR raw buffer (<dir>/evr/ble-raw/seg-*.jsonl) that
 * nativeIngest took in. They go to the main site ("hub" of LoginActivity's SITES) with its session
 * cookie from <dir>/session.json: without a cookie there the module is logged out and comes back in
 * authLost. Reaching no server, a run delivers each line to <dir>/outbox/hub.jsonl (SEND_MS each);
 * a line that is no whole JSON object (a torn record) is refused (failed). */
#define OUT_MODULE "hub"

/* A whole journal record: one JSON object from '{' to its '}' (a torn line has no end). */
static int whole_obj(const char *s) {
    size_t l = strlen(s);
    while (l && isspace((unsigned char)s[l - 1])) l--;
    return is_obj(s) && l && s[l - 1] == '}';
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void seg_num(const char *path, const char *name, void *u) {
    long *v = u;
    if (v[0] < MAX_SEGS) v[1 + v[0]++] = strtol(name + 4, NULL, 10);
}

static int cmp_long(const void *a, const void *b) {
    long x = *(const long *)a, y = *(const long *)b;
    return x < y ? -1 : x > y;
}

/* Resets the outbox state when the dir changes. Under LOCK. */
static void out_use(const char *root) {
    if (!strcmp(root, st.out_dir)) return;
    cpy(st.out_dir, sizeof st.out_dir, root);
    st.out_seg = st.out_lines = st.out_shots = 0;
    st.out_at = 0;
    st.out_head = st.out_pending = 0;
}

/* <dir>/evr/ble-raw/app-status.json as EvrKeepLogic.parseAppStatus reads it: the time of the last
 * scan, the shots (notify records) taken in and what is still queued. Under LOCK. */
static void out_status(void) {
    char path[1200], tmp[1210];
    snprintf(path, sizeof path, "%s/evr/ble-raw/app-status.json", st.out_dir);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    if (!f) return;   /* no EVR journal dir: nothing to tell it */
    fprintf(f, "{\"t\":%lld,\"shots\":%ld,\"pending\":%d}", st.out_at, st.out_shots, st.out_pending);
    if (fclose(f) == 0) rename(tmp, path);
    else remove(tmp);
}

/* Takes the complete journal lines past the watermark into the queue (as many as fit) and
 * returns how many it took. */
FN(jint, OutboxJob, nativeIngest, jstring dir) {
    const char *root = T(env, dir, 0);
    char raw[1100], path[1200], *line = NULL;
    size_t cap = 0;
    long segs[1 + MAX_SEGS] = {0};
    int fresh = 0;
    snprintf(raw, sizeof raw, "%s/evr/ble-raw", root);
    LOCK;
    out_use(root);
    st.out_at = now_ms();
    each_file(raw, "seg-", ".jsonl", seg_num, segs);
    qsort(segs + 1, (size_t)segs[0], sizeof(long), cmp_long);
    for (long i = 1; i <= segs[0] && st.out_pending < QMAX; i++) {
        if (segs[i] < st.out_seg) continue;
        if (segs[i] > st.out_seg) { st.out_seg = segs[i]; st.out_lines = 0; }
        snprintf(path, sizeof path, "%s/seg-%08ld.jsonl", raw, segs[i]);
        FILE *f = fopen(path, "rb");
        ssize_t n;
        for (long k = 0; f && st.out_pending < QMAX && (n = getline(&line, &cap, f)) > 0; k++) {
            if (k < st.out_lines) continue;
            if (line[n - 1] != '\n') break;   /* a torn last line waits for its end */
            line[n - 1] = 0;
            cpy(st.out_q[(st.out_head + st.out_pending++) % QMAX], QLINE, line);
            st.out_shots += strstr(line, "\"k\":\"n\"") != NULL;
            st.out_lines = k + 1;
            fresh++;
        }
        if (f) fclose(f);
    }
    out_status();
    UNLOCK;
    free(line);
    note("OutboxJob.nativeIngest(%s) -> %d", root, fresh);
    return fresh;
}

/* What nativeIngest took in for this dir and no run has handled since. */
FN(jint, OutboxJob, nativePending, jstring dir) {
    const char *root = T(env, dir, 0);
    LOCK; int n = strcmp(root, st.out_dir) ? 0 : st.out_pending; UNLOCK;
    return n;
}

/* Sends the queue within the budget: busy while another run goes on; nothing while offline or
 * while the module is logged out; a cancel, offline or the budget running out asks for a retry. */
FN(jstring, OutboxJob, nativeRun, jstring dir, jlong budgetMs) {
    const char *root = T(env, dir, 0);
    char path[1200], *ses = NULL, cookie[8];
    int sent = 0, failed = 0, left, retry = 0, busy, logged_in = 0;
    long long until = now_ms() + budgetMs;
    snprintf(path, sizeof path, "%s/session.json", root);
    FILE *f = fopen(path, "rb");
    if (f) {
        size_t cap = 0;
        if (getdelim(&ses, &cap, 0, f) > 0) logged_in = jget(ses, OUT_MODULE, cookie, sizeof cookie) && *cookie;
        fclose(f);
        free(ses);
    }
    LOCK;
    out_use(root);
    busy = st.out_running;
    if (!busy) st.out_running = 1;
    int go = !busy && logged_in && !st.offline;
    retry = !busy && logged_in && st.offline;
    FILE *out = NULL;
    if (go && st.out_pending) {
        snprintf(path, sizeof path, "%s/outbox", root);
        mkdir(path, 0700);
        snprintf(path, sizeof path, "%s/outbox/" OUT_MODULE ".jsonl", root);
        out = fopen(path, "ab");
    }
    while (go && st.out_pending) {
        if (st.out_cancel || now_ms() >= until || !out) { retry = 1; break; }
        char item[QLINE];
        cpy(item, sizeof item, st.out_q[st.out_head]);
        UNLOCK;
        struct timespec d = {0, SEND_MS * 1000000L};
        nanosleep(&d, NULL);
        int ok = whole_obj(item);
        if (ok) { fprintf(out, "%s\n", item); fflush(out); }
        LOCK;
        st.out_head = (st.out_head + 1) % QMAX;
        st.out_pending--;
        if (ok) sent++; else failed++;
    }
    if (out) fclose(out);
    if (!busy) { st.out_running = 0; st.out_cancel = 0; out_status(); }
    left = st.out_pending;
    UNLOCK;
    note("OutboxJob.nativeRun(%s, %lld) -> sent %d, failed %d, left %d%s%s", root, (long long)budgetMs, sent,
         failed, left, busy ? ", busy" : "", retry ? ", retry" : "");
    if (!logged_in && left)
        return jfmt(env, "{\"sent\":%d,\"failed\":%d,\"left\":%d,\"retry\":%s,\"busy\":%s,"
                         "\"authLost\":[{\"module\":\"" OUT_MODULE "\",\"left\":%d}]}",
                    sent, failed, left, B(retry), B(busy), left);
    return jfmt(env, "{\"sent\":%d,\"failed\":%d,\"left\":%d,\"retry\":%s,\"busy\":%s,\"authLost\":[]}",
                sent, failed, left, B(retry), B(busy));
}

/* Makes the running nativeRun (or, if none runs, the next one) stop before its next item. */
FN0(void, OutboxJob, nativeCancel) {
    LOCK; st.out_cancel = 1; UNLOCK;
    note("OutboxJob.nativeCancel()");
}

/* ---- SupportNative / ScreenCapture (remote support session) --------------------------------- */

/* The support state: running locally, a session offered by a push, or none (with the last end
 * message); "a11y" is what nativeA11y last reported. */
FN0(jstring, SupportNative, nativeMine) {
    char id[ID * 6], tx[LINE * 6], msg[LINE * 6], ph[16];
    LOCK;
    cpy(ph, sizeof ph, st.sup_phase);
    jesc(st.sup_pending, id, sizeof id); jesc(st.sup_text, tx, sizeof tx); jesc(st.sup_msg, msg, sizeof msg);
    const char *a = B(st.sup_a11y);
    UNLOCK;
    if (!strcmp(ph, "joining") || !strcmp(ph, "active"))
        return jfmt(env, "{\"ok\":true,\"local\":\"%s\",\"a11y\":%s}", ph, a);
    if (*id) return jfmt(env, "{\"ok\":true,\"awaits\":true,\"id\":\"%s\",\"text\":\"%s\",\"a11y\":%s}", id, tx, a);
    return jfmt(env, "{\"ok\":true,\"awaits\":false,\"active\":false,\"msg\":\"%s\",\"a11y\":%s}", msg, a);
}

/* True only for the session a push offered; the session then goes to "joining". */
FN(jboolean, SupportNative, nativeAccept, jstring id) {
    const char *sid = T(env, id, 0);
    LOCK;
    int ok = *sid && !strcmp(sid, st.sup_pending);
    if (ok) { st.sup_pending[0] = st.sup_msg[0] = 0; strcpy(st.sup_phase, "joining"); }
    UNLOCK;
    note("SupportNative.nativeAccept(%s) -> %s", sid, B(ok));
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, SupportNative, nativeDecline, jstring id) {
    const char *sid = T(env, id, 0);
    LOCK; if (!strcmp(sid, st.sup_pending)) st.sup_pending[0] = 0; UNLOCK;
    note("SupportNative.nativeDecline(%s)", sid);
}

/* {"phase":..., "msg":...} from accept and the screen-capture states reported since. */
FN0(jstring, SupportNative, nativePoll) {
    char ph[16], msg[LINE * 6];
    LOCK; cpy(ph, sizeof ph, st.sup_phase); jesc(st.sup_msg, msg, sizeof msg); UNLOCK;
    return jfmt(env, "{\"phase\":\"%s\",\"msg\":\"%s\"}", ph, msg);
}

FN0(void, SupportNative, nativeUserStop) {
    LOCK; if (*st.sup_phase) { strcpy(st.sup_phase, "ended"); st.sup_msg[0] = 0; } UNLOCK;
    note("SupportNative.nativeUserStop()");
}

FN(void, SupportNative, nativeA11y, jboolean enabled) {
    LOCK; st.sup_a11y = enabled != 0; UNLOCK;
    note("SupportNative.nativeA11y(%s)", B(enabled));
}
FN(void, SupportNative, nativeControl, jboolean enabled) { note("SupportNative.nativeControl(%s)", B(enabled)); }
FN(void, SupportNative, nativeDisplay, jint width, jint height, jint dpi) {
    note("SupportNative.nativeDisplay(%d, %d, %d)", width, height, dpi);
}
FN(void, SupportNative, nativeResult, jboolean ok, jstring message) {
    note("SupportNative.nativeResult(%s, %s)", B(ok), T(env, message, 0));
}

/* States 1 started, 2 denied, 3 stopped (ScreenCapture.STATE_*); "support" ones move the session. */
FN(void, ScreenCapture, nativeState, jstring purpose, jint state, jint width, jint height, jstring detail) {
    const char *p = T(env, purpose, 0), *d = T(env, detail, 1);
    LOCK;
    if (!strcmp(p, "support") && *st.sup_phase && strcmp(st.sup_phase, "ended")) {
        if (state == 1) strcpy(st.sup_phase, "active");
        else if (state == 2 || state == 3) { strcpy(st.sup_phase, "ended"); cpy(st.sup_msg, LINE, d); }
    }
    UNLOCK;
    note("ScreenCapture.nativeState(%s, %d, %d, %d, %s)", p, state, width, height, d);
}

FN(void, ScreenCapture, nativeFrame, jobject rgba, jint width, jint height, jint rotation, jlong ptsUs) {
    static unsigned n;
    if (sample(&n))
        note("ScreenCapture.nativeFrame(#%u, %lld bytes, %dx%d, %d, %lld)", n,
             (long long)(*env)->GetDirectBufferCapacity(env, rgba), width, height, rotation, (long long)ptsUs);
}

/* ---- SyncNative ----------------------------------------------------------------------------- */

/* A run of the request: one step per phase, each reported through SyncNative.progress (the
 * picked folder in the line), the line cleared at the end. A cancel for this seq (also one that
 * came before the run) or nativeCancelAll stops it between steps. Nothing is transferred, so the
 * report says 0 synced. */
FN(jstring, SyncNative, nativeRun, jstring req, jint seq) {
    static const char *phase[] = {"mappák listázása", "összevetés", "átvitel"};
    enum { STEPS = 3, STEP_MS = 60 };
    char *r = dup_j(env, req), pair[ID], why[64], force[8], resync[8], dir[ID], ep[ID * 6], ew[64 * 6], ed[ID * 6];
    jget(r, "pair", pair, sizeof pair);
    jget(r, "reason", why, sizeof why);
    jget(r, "force", force, sizeof force);
    jget(r, "resync", resync, sizeof resync);
    free(r);
    int k = -1, stop = 0, done = 0;
    LOCK;
    cpy(dir, sizeof dir, st.sync_folder);
    for (int i = 0; i < st.sync_ncancel; i++)
        if (st.sync_cancel[i] == seq) { st.sync_cancel[i] = st.sync_cancel[--st.sync_ncancel]; stop = 1; break; }
    for (int i = 0; i < MAX_CANCEL && k < 0; i++)
        if (!st.sync_run[i].on) { k = i; st.sync_run[k].on = 1; st.sync_run[k].seq = seq; st.sync_run[k].stop = stop; }
    UNLOCK;
    note("SyncNative.nativeRun(pair=%s, reason=%s, %d)", pair, why, seq);
    jmethodID progress = (*env)->GetStaticMethodID(env, jc, "progress", "(Ljava/lang/String;JJ)V");
    for (; progress && done < STEPS; done++) {
        LOCK; if (k >= 0) stop = st.sync_run[k].stop; UNLOCK;
        if (stop) break;
        jstring line = *dir ? jfmt(env, "%s (%s): %s", pair, dir, phase[done]) : jfmt(env, "%s: %s", pair, phase[done]);
        (*env)->CallStaticVoidMethod(env, jc, progress, line, (jlong)done, (jlong)STEPS);
        (*env)->DeleteLocalRef(env, line);
        if ((*env)->ExceptionCheck(env)) break;
        usleep(STEP_MS * 1000);
    }
    if (progress && !(*env)->ExceptionCheck(env)) {
        jstring none = (*env)->NewStringUTF(env, "");
        (*env)->CallStaticVoidMethod(env, jc, progress, none, (jlong)0, (jlong)0);
    }
    LOCK; if (k >= 0) st.sync_run[k].on = 0; UNLOCK;
    note("SyncNative.nativeRun(%d) -> %d/%d steps%s", seq, done, STEPS, stop ? ", cancelled" : "");
    if ((*env)->ExceptionCheck(env)) return NULL;   /* the Java exception goes on to the caller */
    return jfmt(env, "{\"seq\":%d,\"pair\":\"%s\",\"reason\":\"%s\",\"force\":%s,\"resync\":%s,\"folder\":\"%s\","
                "\"steps\":%d,\"cancelled\":%s,\"synced\":0}", seq, jesc(pair, ep, sizeof ep), jesc(why, ew, sizeof ew),
                B(!strcmp(force, "true")), B(!strcmp(resync, "true")), jesc(dir, ed, sizeof ed), done, B(stop));
}

/* Stops the run of this seq; a seq not running yet is kept for its run. */
FN(void, SyncNative, nativeCancel, jint seq) {
    int running = 0;
    LOCK;
    for (int i = 0; i < MAX_CANCEL; i++)
        if (st.sync_run[i].on && st.sync_run[i].seq == seq) st.sync_run[i].stop = running = 1;
    if (!running && st.sync_ncancel < MAX_CANCEL) st.sync_cancel[st.sync_ncancel++] = seq;
    UNLOCK;
    note("SyncNative.nativeCancel(%d)%s", seq, running ? "" : " (not running)");
}

FN0(void, SyncNative, nativeCancelAll) {
    int n = 0;
    LOCK;
    st.sync_ncancel = 0;
    for (int i = 0; i < MAX_CANCEL; i++)
        if (st.sync_run[i].on) { st.sync_run[i].stop = 1; n++; }
    UNLOCK;
    note("SyncNative.nativeCancelAll() -> %d runs", n);
}

FN0(void, SyncNative, nativeAttach) { note("SyncNative.nativeAttach()"); }
FN0(void, SyncNative, nativeStart) { note("SyncNative.nativeStart()"); }
/* The picked tree (authority, document id) becomes the folder of the next runs; an empty
 * choice (cancel) clears it. */
FN(void, SyncNative, nativeFolderPicked, jstring line, jstring sid) {
    const char *l = T(env, line, 0), *d = T(env, sid, 1);
    char f[2100];
    snprintf(f, sizeof f, "%s:%s", l, d);
    LOCK; cpy(st.sync_folder, sizeof st.sync_folder, *l ? f : ""); UNLOCK;
    note("SyncNative.nativeFolderPicked(%s, %s)", line ? l : "null", sid ? d : "null");
}
FN(void, SyncNative, nativePush, jstring t, jstring sid) {
    char line[LINE];
    snprintf(line, sizeof line, "i szinkron: push %s %s", T(env, t, 0), T(env, sid, 1));   /* the core's own log */
    LOCK; cpy(st.ring[st.ring_n++ % RING], LINE, line); UNLOCK;
    note("SyncNative.nativePush(%s, %s)", T(env, t, 0), T(env, sid, 1));
}

/* ---- GnssService ---------------------------------------------------------------------------- */

/* One link at a time: the socket GnssLink handed over, its kind and handle. */
static jobject gnss_sock;
static char gnss_kind[16];
static int gnss_handle;

static void gnss_close(JNIEnv *env) {
    if (!gnss_sock) return;
    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gnss_sock), "close", "()V");
    (*env)->CallVoidMethod(env, gnss_sock, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, gnss_sock);
    gnss_sock = NULL;
}

FN(jint, GnssLink, nativeRegister, jobject in, jobject out, jobject socket, jstring kind) {
    LOCK;
    gnss_close(env);
    gnss_sock = (*env)->NewGlobalRef(env, socket);
    cpy(gnss_kind, sizeof gnss_kind, T(env, kind, 0));
    int h = ++gnss_handle;
    UNLOCK;
    note("GnssLink.nativeRegister(%s) -> %d", gnss_kind, h);
    return h;
}

/* The status of the open link ({title, text, wifi}); "" once it is closed or was never opened. */
FN0(jstring, GnssService, nativeStatus) {
    LOCK;
    if (gnss_sock) {
        jmethodID closed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gnss_sock), "isClosed", "()Z");
        if ((*env)->CallBooleanMethod(env, gnss_sock, closed)) gnss_close(env);
    }
    jstring r = gnss_sock
        ? jfmt(env, "{\"title\":\"GNSS-vevő csatlakoztatva\",\"text\":\"%s-kapcsolat #%d\",\"wifi\":%s}",
               gnss_kind, gnss_handle, B(!strcmp(gnss_kind, "wifi")))
        : jfmt(env, "");
    UNLOCK;
    return r;
}
FN0(void, GnssService, nativeDisconnect) {
    LOCK; gnss_close(env); UNLOCK;
    note("GnssService.nativeDisconnect()");
}

/* ---- TrackNative ---------------------------------------------------------------------------- */

FN0(void, TrackNative, nativeSync) {
    char line[LINE];
    LOCK;
    int n = ++st.track_syncs;
    snprintf(line, sizeof line, "i kovetes: track-sync #%d", n);
    cpy(st.ring[st.ring_n++ % RING], LINE, line);
    UNLOCK;
    note("TrackNative.nativeSync() #%d", n);
}

/* ---- sensors, camera, input, audio, network: recorded only ---------------------------------- */

FN(void, AppSupport, nativeShake, jfloat x, jfloat y, jfloat z, jlong elapsedMillis) {
    note("AppSupport.nativeShake(%.2f, %.2f, %.2f, %lld)", x, y, z, (long long)elapsedMillis);
}
FN(void, AppSupport, nativeShot, jint id, jbyteArray jpeg) {
    note("AppSupport.nativeShot(%d, %d bytes)", id, jpeg ? (*env)->GetArrayLength(env, jpeg) : -1);
}

FN(void, CallCamera, nativePhoto, jboolean ok, jstring name, jstring mime, jbyteArray jpeg, jboolean saved, jstring error) {
    note("CallCamera.nativePhoto(%s, %s, %s, %d bytes, %s, %s)", B(ok), T(env, name, 0), T(env, mime, 1),
         jpeg ? (*env)->GetArrayLength(env, jpeg) : -1, B(saved), T(env, error, 2));
}
FN(void, CallCamera, nativeLost, jstring reason) { note("CallCamera.nativeLost(%s)", T(env, reason, 0)); }
FN(void, CallCamera, nativeFrame, jobject planeY, jobject planeU, jobject planeV, jint width, jint height,
   jint rowY, jint rowUv, jint pixelUv, jint rotationDegrees, jboolean mirror, jlong timestampUs) {
    static unsigned n;
    if (sample(&n))
        note("CallCamera.nativeFrame(#%u, %dx%d, rows %d/%d, pixel %d, %d, %s, %lld)", n, width, height, rowY,
             rowUv, pixelUv, rotationDegrees, B(mirror), (long long)timestampUs);
}

FN(void, FrameCamera, nativeFrame, jbyteArray luma, jint width, jint height, jint rotation) {
    static unsigned n;
    if (sample(&n))
        note("FrameCamera.nativeFrame(#%u, %d bytes, %dx%d, %d)", n, luma ? (*env)->GetArrayLength(env, luma) : -1,
             width, height, rotation);
}

/* ---- GmTextInput ---------------------------------------------------------------------------- */

/* The last state the IME bridge reported; a key acts on it (the bridge reports before the key). */
static struct { int seen, session, rev, sel_start, sel_end; char text[LINE]; } ime;

/* The text as standard UTF-8 (a surrogate pair is one 4-byte sequence, unlike modified UTF-8) in
 * out[n]; returns its length in UTF-16 units, the unit of the offsets. */
static int utf8_of(JNIEnv *env, jstring s, char *out, size_t n) {
    jsize len = s ? (*env)->GetStringLength(env, s) : 0;
    const jchar *c = s ? (*env)->GetStringChars(env, s, NULL) : NULL;
    size_t o = 0;
    for (jsize i = 0; c && i < len; i++) {
        unsigned u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < len && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00u);
        size_t k = u < 0x80 ? 1 : u < 0x800 ? 2 : u < 0x10000 ? 3 : 4;
        if (o + k >= n) break;
        if (k == 1) { out[o++] = (char)u; continue; }
        out[o++] = (char)((k == 2 ? 0xC0 : k == 3 ? 0xE0 : 0xF0) | u >> (6 * (k - 1)));
        while (--k) out[o++] = (char)(0x80 | (u >> (6 * (k - 1)) & 0x3F));
    }
    out[o] = 0;
    if (c) (*env)->ReleaseStringChars(env, s, c);
    return len;
}

FN(void, GmTextInput, nativeImeState, jint session, jint rev, jstring text, jint selStart, jint selEnd,
   jint composeStart, jint composeEnd) {
    char t[LINE];
    int units = utf8_of(env, text, t, sizeof t);
    LOCK;
    ime.seen = 1; ime.session = session; ime.rev = rev; ime.sel_start = selStart; ime.sel_end = selEnd;
    cpy(ime.text, LINE, t);
    UNLOCK;
    note("GmTextInput.nativeImeState(%d, %d, \"%s\" (%d units), %d, %d, %d, %d)", session, rev, t, units, selStart,
         selEnd, composeStart, composeEnd);
}
FN(void, GmTextInput, nativeImeKey, jint session, jint keyCode, jboolean shift) {
    char t[LINE];
    LOCK;
    int known = ime.seen && session == ime.session, rev = ime.rev, s = ime.sel_start, e = ime.sel_end;
    cpy(t, LINE, known ? ime.text : "");
    UNLOCK;
    if (known) note("GmTextInput.nativeImeKey(%d, %d, %s) on rev %d \"%s\" [%d, %d]", session, keyCode, B(shift), rev, t, s, e);
    else note("GmTextInput.nativeImeKey(%d, %d, %s)", session, keyCode, B(shift));
}

FN(void, NetWatch, nativeNet, jboolean online) {
    LOCK; st.offline = !online; UNLOCK;   /* nativeRun sends nothing while offline */
    note("NetWatch.nativeNet(%s)", B(online));
}

/* ---- Ptt ------------------------------------------------------------------------------------ */

/* A press/release edge sets the transmit state; one that repeats the state is noted as such. */
FN(void, Ptt, nativePtt, jboolean down) {
    LOCK;
    int same = st.ptt_down == (down != 0), n = same ? st.ptt_edges : ++st.ptt_edges;
    st.ptt_down = down != 0;
    UNLOCK;
    note("Ptt.nativePtt(%s) %s #%d", B(down), same ? "no change" : "edge", n);
}

/* The radio's audio is suspended: a transmission still on ends with it. */
FN0(void, Ptt, nativeSuspend) {
    LOCK; int was = st.ptt_down, n = ++st.ptt_suspends; st.ptt_down = 0; UNLOCK;
    note("Ptt.nativeSuspend() #%d%s", n, was ? ", transmission cut" : "");
}
