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

#define FN(ret, cls, m, ...) \
    JNIEXPORT ret JNICALL Java_hu_belvator_rustproba_##cls##_##m(JNIEnv *env, jclass jc, __VA_ARGS__)
#define FN0(ret, cls, m) JNIEXPORT ret JNICALL Java_hu_belvator_rustproba_##cls##_##m(JNIEnv *env, jclass jc)
#define B(x) ((x) ? "true" : "false")
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

enum { RING = 64, LINE = 256, ID = 256, FREEZE_MS = 5000, MAX_CANCEL = 16 };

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
    int freeze_reported, freeze_main;         /* one freeze episode -> one main-thread report */
    char out_dir[1024];                       /* outbox: dir, watermark and pending count */
    long out_seg, out_lines;
    int out_pending, out_cancel;
    int sync_cancel[MAX_CANCEL], sync_ncancel;
    int track_syncs;                          /* track-sync requests handed over */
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

/* JSON array of the last `lines` lines nativeLog received, oldest first. */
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
FN(jint, PushNative, nativeDecline, jstring reason) {
    const char *id = T(env, reason, 0);
    LOCK;
    int known = *id && !strcmp(id, st.call_id);
    if (known) st.call_id[0] = 0;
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
    LOCK; cpy(st.token, sizeof st.token, tok); UNLOCK;
    note("PushNative.nativeToken(token=%s)", *tok ? "yes" : "none");
}

/* PONG for a ping: taken when the ping has an id, the core was inited and the health is an object. */
FN(jboolean, PushNative, nativePong, jstring qa, jlong mainPongElapsed, jstring healthJson) {
    const char *id = T(env, qa, 0);
    int ok = *id && is_obj(T(env, healthJson, 1));
    LOCK; ok = ok && st.inited; UNLOCK;
    note("PushNative.nativePong(%s, %lld) -> %s", id, (long long)mainPongElapsed, B(ok));
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* 1 once per freeze: the main thread has not answered for FREEZE_MS while the window is focused. */
FN(jint, PushNative, nativeFreezeTick, jlong mainPongElapsed, jboolean hintsFresh) {
    int r = 0;
    LOCK;
    if (!hintsFresh || mainPongElapsed < FREEZE_MS) st.freeze_reported = 0;
    else if (!st.freeze_reported) st.freeze_reported = st.freeze_main = r = 1;
    UNLOCK;
    if (r) note("PushNative.nativeFreezeTick(%lld, %s) -> 1", (long long)mainPongElapsed, B(hintsFresh));
    return r;
}

/* Main-thread state for the freeze the last tick reported: true if there was one to attach it to.
 * Kept as a line of the log ring ("w freeze: ..."), so nativeLogTail shows it. */
FN(jboolean, PushNative, nativeFreezeMain, jlong mainPongElapsed, jstring qa, jstring healthJson) {
    const char *stack = T(env, healthJson, 1), *nl = strchr(stack, '\n');
    char line[LINE];
    snprintf(line, sizeof line, "w freeze: main %s %lld ms, %.*s", T(env, qa, 0), (long long)mainPongElapsed,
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

struct seg_scan { long seg, lines, top, top_lines; int fresh; };
static void seg_one(const char *path, const char *name, void *u) {
    struct seg_scan *s = u;
    long num = strtol(name + 4, NULL, 10), n = 0;
    FILE *f = fopen(path, "rb");
    for (int c; f && (c = getc(f)) != EOF;) n += c == '\n';
    if (f) fclose(f);
    if (num > s->seg) s->fresh += (int)n;
    else if (num == s->seg && n > s->lines) s->fresh += (int)(n - s->lines);
    if (num > s->top || (num == s->top && n > s->top_lines)) { s->top = num; s->top_lines = n; }
}

/* Counts the complete EVR raw-buffer lines (<dir>/evr/ble-raw/seg-*.jsonl) not taken in before. */
FN(jint, OutboxJob, nativeIngest, jstring dir) {
    const char *root = T(env, dir, 0);
    char raw[1100];
    snprintf(raw, sizeof raw, "%s/evr/ble-raw", root);
    LOCK;
    if (strcmp(root, st.out_dir)) { cpy(st.out_dir, sizeof st.out_dir, root); st.out_seg = st.out_lines = st.out_pending = 0; }
    struct seg_scan s = {st.out_seg, st.out_lines, st.out_seg, st.out_lines, 0};
    each_file(raw, "seg-", ".jsonl", seg_one, &s);
    st.out_seg = s.top; st.out_lines = s.top_lines; st.out_pending += s.fresh;
    UNLOCK;
    note("OutboxJob.nativeIngest(%s) -> %d", root, s.fresh);
    return s.fresh;
}

/* What nativeIngest took in for this dir and nothing has sent since. */
FN(jint, OutboxJob, nativePending, jstring dir) {
    const char *root = T(env, dir, 0);
    LOCK; int n = strcmp(root, st.out_dir) ? 0 : st.out_pending; UNLOCK;
    return n;
}

/* Upload report: nothing is sent from here, so all that was taken in is still left; a cancel
 * that came in before asks for a retry. */
FN(jstring, OutboxJob, nativeRun, jstring dir, jlong budgetMs) {
    const char *root = T(env, dir, 0);
    LOCK;
    int left = strcmp(root, st.out_dir) ? 0 : st.out_pending, retry = st.out_cancel;
    st.out_cancel = 0;
    UNLOCK;
    note("OutboxJob.nativeRun(%s, %lld) -> left %d", root, (long long)budgetMs, left);
    return jfmt(env, "{\"sent\":0,\"failed\":0,\"left\":%d,\"retry\":%s,\"busy\":false,\"authLost\":[]}", left, B(retry));
}

FN0(void, OutboxJob, nativeCancel) {
    LOCK; st.out_cancel = 1; UNLOCK;
    note("OutboxJob.nativeCancel()");
}

/* ---- SupportNative / ScreenCapture (remote support session) --------------------------------- */

/* The support state: running locally, a session offered by a push, or none (with the last end message). */
FN0(jstring, SupportNative, nativeMine) {
    char id[ID * 6], tx[LINE * 6], msg[LINE * 6], ph[16];
    LOCK;
    cpy(ph, sizeof ph, st.sup_phase);
    jesc(st.sup_pending, id, sizeof id); jesc(st.sup_text, tx, sizeof tx); jesc(st.sup_msg, msg, sizeof msg);
    UNLOCK;
    if (!strcmp(ph, "joining") || !strcmp(ph, "active")) return jfmt(env, "{\"ok\":true,\"local\":\"%s\"}", ph);
    if (*id) return jfmt(env, "{\"ok\":true,\"awaits\":true,\"id\":\"%s\",\"text\":\"%s\"}", id, tx);
    return jfmt(env, "{\"ok\":true,\"awaits\":false,\"active\":false,\"msg\":\"%s\"}", msg);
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

FN(void, SupportNative, nativeA11y, jboolean enabled) { note("SupportNative.nativeA11y(%s)", B(enabled)); }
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

/* Run report: the request's pair and reason echoed, nothing synced, cancelled if a cancel for
 * this seq came first. */
FN(jstring, SyncNative, nativeRun, jstring req, jint seq) {
    char *r = dup_j(env, req), pair[ID], why[64], ep[ID * 6], ew[64 * 6];
    jget(r, "pair", pair, sizeof pair);
    jget(r, "reason", why, sizeof why);
    free(r);
    int cancelled = 0;
    LOCK;
    for (int i = 0; i < st.sync_ncancel; i++)
        if (st.sync_cancel[i] == seq) { st.sync_cancel[i] = st.sync_cancel[--st.sync_ncancel]; cancelled = 1; break; }
    UNLOCK;
    note("SyncNative.nativeRun(pair=%s, reason=%s, %d)", pair, why, seq);
    return jfmt(env, "{\"seq\":%d,\"pair\":\"%s\",\"reason\":\"%s\",\"cancelled\":%s,\"synced\":0}", seq,
                jesc(pair, ep, sizeof ep), jesc(why, ew, sizeof ew), B(cancelled));
}

FN(void, SyncNative, nativeCancel, jint seq) {
    LOCK; if (st.sync_ncancel < MAX_CANCEL) st.sync_cancel[st.sync_ncancel++] = seq; UNLOCK;
    note("SyncNative.nativeCancel(%d)", seq);
}

FN0(void, SyncNative, nativeCancelAll) {
    LOCK; st.sync_ncancel = 0; UNLOCK;   /* runs here end at once, so no run is left to cancel */
    note("SyncNative.nativeCancelAll()");
}

FN0(void, SyncNative, nativeAttach) { note("SyncNative.nativeAttach()"); }
FN0(void, SyncNative, nativeStart) { note("SyncNative.nativeStart()"); }
FN(void, SyncNative, nativeFolderPicked, jstring line, jstring sid) {
    note("SyncNative.nativeFolderPicked(%s, %s)", T(env, line, 0), T(env, sid, 1));
}
FN(void, SyncNative, nativePush, jstring t, jstring sid) {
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
    LOCK; int n = ++st.track_syncs; UNLOCK;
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

FN(void, GmTextInput, nativeImeState, jint session, jint rev, jstring text, jint selStart, jint selEnd,
   jint composeStart, jint composeEnd) {
    note("GmTextInput.nativeImeState(%d, %d, %s, %d, %d, %d, %d)", session, rev, T(env, text, 0), selStart, selEnd,
         composeStart, composeEnd);
}
FN(void, GmTextInput, nativeImeKey, jint session, jint keyCode, jboolean shift) {
    note("GmTextInput.nativeImeKey(%d, %d, %s)", session, keyCode, B(shift));
}

FN(void, NetWatch, nativeNet, jboolean online) { note("NetWatch.nativeNet(%s)", B(online)); }
FN(void, Ptt, nativePtt, jboolean down) { note("Ptt.nativePtt(%s)", B(down)); }
FN0(void, Ptt, nativeSuspend) { note("Ptt.nativeSuspend()"); }
