/* Stand-in for the native zcloud engine (libzcloud) and the cloud console it logs in to: keeps the engine's state and hands events and commands back to Java. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>

/* Login answers, as LoginHandler reads them. */
#define ST_CONNECTION_ERROR 1
#define ST_AUTH_FAILED 2
#define ST_LICENSE_REFUSED 3
#define ST_PASSWORD_RESET 4

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int app;
static char local_path[4096];
static char channel[1024];
static char tenant_id[256];
static char device_id[256];
static char *entitlements;
static int sync_rate;
static int detecting;
static int rooted;

static void copy_str(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int empty(JNIEnv *env, jstring s) {
    return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

/* The console can only be reached on this machine: the channel must name a loopback host. */
static int console_reachable(void) {
    const char *host = strstr(channel, "://");
    host = host ? host + 3 : channel;
    return strncmp(host, "127.", 4) == 0 || strncmp(host, "localhost", 9) == 0 || strncmp(host, "[::1]", 5) == 0;
}

/* The console keeps no accounts: every reachable login is refused. */
static jstring account_login(JNIEnv *env) {
    char answer[8];
    pthread_mutex_lock(&lock);
    snprintf(answer, sizeof answer, "%d", console_reachable() ? ST_AUTH_FAILED : ST_CONNECTION_ERROR);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, answer);
}

/* Writes data to <local path>/<name>; nothing before the local path is set. */
static void store(const char *name, const jbyte *data, jsize len) {
    char path[4200];
    if (!local_path[0]) return;
    snprintf(path, sizeof path, "%s/%s", local_path, name);
    FILE *f = fopen(path, "wb");
    if (!f) return;
    fwrite(data, 1, (size_t) len, f);
    fclose(f);
}

static void call_back(JNIEnv *env, const char *method, jbyteArray data) {
    jclass cls = (*env)->FindClass(env, "com/prinevia/zips/Zcloud");
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, method, "([B)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, data);
}

/* Is the file's name a line of <local path>/<list>? */
static int listed(JNIEnv *env, jstring file, const char *list) {
    char name[4096], path[4200], line[4096];
    int found = 0;
    copy_str(env, file, name, sizeof name);
    const char *base = strrchr(name, '/');
    base = base ? base + 1 : name;
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s/%s", local_path, list);
    pthread_mutex_unlock(&lock);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        found = line[0] && strcmp(line, base) == 0;
    }
    fclose(f);
    return found;
}

/* ---- com.prinevia.zips.Zcloud ---- */

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setApp(JNIEnv *env, jclass c, jint value) { app = value; }

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setLocalPath(JNIEnv *env, jclass c, jstring path) {
    pthread_mutex_lock(&lock);
    copy_str(env, path, local_path, sizeof local_path);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setCommunicationChannel(JNIEnv *env, jclass c, jstring ch) {
    pthread_mutex_lock(&lock);
    copy_str(env, ch, channel, sizeof channel);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setTenantId(JNIEnv *env, jclass c, jstring id) {
    pthread_mutex_lock(&lock);
    copy_str(env, id, tenant_id, sizeof tenant_id);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setUniqueDeviceId(JNIEnv *env, jclass c, jstring id) {
    pthread_mutex_lock(&lock);
    copy_str(env, id, device_id, sizeof device_id);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setSyncRate(JNIEnv *env, jclass c, jint secs) { sync_rate = secs; }

/* The licence side refuses every licence; no licence at all is an authentication failure. */
JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zcloud_login__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring license) {
    return empty(env, license) ? ST_AUTH_FAILED : ST_LICENSE_REFUSED;
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_login__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c, jstring email, jstring password) {
    return account_login(env);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginForGood(JNIEnv *env, jclass c, jstring email) { return account_login(env); }

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithIam(JNIEnv *env, jclass c, jstring e, jstring p, jstring mdm, jstring act) { return account_login(env); }

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithSoftbank(JNIEnv *env, jclass c, jstring e, jstring p, jstring mdm, jstring act) { return account_login(env); }

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithInTune(JNIEnv *env, jclass c, jstring id, jstring uri) { return account_login(env); }

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithActivationId(JNIEnv *env, jclass c, jstring id) { return account_login(env); }

/* A reachable console sends the reset mail for any named user. */
JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zcloud_resetPassword(JNIEnv *env, jclass c, jstring user) {
    pthread_mutex_lock(&lock);
    int ok = console_reachable();
    pthread_mutex_unlock(&lock);
    return ok && !empty(env, user) ? ST_PASSWORD_RESET : ST_CONNECTION_ERROR;
}

/* Every command is kept as <local path>/zcloud_command.bin and handed to Zcloud.cloudCommand. */
JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyCommand(JNIEnv *env, jclass c, jbyteArray cmd) {
    jsize len = (*env)->GetArrayLength(env, cmd);
    jbyte *data = (*env)->GetByteArrayElements(env, cmd, NULL);
    pthread_mutex_lock(&lock);
    store("zcloud_command.bin", data, len);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, cmd, data, JNI_ABORT);
    call_back(env, "cloudCommand", cmd);
}

/* Reads a protobuf varint; 0 when it runs past the end. */
static int read_varint(const unsigned char **p, const unsigned char *end, unsigned long long *v) {
    *v = 0;
    for (int shift = 0; *p < end && shift < 64; shift += 7) {
        unsigned char b = *(*p)++;
        *v |= (unsigned long long) (b & 0x7f) << shift;
        if (!(b & 0x80)) return 1;
    }
    return 0;
}

/* Finds field num of a protobuf message: a length-delimited one gives out and outlen, a varint one val. */
static int find_field(const unsigned char *msg, size_t len, unsigned num, const unsigned char **out, size_t *outlen, unsigned long long *val) {
    const unsigned char *p = msg, *end = msg + len;
    unsigned long long key, v;
    while (p < end && read_varint(&p, end, &key)) {
        unsigned wire = key & 7;
        if (wire == 0) {
            if (!read_varint(&p, end, &v)) return 0;
            if (key >> 3 == num) { if (val) *val = v; return 1; }
        } else if (wire == 2) {
            if (!read_varint(&p, end, &v) || v > (unsigned long long) (end - p)) return 0;
            if (key >> 3 == num) { if (out) { *out = p; *outlen = (size_t) v; } return 1; }
            p += v;
        } else if (wire == 1 || wire == 5) {
            p += wire == 1 ? 8 : 4;
        } else {
            return 0;
        }
    }
    return 0;
}

static size_t put_varint(unsigned char *p, unsigned long long v) {
    size_t n = 0;
    do { p[n++] = (unsigned char) ((v & 0x7f) | (v > 0x7f ? 0x80 : 0)); v >>= 7; } while (v);
    return n;
}

/*
 * A detected threat (ZIPS_EVENT EVENT_THREAT_DETECTED with a threat_detected payload) goes back to
 * the SDK as the internal event EVENT_THREAT_DETECTED carrying the same threat; NULL for any other event.
 */
static jbyteArray threat_for_sdk(JNIEnv *env, const unsigned char *ev, size_t len) {
    const unsigned char *header, *zips_event, *threat;
    size_t header_len, zips_len, threat_len;
    unsigned long long type = 1, name = 0;
    if (!find_field(ev, len, 1, &header, &header_len, NULL) || !find_field(ev, len, 2, &zips_event, &zips_len, NULL)) return NULL;
    find_field(header, header_len, 1, NULL, NULL, &type);
    find_field(header, header_len, 2, NULL, NULL, &name);
    if (type != 0 || name != 1 || !find_field(zips_event, zips_len, 1, &threat, &threat_len, NULL)) return NULL;
    unsigned char *out = malloc(threat_len + 32);
    size_t n = 0, inner = 1 + put_varint(out, threat_len) + threat_len;
    static const unsigned char internal_header[] = {0x0a, 0x04, 0x08, 0x01, 0x18, 0x02};
    memcpy(out, internal_header, sizeof internal_header);
    n = sizeof internal_header;
    out[n++] = 0x1a;
    n += put_varint(out + n, inner);
    out[n++] = 0x12;
    n += put_varint(out + n, threat_len);
    memcpy(out + n, threat, threat_len);
    n += threat_len;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) out);
    free(out);
    return arr;
}

/*
 * Events are taken only while detection runs: kept as <local path>/zcloud_event.bin and handed to
 * Zcloud.runnerEvent, a detected threat as the engine reports it (threat_for_sdk).
 */
JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyEvent(JNIEnv *env, jclass c, jbyteArray event) {
    jbyteArray back = NULL;
    pthread_mutex_lock(&lock);
    int running = detecting;
    if (running) {
        jsize len = (*env)->GetArrayLength(env, event);
        jbyte *data = (*env)->GetByteArrayElements(env, event, NULL);
        store("zcloud_event.bin", data, len);
        back = threat_for_sdk(env, (const unsigned char *) data, (size_t) len);
        (*env)->ReleaseByteArrayElements(env, event, data, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    if (running) call_back(env, "runnerEvent", back ? back : event);
}

/* ---- com.prinevia.zips.Zips ---- */

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_setEntitlements(JNIEnv *env, jclass c, jstring list) {
    char buf[4096];
    copy_str(env, list, buf, sizeof buf);
    pthread_mutex_lock(&lock);
    free(entitlements);
    entitlements = strdup(buf);
    pthread_mutex_unlock(&lock);
}

/* Detection needs the engine's local path, where its databases live. */
JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_startDetection(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    detecting = local_path[0] != 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_stopDetection(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    detecting = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isDetectionRunning(JNIEnv *env, jclass c) { return detecting; }

/* A device with an su binary in the usual places counts as rooted. */
JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_checkDeviceIntegrity(JNIEnv *env, jclass c) {
    rooted = access("/system/bin/su", F_OK) == 0 || access("/system/xbin/su", F_OK) == 0 || access("/sbin/su", F_OK) == 0;
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isRootedOrJailbroken(JNIEnv *env, jclass c) {
    Java_com_prinevia_zips_Zips_checkDeviceIntegrity(env, c);
    return rooted;
}

/* 100 less 5 for each permission the APK's binary manifest names (UTF-16 "permission."); -1 when it is no APK. */
JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_getPrivacyScoreApk(JNIEnv *env, jclass c, jstring path) {
    static const char pat[] = {'p',0,'e',0,'r',0,'m',0,'i',0,'s',0,'s',0,'i',0,'o',0,'n',0,'.',0};
    char name[4096], buf[65536];
    int count = 0, matched = 0;
    size_t n;
    copy_str(env, path, name, sizeof name);
    FILE *f = fopen(name, "rb");
    if (!f) return -1;
    n = fread(buf, 1, 4, f);
    if (n < 4 || memcmp(buf, "PK\3\4", 4) != 0) { fclose(f); return -1; }
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) {
        for (size_t i = 0; i < n; i++) {
            matched = buf[i] == pat[matched] ? matched + 1 : (buf[i] == pat[0] ? 1 : 0);
            if (matched == (int) sizeof pat) { count++; matched = 0; }
        }
    }
    fclose(f);
    return count * 5 >= 100 ? 0 : 100 - count * 5;
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isFileOnBlacklist(JNIEnv *env, jclass c, jstring file) { return listed(env, file, "zblb.txt"); }

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isFileOnWhitelist(JNIEnv *env, jclass c, jstring file) { return listed(env, file, "zwl.txt"); }

/* The files of the list that are on the blacklist. */
JNIEXPORT jobjectArray JNICALL Java_com_prinevia_zips_Zips_runQuickScan(JNIEnv *env, jclass c, jobjectArray files, jobjectArray names) {
    jsize n = files == NULL ? 0 : (*env)->GetArrayLength(env, files), hits = 0;
    jstring *found = calloc((size_t) n + 1, sizeof(jstring));
    for (jsize i = 0; i < n; i++) {
        jstring f = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        if (listed(env, f, "zblb.txt")) found[hits++] = f;
    }
    jobjectArray out = (*env)->NewObjectArray(env, hits, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < hits; i++) (*env)->SetObjectArrayElement(env, out, i, found[i]);
    free(found);
    return out;
}
