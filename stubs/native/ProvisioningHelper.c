/*
 * Stand-in for libProvisioningHelper.so, the native side of
 * com.normerel.etx.provisioning.ProvisioningHelper (the vendor's library can't be had). The build
 * compiles it with gcc for the machine it runs on (pom.xml, execution "native-provisioning-helper").
 *
 * Each ProvisioningHelper talks to a device in AP mode over its own TCP connection, from its
 * connect to its disconnect. Every message is a frame: a 4-byte big-endian length, then the bytes.
 * Nonce, signature and key derivation are plain stand-ins, not cryptography:
 *   nonce       32 random bytes written as 64 hex characters, new for each connection;
 *   signature   hash(a + b) as 16 hex characters, where hash is 64-bit FNV-1a over the bytes;
 *               the app signs the device's nonce with its key (hash(nonce + key)), and a device
 *               proves itself with hash(app nonce + its certificate);
 *   key         the 8 bytes (big-endian) of hash(app nonce + device nonce); an encrypted frame has
 *               every byte XORed with key[i % 8].
 * The device side of this exchange is stubs/server/ApModeAirBox.kt. Status codes follow
 * ProvisioningStatus: 0 = success, -1 = failure.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <netdb.h>
#include <sys/socket.h>

#define OK 0
#define FAIL (-1)

/* A helper's connection and its key material; the slot is free while owner is NULL. */
struct conn {
    jweak owner;
    int sock;
    char my_nonce[65];
    char peer_nonce[256];
    unsigned char key[8];
    int has_key;
};

#define CONNS 16
static struct conn conns[CONNS];
static pthread_mutex_t conns_lock = PTHREAD_MUTEX_INITIALIZER;

/* The connection of this helper; with take, a free slot becomes its own if it has none (a slot
 * whose helper is gone is free). */
static struct conn *conn_of(JNIEnv *env, jobject self, int take) {
    struct conn *found = NULL;
    pthread_mutex_lock(&conns_lock);
    for (int i = 0; i < CONNS && found == NULL; i++)
        if (conns[i].owner != NULL && (*env)->IsSameObject(env, conns[i].owner, self)) found = &conns[i];
    for (int i = 0; i < CONNS && found == NULL && take; i++) {
        struct conn *c = &conns[i];
        if (c->owner != NULL && !(*env)->IsSameObject(env, c->owner, NULL)) continue;
        if (c->owner != NULL) { (*env)->DeleteWeakGlobalRef(env, c->owner); close(c->sock); }
        c->owner = (*env)->NewWeakGlobalRef(env, self);
        c->sock = -1;
        found = c;
    }
    pthread_mutex_unlock(&conns_lock);
    return found;
}

/* Closes the connection and frees its slot. */
static void release(JNIEnv *env, struct conn *c) {
    pthread_mutex_lock(&conns_lock);
    if (c->sock >= 0) close(c->sock);
    (*env)->DeleteWeakGlobalRef(env, c->owner);
    c->owner = NULL;
    pthread_mutex_unlock(&conns_lock);
}

static uint64_t hash(const char *a, const char *b) {
    uint64_t h = 0xcbf29ce484222325ULL;
    for (const char *s = a; *s; s++) { h ^= (unsigned char) *s; h *= 0x100000001b3ULL; }
    for (const char *s = b; *s; s++) { h ^= (unsigned char) *s; h *= 0x100000001b3ULL; }
    return h;
}

static void new_nonce(struct conn *c) {
    unsigned char raw[32];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(raw, 1, sizeof raw, f) != sizeof raw) {
        for (size_t i = 0; i < sizeof raw; i++) raw[i] = (unsigned char) rand();
    }
    if (f != NULL) fclose(f);
    for (size_t i = 0; i < sizeof raw; i++) sprintf(c->my_nonce + 2 * i, "%02x", raw[i]);
    c->peer_nonce[0] = 0;
    c->has_key = 0;
}

/* Reads len bytes, waiting at most timeout_ms for each part. */
static int read_all(struct conn *c, unsigned char *buf, size_t len, int timeout_ms) {
    size_t got = 0;
    while (got < len) {
        struct pollfd p = { c->sock, POLLIN, 0 };
        if (poll(&p, 1, timeout_ms) <= 0) return FAIL;
        ssize_t n = recv(c->sock, buf + got, len - got, 0);
        if (n <= 0) return FAIL;
        got += (size_t) n;
    }
    return OK;
}

static int send_frame(struct conn *c, const char *data, size_t len, int encrypted) {
    if (c == NULL || c->sock < 0) return FAIL;
    unsigned char *buf = malloc(len + 4);
    if (buf == NULL) return FAIL;
    buf[0] = (unsigned char) (len >> 24); buf[1] = (unsigned char) (len >> 16);
    buf[2] = (unsigned char) (len >> 8); buf[3] = (unsigned char) len;
    for (size_t i = 0; i < len; i++) buf[4 + i] = (unsigned char) data[i] ^ (encrypted ? c->key[i % 8] : 0);
    size_t sent = 0;
    while (sent < len + 4) {
        ssize_t n = send(c->sock, buf + sent, len + 4 - sent, MSG_NOSIGNAL);
        if (n <= 0) { free(buf); return FAIL; }
        sent += (size_t) n;
    }
    free(buf);
    return OK;
}

/* Byte 0 = status, then the payload: the array ProvisioningHelper reads. */
static jbyteArray result(JNIEnv *env, int status, const void *data, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) (len + 1));
    jbyte s = (jbyte) status;
    (*env)->SetByteArrayRegion(env, out, 0, 1, &s);
    if (len > 0) (*env)->SetByteArrayRegion(env, out, 1, (jsize) len, (const jbyte *) data);
    return out;
}

static jbyteArray receive_frame(JNIEnv *env, jobject self, jint timeout_ms, jint buf_size, int encrypted) {
    unsigned char head[4];
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL || c->sock < 0 || (encrypted && !c->has_key) || read_all(c, head, 4, timeout_ms) != OK) return result(env, FAIL, NULL, 0);
    size_t len = ((size_t) head[0] << 24) | ((size_t) head[1] << 16) | ((size_t) head[2] << 8) | head[3];
    if (len + 1 > (size_t) buf_size) return result(env, FAIL, NULL, 0);
    unsigned char *buf = malloc(len + 1);
    if (buf == NULL || read_all(c, buf, len, timeout_ms) != OK) { free(buf); return result(env, FAIL, NULL, 0); }
    for (size_t i = 0; encrypted && i < len; i++) buf[i] ^= c->key[i % 8];
    jbyteArray out = result(env, OK, buf, len);
    free(buf);
    return out;
}

static int send_string(JNIEnv *env, jobject self, jstring data, int encrypted) {
    struct conn *c = conn_of(env, self, 0);
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    int ret = (c == NULL || (encrypted && !c->has_key)) ? FAIL : send_frame(c, s, strlen(s), encrypted);
    (*env)->ReleaseStringUTFChars(env, data, s);
    return ret;
}

JNIEXPORT void JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviInit(JNIEnv *env, jobject self, jint level) {
    (void) env; (void) self; (void) level; /* each connection gets its state at its connect */
}

JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviConnect(JNIEnv *env, jobject self, jstring host, jint port, jint timeout) {
    struct conn *c = conn_of(env, self, 1);
    if (c == NULL) return FAIL;
    if (c->sock >= 0) { close(c->sock); c->sock = -1; }
    new_nonce(c);
    char service[16];
    snprintf(service, sizeof service, "%d", (int) port);
    struct addrinfo hints, *res;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    int found = getaddrinfo(name, service, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (found != 0) { release(env, c); return FAIL; }
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    int ok = fd >= 0;
    if (ok) {
        /* connect within timeout seconds */
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
            struct pollfd p = { fd, POLLOUT, 0 };
            int err = 0;
            socklen_t err_len = sizeof err;
            ok = poll(&p, 1, timeout * 1000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len) == 0 && err == 0;
        }
        fcntl(fd, F_SETFL, 0);
    }
    freeaddrinfo(res);
    if (!ok) {
        if (fd >= 0) close(fd);
        release(env, c);
        return FAIL;
    }
    c->sock = fd;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviDisconnect(JNIEnv *env, jobject self) {
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL) return FAIL;
    release(env, c);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviSend(JNIEnv *env, jobject self, jstring data, jint buf_size) {
    (void) buf_size;
    return send_string(env, self, data, 0);
}

JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviSendByEncrypted(JNIEnv *env, jobject self, jstring data, jint buf_size) {
    (void) buf_size;
    return send_string(env, self, data, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviReceive(JNIEnv *env, jobject self, jint timeout_ms, jbyteArray raw, jint buf_size) {
    (void) raw;
    return receive_frame(env, self, timeout_ms, buf_size, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviReceivedByDecrypted(JNIEnv *env, jobject self, jint timeout_ms, jbyteArray raw, jint buf_size) {
    (void) raw;
    return receive_frame(env, self, timeout_ms, buf_size, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviGetMyNonceHex(JNIEnv *env, jobject self, jbyteArray out, jint buf_size) {
    (void) out;
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL || buf_size < 65) return result(env, FAIL, NULL, 0);
    return result(env, OK, c->my_nonce, 64);
}

JNIEXPORT jbyteArray JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviGetPeerSignatureHex(JNIEnv *env, jobject self, jstring private_key, jstring nonce, jbyteArray out, jint buf_size) {
    (void) out;
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL) return result(env, FAIL, NULL, 0);
    const char *k = (*env)->GetStringUTFChars(env, private_key, NULL);
    const char *n = (*env)->GetStringUTFChars(env, nonce, NULL);
    /* the nonce signed is the device's: kept for the key derivation */
    snprintf(c->peer_nonce, sizeof c->peer_nonce, "%s", n);
    char sign[17];
    snprintf(sign, sizeof sign, "%016llx", (unsigned long long) hash(n, k));
    (*env)->ReleaseStringUTFChars(env, nonce, n);
    (*env)->ReleaseStringUTFChars(env, private_key, k);
    if (buf_size < 17) return result(env, FAIL, NULL, 0);
    return result(env, OK, sign, 16);
}

/* ProvisioningHelper passes its root CA as cert; SocketSetupClient passes the device's certificate
 * as nonce, and the device's signature as sign. */
JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviVerifyPeerHex(JNIEnv *env, jobject self, jstring cert, jstring nonce, jstring sign) {
    (void) cert;
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL) return FAIL;
    const char *device_cert = (*env)->GetStringUTFChars(env, nonce, NULL);
    const char *s = (*env)->GetStringUTFChars(env, sign, NULL);
    char expected[17];
    snprintf(expected, sizeof expected, "%016llx", (unsigned long long) hash(c->my_nonce, device_cert));
    int ret = strcmp(expected, s) == 0 ? OK : FAIL;
    (*env)->ReleaseStringUTFChars(env, sign, s);
    (*env)->ReleaseStringUTFChars(env, nonce, device_cert);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_normerel_etx_provisioning_ProvisioningHelper_poviKdf(JNIEnv *env, jobject self) {
    struct conn *c = conn_of(env, self, 0);
    if (c == NULL || c->peer_nonce[0] == 0) return FAIL;
    uint64_t h = hash(c->my_nonce, c->peer_nonce);
    for (int i = 0; i < 8; i++) c->key[i] = (unsigned char) (h >> (56 - 8 * i));
    c->has_key = 1;
    return OK;
}
