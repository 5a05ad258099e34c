/* Stand-in for the POS device's native USB library "usb" (the natives of
 * cn.jaltevex.wtandroidjar.UsbIO), built by the Maven build with gcc into target/native/libusb.so.
 * There is no USB here: a run plays the devices through files in the directory named by the Java
 * system property usb.dir. Each sendUSBData* call appends "vid:pid" and the bytes it sends (low 8
 * bits of each int, in hex) as one line to <kind>.out (kind prn, msr or rfid) and answers in the
 * same array from the first line of <kind>.in, which it removes: the printer answers only its
 * status queries (10 04 n), with the reply's byte in data[0]; the card reader and the RFID reader
 * answer every request with the whole reply and return its length (0 when none is queued). */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define USBIO(name) Java_cn_jaltevex_wtandroidjar_UsbIO_##name

static const char *kinds[] = {"prn", "msr", "rfid"};
static jint ids[3][2];

JNIEXPORT void JNICALL USBIO(setVidAndPidPrn)(JNIEnv *e, jclass c, jint vid, jint pid) { ids[0][0] = vid; ids[0][1] = pid; }
JNIEXPORT void JNICALL USBIO(setVidAndPidMsr)(JNIEnv *e, jclass c, jint vid, jint pid) { ids[1][0] = vid; ids[1][1] = pid; }
JNIEXPORT void JNICALL USBIO(setVidAndPidRfid)(JNIEnv *e, jclass c, jint vid, jint pid) { ids[2][0] = vid; ids[2][1] = pid; }

/* Takes the first line of <dir>/<kind>.in as hex bytes into d; returns their count, or -1 when
 * no reply is queued. */
static int next_reply(const char *dir, int kind, jint *d, jsize room) {
	char path[4096], *all = NULL, *rest, *p, *q;
	size_t cap = 0;
	snprintf(path, sizeof path, "%s/%s.in", dir, kinds[kind]);
	FILE *f = fopen(path, "r");
	if (!f) return -1;
	ssize_t k = getdelim(&all, &cap, '\0', f);
	fclose(f);
	if (k <= 0) { free(all); return -1; }
	rest = strchr(all, '\n');
	if (rest) *rest++ = 0; else rest = all + k;
	if ((f = fopen(path, "w"))) { fputs(rest, f); fclose(f); }
	int n = 0;
	for (p = all; n < room; p = q) {
		long v = strtol(p, &q, 16);
		if (q == p) break;
		d[n++] = (jint) v;
	}
	free(all);
	return n;
}

static jint send(JNIEnv *e, int kind, jintArray data, jint len) {
	char dir[4096] = ".";
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jmethodID get = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*e)->CallStaticObjectMethod(e, sys, get, (*e)->NewStringUTF(e, "usb.dir"));
	if (v) {
		const char *s = (*e)->GetStringUTFChars(e, v, 0);
		snprintf(dir, sizeof dir, "%s", s);
		(*e)->ReleaseStringUTFChars(e, v, s);
	}
	jsize room = (*e)->GetArrayLength(e, data);
	if (len > room) len = room;
	jint *d = (*e)->GetIntArrayElements(e, data, 0), ret = len;
	char path[4200];
	snprintf(path, sizeof path, "%s/%s.out", dir, kinds[kind]);
	FILE *f = fopen(path, "a");
	if (f) {
		fprintf(f, "%04x:%04x", ids[kind][0] & 0xffff, ids[kind][1] & 0xffff);
		for (int i = 0; i < len; i++) fprintf(f, " %02x", d[i] & 0xff);
		fputc('\n', f);
		fclose(f);
	}
	if (kind == 0) {
		if (len == 3 && (d[0] & 0xff) == 0x10 && (d[1] & 0xff) == 0x04) {
			jint r[1];
			if (next_reply(dir, kind, r, 1) == 1) d[0] = r[0];
		}
	} else {
		ret = next_reply(dir, kind, d, room);
		if (ret < 0) ret = 0;
	}
	(*e)->ReleaseIntArrayElements(e, data, d, 0);
	return ret;
}

JNIEXPORT jint JNICALL USBIO(sendUSBDataPrn)(JNIEnv *e, jclass c, jintArray data, jint len) { return send(e, 0, data, len); }
JNIEXPORT jint JNICALL USBIO(sendUSBDataMsr)(JNIEnv *e, jclass c, jintArray data, jint len) { return send(e, 1, data, len); }
JNIEXPORT jint JNICALL USBIO(sendUSBDataRfid)(JNIEnv *e, jclass c, jintArray data, jint len) { return send(e, 2, data, len); }
