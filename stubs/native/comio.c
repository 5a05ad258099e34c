/* Stand-in for the POS device's native serial library "jni" (the natives of
 * cn.jaltevex.wtandroidjar.ComIO), built by the Maven build with gcc into target/native/libjni.so.
 * It does ComIO's serial I/O over an ordinary device path (a pseudo-terminal in runs here): open,
 * read with a timeout through the handle array {fd, wake pipe read end, wake pipe write end, state},
 * stop, termios speed with raw mode, flush. The Pty functions at the end give a test the master
 * side of a pseudo-terminal, so that it can play the device. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

#define COMIO(name) Java_cn_jaltevex_wtandroidjar_ComIO_##name
#define PTY(name) Java_cn_jaltevex_wtandroidjar_Pty_##name

static const int speeds[][2] = {{300, B300}, {600, B600}, {1200, B1200}, {2400, B2400}, {4800, B4800},
	{9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}};

static int open_path(JNIEnv *e, jstring path, int flags) {
	const char *p = (*e)->GetStringUTFChars(e, path, 0);
	int fd = open(p, flags | O_NOCTTY);
	(*e)->ReleaseStringUTFChars(e, path, p);
	return fd;
}

JNIEXPORT void JNICALL COMIO(startReadFile)(JNIEnv *e, jobject o, jstring path, jintArray handle) {
	jint h[4], wake[2];
	(*e)->GetIntArrayRegion(e, handle, 0, 4, h);
	if (h[0] >= 0) return;	/* already open: keep the fd so that no reply is lost */
	int fd = open_path(e, path, O_RDWR | O_NONBLOCK);
	if (fd < 0) return;
	if (pipe(wake) < 0) { close(fd); return; }
	h[0] = fd; h[1] = wake[0]; h[2] = wake[1]; h[3] = 1;
	(*e)->SetIntArrayRegion(e, handle, 0, 4, h);
}

JNIEXPORT void JNICALL COMIO(stopReadFile)(JNIEnv *e, jobject o, jintArray handle) {
	jint h[4] = {-1, -1, -1, 0};
	(*e)->GetIntArrayRegion(e, handle, 0, 4, h);
	if (h[0] >= 0) {
		if (write(h[2], "", 1) < 0) {}	/* wakes a reader blocked on a copy of the handle */
		close(h[0]); close(h[1]); close(h[2]);
	}
	h[0] = h[1] = h[2] = -1; h[3] = 0;
	(*e)->SetIntArrayRegion(e, handle, 0, 4, h);
}

JNIEXPORT jint JNICALL COMIO(readFile)(JNIEnv *e, jobject o, jintArray handle, jbyteArray data, jint off, jint max, jlong timeout) {
	jint h[4];
	if (data == NULL || max <= 0) return 0;
	(*e)->GetIntArrayRegion(e, handle, 0, 4, h);
	if (h[0] < 0) return -1;
	jint room = (*e)->GetArrayLength(e, data) - off;
	if (room <= 0) return 0;
	if (max > room) max = room;
	struct pollfd p[2] = {{h[0], POLLIN, 0}, {h[1], POLLIN, 0}};
	int r = poll(p, 2, timeout < 0 ? -1 : (int) timeout);
	if (r < 0 || p[1].revents) return -1;
	if (r == 0) return 0;
	jbyte buf[max];
	ssize_t n = read(h[0], buf, max);
	if (n < 0) return errno == EAGAIN ? 0 : -1;
	(*e)->SetByteArrayRegion(e, data, off, n, buf);
	return n;
}

JNIEXPORT jint JNICALL COMIO(tcgetattr)(JNIEnv *e, jobject o, jstring path) {
	struct termios t;
	int fd = open_path(e, path, O_RDONLY | O_NONBLOCK), r = -1;
	if (fd < 0) return -1;
	if (tcgetattr(fd, &t) == 0)
		for (int i = 0; i < 10; i++) if (cfgetospeed(&t) == (speed_t) speeds[i][1]) r = speeds[i][0];
	close(fd);
	return r;
}

JNIEXPORT jint JNICALL COMIO(tcsetattr)(JNIEnv *e, jobject o, jstring path, jint speed) {
	struct termios t;
	int fd = open_path(e, path, O_RDWR | O_NONBLOCK), r = -1;
	if (fd < 0) return -1;
	for (int i = 0; i < 10; i++)
		if (speeds[i][0] == speed && tcgetattr(fd, &t) == 0) {
			cfmakeraw(&t);
			t.c_cflag |= CLOCAL | CREAD;
			t.c_cc[VMIN] = 0; t.c_cc[VTIME] = 0;
			cfsetispeed(&t, speeds[i][1]); cfsetospeed(&t, speeds[i][1]);
			r = tcsetattr(fd, TCSANOW, &t);
		}
	close(fd);
	return r;
}

JNIEXPORT void JNICALL COMIO(tcflush)(JNIEnv *e, jobject o, jstring path) {
	int fd = open_path(e, path, O_RDWR | O_NONBLOCK);
	if (fd < 0) return;
	tcflush(fd, TCIFLUSH);
	close(fd);
}

/* Opens a pseudo-terminal: fds gets {master, slave}; the slave stays open in raw mode (a pty's
 * settings reset on its last close, and ComIO closes after every write). Returns the slave's path. */
JNIEXPORT jstring JNICALL PTY(open)(JNIEnv *e, jclass c, jintArray fds) {
	struct termios t;
	int m = posix_openpt(O_RDWR | O_NOCTTY);
	if (m < 0 || grantpt(m) || unlockpt(m)) return NULL;
	int s = open(ptsname(m), O_RDWR | O_NOCTTY);
	tcgetattr(s, &t); cfmakeraw(&t); tcsetattr(s, TCSANOW, &t);
	jint v[2] = {m, s};
	(*e)->SetIntArrayRegion(e, fds, 0, 2, v);
	return (*e)->NewStringUTF(e, ptsname(m));
}

/* Returns what the master receives until nothing more arrives for ms milliseconds. */
JNIEXPORT jbyteArray JNICALL PTY(read)(JNIEnv *e, jclass c, jint fd, jint ms) {
	int n = 0, size = 1 << 20;
	jbyte *buf = malloc(size);
	struct pollfd p = {fd, POLLIN, 0};
	while (n < size && poll(&p, 1, ms) > 0) {
		ssize_t k = read(fd, buf + n, size - n);
		if (k <= 0) break;
		n += k;
	}
	jbyteArray r = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, r, 0, n, buf);
	free(buf);
	return r;
}

JNIEXPORT void JNICALL PTY(write)(JNIEnv *e, jclass c, jint fd, jbyteArray data) {
	jsize n = (*e)->GetArrayLength(e, data);
	jbyte buf[n + 1];
	(*e)->GetByteArrayRegion(e, data, 0, n, buf);
	if (write(fd, buf, n) < 0) {}
}

JNIEXPORT void JNICALL PTY(close)(JNIEnv *e, jclass c, jintArray fds) {
	jint v[2];
	(*e)->GetIntArrayRegion(e, fds, 0, 2, v);
	close(v[0]); close(v[1]);
}
