/*
 * Stand-in for the native playProxy libraries (libglib-2.0, libgthread-2.0, libdrmtsmux,
 * libitvdrmmc, libuitvenc, libuitvsock), which ship with the product only as binaries and can't
 * be had. The build compiles this one file under each of those names, so that the app's own
 * System.loadLibrary calls find them on java.library.path. It holds the JNI methods that the
 * project's classes declare and call:
 * - com.jaldelio.playProxy.LocalKeyParser: the key source; it hands out no key (null).
 * - com.jaldelio.playProxy.utils.NativeSocketDrm: the multicast receiver: a UDP socket on the
 *   port of the "udp://ip:port" URL, joined to the group when ip is a multicast address, read
 *   without blocking; its statistics count the bytes received and the TS packets lost (gaps in
 *   each PID's continuity counter).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static char mc_ip[64];
static int mc_port;
static int mc_fd = -1;
static int mc_errno;
static long long mc_start_ms;     /* when MCPlay opened the socket */
static int mc_delay_ms = -1;      /* first packet after MCPlay, -1 until one came */
static long long mc_window_ms;    /* start of the current one-second window */
static long long mc_window_bytes;
static int mc_speed_bps;          /* bits per second over the last full window */
static long long mc_packets, mc_lost, mc_window_packets, mc_window_lost;
static float mc_current_lost, mc_max_lost;
static signed char mc_cc[8192];   /* last continuity counter per PID, -1 unknown */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void clear_loss(void) {
    mc_packets = mc_lost = mc_window_packets = mc_window_lost = 0;
    mc_current_lost = mc_max_lost = 0;
    memset(mc_cc, -1, sizeof mc_cc);
}

/* Counts the TS packets of a datagram and the ones missing before each, from the counters. */
static void count_packets(const unsigned char *p, int n) {
    for (int i = 0; i + 188 <= n; i += 188) {
        if (p[i] != 0x47) {
            continue;
        }
        int pid = ((p[i + 1] & 0x1f) << 8) | p[i + 2];
        int has_payload = p[i + 3] & 0x10;
        int cc = p[i + 3] & 0x0f;
        mc_packets++;
        mc_window_packets++;
        if (pid == 0x1fff || !has_payload) {
            continue;
        }
        if (mc_cc[pid] >= 0 && cc != mc_cc[pid]) {
            int missing = (cc - mc_cc[pid] - 1 + 16) % 16;
            mc_lost += missing;
            mc_window_lost += missing;
        }
        mc_cc[pid] = (signed char) cc;
    }
}

static void set_string(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttp(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttps(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUrl(JNIEnv *env, jobject self, jstring url) {
    char text[128];
    set_string(env, url, text, sizeof text);
    mc_ip[0] = 0;
    mc_port = 0;
    const char *address = strncmp(text, "udp://", 6) == 0 ? text + 6 : text;
    if (*address == '@') {
        address++;
    }
    const char *colon = strrchr(address, ':');
    if (colon != NULL) {
        snprintf(mc_ip, sizeof mc_ip, "%.*s", (int) (colon - address), address);
        mc_port = atoi(colon + 1);
    }
}

/* Settings the receiver keeps but doesn't use: no FCC server, key server or client certificate. */
static char mc_fcc[128], mc_device[64], mc_key_url[512], mc_fragment[512], mc_cert[512], mc_key[512], mc_agent[512];
static int mc_audio;

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCFCCUrl(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_fcc, sizeof mc_fcc); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCNetworkDevice(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_device, sizeof mc_device); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCKeyUrl(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_key_url, sizeof mc_key_url); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUrlFragment(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_fragment, sizeof mc_fragment); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserCertFilePath(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_cert, sizeof mc_cert); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserKeyFilePath(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_key, sizeof mc_key); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserAgent(JNIEnv *env, jobject self, jstring v) { set_string(env, v, mc_agent, sizeof mc_agent); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCAudioIdentifier(JNIEnv *env, jobject self, jint v) { mc_audio = v; }

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCStop(JNIEnv *env, jobject self) {
    if (mc_fd >= 0) {
        close(mc_fd);
        mc_fd = -1;
    }
}

JNIEXPORT jboolean JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCPlay(JNIEnv *env, jobject self) {
    Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCStop(env, self);
    mc_errno = 0;
    mc_delay_ms = -1;
    mc_window_bytes = 0;
    mc_speed_bps = 0;
    clear_loss();
    mc_start_ms = mc_window_ms = now_ms();
    struct in_addr group;
    if (mc_port <= 0 || (mc_ip[0] && inet_pton(AF_INET, mc_ip, &group) != 1)) {
        mc_errno = EINVAL;
        return JNI_FALSE;
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int on = 1;
    struct sockaddr_in local;
    memset(&local, 0, sizeof local);
    local.sin_family = AF_INET;
    local.sin_port = htons((unsigned short) mc_port);
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on) < 0
            || bind(fd, (struct sockaddr *) &local, sizeof local) < 0) {
        mc_errno = errno;
        if (fd >= 0) {
            close(fd);
        }
        return JNI_FALSE;
    }
    if (mc_ip[0] && IN_MULTICAST(ntohl(group.s_addr))) {
        struct ip_mreq join;
        join.imr_multiaddr = group;
        join.imr_interface.s_addr = htonl(INADDR_ANY);
        if (setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &join, sizeof join) < 0) {
            mc_errno = errno;
            close(fd);
            return JNI_FALSE;
        }
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    mc_fd = fd;
    return JNI_TRUE;
}

/* Copies the datagrams waiting on the socket into buffer, as many as fit; returns the bytes. */
JNIEXPORT jint JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCSamples(JNIEnv *env, jobject self, jbyteArray buffer) {
    if (mc_fd < 0 || buffer == NULL) {
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, buffer);
    unsigned char datagram[65536];
    jsize total = 0;
    while (total + (jsize) sizeof datagram <= size) {
        ssize_t n = recv(mc_fd, datagram, sizeof datagram, 0);
        if (n <= 0) {
            if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK) {
                mc_errno = errno;
            }
            break;
        }
        if (mc_delay_ms < 0) {
            mc_delay_ms = (int) (now_ms() - mc_start_ms);
        }
        count_packets(datagram, (int) n);
        (*env)->SetByteArrayRegion(env, buffer, total, (jsize) n, (const jbyte *) datagram);
        total += (jsize) n;
    }
    mc_window_bytes += total;
    long long now = now_ms();
    if (now - mc_window_ms >= 1000) {
        mc_speed_bps = (int) (mc_window_bytes * 8 * 1000 / (now - mc_window_ms));
        mc_current_lost = mc_window_packets + mc_window_lost > 0
                ? (float) mc_window_lost / (float) (mc_window_packets + mc_window_lost) : 0;
        if (mc_current_lost > mc_max_lost) {
            mc_max_lost = mc_current_lost;
        }
        mc_window_ms = now;
        mc_window_bytes = 0;
        mc_window_packets = mc_window_lost = 0;
    }
    return total;
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCInfo(JNIEnv *env, jobject self) {
    char json[512];
    float avg = mc_packets + mc_lost > 0 ? (float) mc_lost / (float) (mc_packets + mc_lost) : 0;
    snprintf(json, sizeof json,
            "{\"DownloadSpeed\":%d,\"CurrentLostRate\":%.5f,\"MaxLostRate\":%.5f,\"AvgLostRate\":%.5f,"
            "\"MCDelayTime\":%d,\"LiveServerTime\":0,\"ErrorType\":%d,\"ErrorNo\":%d}",
            mc_speed_bps, mc_current_lost, mc_max_lost, avg, mc_delay_ms, mc_errno != 0 ? 1 : 0, mc_errno);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_itvMCClearLostRate(JNIEnv *env, jobject self) {
    clear_loss();
}
