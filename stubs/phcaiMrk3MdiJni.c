/*
 * STAND-IN for the native library phcaiMrk3MdiJni, the 2-Link USB emulator and its MRK3 target.
 * Neither the real library nor the device can be had here, so this plain C JNI library keeps a
 * simulated emulator and target in memory. It implements only the natives of Mrk3Link that Main
 * and Mrk3Mdi call; with the real library, point java.library.path at it instead of this one.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_ralvelor_automotive_cai_mantrac_mrk3mdi_Mrk3Link_##name
#define NEED_LINK if (!linkOpen) return fail(env, 0, -1, "the link to the 2-Link emulator is not open")

/* The stand-in's own constants */
#define JNI_VERSION_TEXT "phcaiMrk3MdiJni stand-in 1.0"
#define DLL_VERSION 10203 /* major*10000 + minor*100 + codepatch */
#define FIRMWARE "2-Link stand-in firmware 1.02"
#define HW_VERSION 10100
#define SERIAL_NUMBER 4711
#define CAPS 0x0007
static const jint cpuVersion[] = { 0x0003, 0x0102, 0x2012 };
#define VERSION_WORDS ((jint) (sizeof cpuVersion / sizeof cpuVersion[0]))

/* Last response codes of the target */
enum { RESP_OK = 0, RESP_HALTED = 1, RESP_STEP = 2, RESP_RUNNING = 0x21, RESP_ADDRESS = 0x22,
	RESP_PARAM = 0x23, RESP_UNKNOWN_COMMAND = 0x24 };

#define NUM_REGS 10
#define REG_PC 0
#define DATA_SIZE 0x10000
#define EROM_SIZE 0x10000
#define EEPROM_SIZE 0x1000
#define ULP_WORDS 256
#define PAGE_BYTES 64
#define MODE_RECEIVE 3

static jobject callback;
static int linkOpen, hasError, lastResponse;
static int halted = 1, protectedFlag;
static uint16_t regs[NUM_REGS];
static uint8_t breakpoints[0x10000];
static uint8_t dataMemory[DATA_SIZE], erom[EROM_SIZE], eeprom[EEPROM_SIZE];
static uint32_t ulp[ULP_WORDS];

/* System buffer: the pending command with its words, and the reply items */
static int command, commandMode, wordCount;
static uint16_t words[2 + DATA_SIZE / 2];
static jshort reply[2];
static int replyCount;

static void message(JNIEnv *env, const char *method, const char *text)
{
	if (callback == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, callback);
	jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, callback, id, (*env)->NewStringUTF(env, text));
}

/* A failed call: sets the error flag, keeps the target's answer if it gave one, tells the callback. */
static jint fail(JNIEnv *env, int response, jint result, const char *reason)
{
	hasError = 1;
	if (response != RESP_OK)
		lastResponse = response;
	message(env, "errorMessage", reason);
	return result;
}

/* Moves count bytes between a byte memory of the target and a Java array. */
static jint moveBytes(JNIEnv *env, uint8_t *memory, int size, jint addr, jint count, jbyteArray bytes, int write)
{
	NEED_LINK;
	addr &= 0xFFFF;
	if (count < 0 || addr + count > size)
		return fail(env, RESP_ADDRESS, -1, "address out of range");
	if (write)
		(*env)->GetByteArrayRegion(env, bytes, 0, count, (jbyte *) memory + addr);
	else
		(*env)->SetByteArrayRegion(env, bytes, 0, count, (jbyte *) memory + addr);
	lastResponse = RESP_OK;
	return count;
}

static jint moveUlpWords(JNIEnv *env, jint addr, jint count, jintArray ulpWords, int write)
{
	NEED_LINK;
	addr &= 0xFFFF;
	if (count < 0 || addr + count > ULP_WORDS)
		return fail(env, RESP_ADDRESS, -1, "ULP address out of range");
	if (write)
		(*env)->GetIntArrayRegion(env, ulpWords, 0, count, (jint *) ulp + addr);
	else
		(*env)->SetIntArrayRegion(env, ulpWords, 0, count, (jint *) ulp + addr);
	lastResponse = RESP_OK;
	return count;
}

static jint halt(JNIEnv *env, int response)
{
	NEED_LINK;
	halted = 1;
	lastResponse = response;
	return 0;
}

static uint32_t crc32(const uint8_t *p, size_t n)
{
	uint32_t crc = 0xFFFFFFFFu;
	while (n--)
	{
		crc ^= *p++;
		for (int k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & -(crc & 1));
	}
	return ~crc;
}

/* Runs the pending command of the system buffer and gives its status. */
static int runCommand(void)
{
	int addr = words[0], pos = words[1] & 0xF, i;
	switch (command)
	{
	case 0x04: /* write data: address, byte count, words low byte first */
		if (addr + words[1] > DATA_SIZE)
			return RESP_ADDRESS;
		for (i = 0; i < words[1]; i++)
			dataMemory[addr + i] = words[2 + i / 2] >> (8 * (i & 1));
		return RESP_OK;
	case 0x18: /* bit field: address, pos | width << 4, value */
	{
		if (addr + 2 > DATA_SIZE)
			return RESP_ADDRESS;
		uint32_t mask = ((1u << (words[1] >> 4 & 0xF)) - 1) << pos;
		uint32_t word = dataMemory[addr] | dataMemory[addr + 1] << 8;
		word = (word & ~mask) | ((uint32_t) words[2] << pos & mask);
		dataMemory[addr] = word;
		dataMemory[addr + 1] = word >> 8;
		return RESP_OK;
	}
	case 0x19: /* copy page: source and destination word addresses */
		if (2 * words[0] + PAGE_BYTES > EROM_SIZE || 2 * words[1] + PAGE_BYTES > EROM_SIZE)
			return RESP_ADDRESS;
		memmove(erom + 2 * words[1], erom + 2 * words[0], PAGE_BYTES);
		return RESP_OK;
	case 0x16: /* EROM bits: word address, parameter, words */
		if (2 * (addr + wordCount - 2) > EROM_SIZE)
			return RESP_ADDRESS;
		for (i = 2; i < wordCount; i++)
		{
			erom[2 * (addr + i - 2)] = words[i];
			erom[2 * (addr + i - 2) + 1] = words[i] >> 8;
		}
		return RESP_OK;
	case 0x10: /* protect */
		protectedFlag = 1;
		return RESP_OK;
	case 0x4001: /* swap user code */
	case 0x11: /* init */
	case 0x15: /* retest */
	case 0x4007: /* virgin */
	case 0x17: /* io test */
		return RESP_OK;
	default:
		return RESP_UNKNOWN_COMMAND;
	}
}

/* Link */

J(jcharArray, getJniDllVersion)(JNIEnv *env, jobject self)
{
	const char *text = JNI_VERSION_TEXT;
	jsize n = (jsize) strlen(text);
	jchar chars[sizeof JNI_VERSION_TEXT];
	for (jsize i = 0; i < n; i++)
		chars[i] = (jchar) text[i];
	jcharArray result = (*env)->NewCharArray(env, n);
	(*env)->SetCharArrayRegion(env, result, 0, n, chars);
	return result;
}

J(jint, GetDLLVersion)(JNIEnv *env, jobject self)
{
	return DLL_VERSION;
}

J(jstring, GetCompileDateTime)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

J(jbyte, SelectUSB)(JNIEnv *env, jobject self, jint busId)
{
	if (busId != 0)
		return (jbyte) fail(env, 0, -1, "no 2-Link emulator on that USB bus");
	return 0;
}

J(jint, Open)(JNIEnv *env, jobject self, jobject cb)
{
	if (callback != NULL)
		(*env)->DeleteGlobalRef(env, callback);
	callback = cb != NULL ? (*env)->NewGlobalRef(env, cb) : NULL;
	linkOpen = 1;
	message(env, "logMessage", "2-Link stand-in: link open on USB bus 0");
	return 0;
}

J(void, Close)(JNIEnv *env, jobject self)
{
	linkOpen = 0;
}

J(void, CloseEx)(JNIEnv *env, jobject self, jbyte closeMode)
{
	linkOpen = 0;
}

J(jint, HasError)(JNIEnv *env, jobject self)
{
	return hasError;
}

J(void, ClrError)(JNIEnv *env, jobject self)
{
	hasError = 0;
}

/* Emulator */

J(jstring, EMU_1GetFirmwareString)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, linkOpen ? FIRMWARE : "");
}

J(jint, EMU_1GetHWVersion)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	return HW_VERSION;
}

J(jint, EMU_1GetSN)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	return SERIAL_NUMBER;
}

J(jint, EMU_1GetCaps)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	return CAPS;
}

static void setByteField(JNIEnv *env, jobject object, const char *name, jbyte value)
{
	jclass cls = (*env)->GetObjectClass(env, object);
	(*env)->SetByteField(env, object, (*env)->GetFieldID(env, cls, name, "B"), value);
}

J(jint, EMU_1GetHWStatus)(JNIEnv *env, jobject self, jobject status)
{
	NEED_LINK;
	jclass cls = (*env)->GetObjectClass(env, status);
	(*env)->SetShortField(env, status, (*env)->GetFieldID(env, cls, "VTarget", "S"), 620);
	setByteField(env, status, "SDA", 1);
	setByteField(env, status, "SCL", 1);
	setByteField(env, status, "SDAout", 1);
	setByteField(env, status, "Wakeout", 0);
	setByteField(env, status, "FPGA", 1);
	setByteField(env, status, "TargetPowerOn", 1);
	return 0;
}

/* Run control */

J(jint, CPU_1EnterMonitor)(JNIEnv *env, jobject self)
{
	return halt(env, RESP_OK);
}

J(jint, CPU_1Go)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	halted = 0;
	lastResponse = RESP_OK;
	for (int addr = 0; addr < 0x10000; addr++)
	{
		if (breakpoints[addr])
		{
			halted = 1;
			regs[REG_PC] = addr;
			break;
		}
	}
	return 0;
}

J(jint, CPU_1Halt)(JNIEnv *env, jobject self)
{
	return halt(env, RESP_HALTED);
}

J(jint, CPU_1Step)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	if (!halted)
		return fail(env, RESP_RUNNING, -1, "the CPU is running");
	regs[REG_PC] += 2;
	lastResponse = RESP_STEP;
	return 0;
}

J(jint, CPU_1Abort)(JNIEnv *env, jobject self)
{
	return halt(env, RESP_OK);
}

J(jint, CPU_1Reset)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	memset(regs, 0, sizeof regs);
	return halt(env, RESP_OK);
}

J(jint, CPU_1IsHaltedEx)(JNIEnv *env, jobject self, jbyte cpuId)
{
	NEED_LINK;
	return halted;
}

J(jint, CPU_1GetStatus)(JNIEnv *env, jobject self, jbyte busId)
{
	NEED_LINK;
	return halted | protectedFlag << 1;
}

J(jint, CPU_1GetLastResponse)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	return lastResponse;
}

/* Registers and breakpoints */

J(jint, CPU_1GetReg)(JNIEnv *env, jobject self, jint regId)
{
	NEED_LINK;
	if (regId < 0 || regId >= NUM_REGS)
		return fail(env, RESP_PARAM, -1, "bad register index");
	lastResponse = RESP_OK;
	return regs[regId];
}

J(jint, CPU_1SetReg)(JNIEnv *env, jobject self, jint regId, jint value)
{
	NEED_LINK;
	if (regId < 0 || regId >= NUM_REGS)
		return fail(env, RESP_PARAM, -1, "bad register index");
	regs[regId] = value;
	lastResponse = RESP_OK;
	return 0;
}

J(jint, CPU_1GetRegsAll)(JNIEnv *env, jobject self, jobject registers)
{
	static const char *names[NUM_REGS] = { "PC", "PSW", "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7" };
	NEED_LINK;
	jclass cls = (*env)->GetObjectClass(env, registers);
	for (int i = 0; i < NUM_REGS; i++)
		(*env)->SetShortField(env, registers, (*env)->GetFieldID(env, cls, names[i], "S"), (jshort) regs[i]);
	lastResponse = RESP_OK;
	return NUM_REGS;
}

J(jint, CPU_1WriteBP)(JNIEnv *env, jobject self, jint addr, jint config)
{
	NEED_LINK;
	breakpoints[addr & 0xFFFF] = config != 0;
	lastResponse = RESP_OK;
	return 0;
}

J(jint, CPU_1ClrWatchp)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	memset(breakpoints, 0, sizeof breakpoints);
	lastResponse = RESP_OK;
	return 0;
}

/* Memories */

J(jint, CPU_1GetData)(JNIEnv *env, jobject self, jint addr, jint count, jbyteArray bytes)
{
	return moveBytes(env, dataMemory, DATA_SIZE, addr, count, bytes, 0);
}

J(jint, CPU_1ProgEROM)(JNIEnv *env, jobject self, jint addr, jint count, jbyteArray bytes)
{
	return moveBytes(env, erom, EROM_SIZE, addr, count, bytes, 1);
}

J(jint, CPU_1GetEROM)(JNIEnv *env, jobject self, jint addr, jint count, jbyteArray bytes)
{
	return moveBytes(env, erom, EROM_SIZE, addr, count, bytes, 0);
}

J(jint, CPU_1ProgEEPROM)(JNIEnv *env, jobject self, jint addr, jint count, jbyteArray bytes)
{
	return moveBytes(env, eeprom, EEPROM_SIZE, addr, count, bytes, 1);
}

J(jint, CPU_1GetEEPROM)(JNIEnv *env, jobject self, jint addr, jint count, jbyteArray bytes)
{
	return moveBytes(env, eeprom, EEPROM_SIZE, addr, count, bytes, 0);
}

J(jint, CPU_1ProgULP)(JNIEnv *env, jobject self, jint addr, jint count, jintArray ulpWords)
{
	return moveUlpWords(env, addr, count, ulpWords, 1);
}

J(jint, CPU_1GetULP)(JNIEnv *env, jobject self, jint addr, jint count, jintArray ulpWords)
{
	return moveUlpWords(env, addr, count, ulpWords, 0);
}

J(jint, CPU_1ProgUlpBytes)(JNIEnv *env, jobject self, jint addr, jint byteMask, jint word)
{
	uint32_t bits = 0;
	NEED_LINK;
	addr &= 0xFFFF;
	if (addr >= ULP_WORDS)
		return fail(env, RESP_ADDRESS, -1, "ULP address out of range");
	for (int i = 0; i < 4; i++)
		if (byteMask & (1 << i))
			bits |= 0xFFu << (8 * i);
	ulp[addr] = (ulp[addr] & ~bits) | ((uint32_t) word & bits);
	lastResponse = RESP_OK;
	return 0;
}

J(jint, CPU_1Erase)(JNIEnv *env, jobject self)
{
	NEED_LINK;
	memset(erom, 0xFF, sizeof erom);
	lastResponse = RESP_OK;
	return 0;
}

J(jint, CPU_1CalcSign)(JNIEnv *env, jobject self, jint instance, jint count, jbyteArray signature)
{
	uint32_t crc;
	NEED_LINK;
	if (instance == 0)
		crc = crc32(erom, sizeof erom);
	else if (instance == 1)
		crc = crc32(eeprom, sizeof eeprom);
	else if (instance == 2)
		crc = crc32((const uint8_t *) ulp, sizeof ulp); /* the words as the host stores them */
	else
		return fail(env, RESP_PARAM, -1, "unknown memory instance");
	jbyte bytes[4] = { (jbyte) crc, (jbyte) (crc >> 8), (jbyte) (crc >> 16), (jbyte) (crc >> 24) };
	(*env)->SetByteArrayRegion(env, signature, 0, 4, bytes);
	lastResponse = RESP_OK;
	return 4;
}

J(jint, CPU_1GetVersion)(JNIEnv *env, jobject self, jintArray versions)
{
	NEED_LINK;
	jsize n = (*env)->GetArrayLength(env, versions);
	(*env)->SetIntArrayRegion(env, versions, 0, n < VERSION_WORDS ? n : VERSION_WORDS, cpuVersion);
	lastResponse = RESP_OK;
	return VERSION_WORDS;
}

/* Command channel (the system buffer) */

J(jint, CPU_1SendCommand)(JNIEnv *env, jobject self, jint cmd, jint mode)
{
	NEED_LINK;
	command = cmd;
	commandMode = mode;
	wordCount = 0;
	return 0;
}

J(jint, CPU_1SendData)(JNIEnv *env, jobject self, jint word)
{
	NEED_LINK;
	if (wordCount == (int) (sizeof words / sizeof words[0]))
		return fail(env, 0, -1, "the system buffer is full");
	words[wordCount++] = (uint16_t) word;
	return 0;
}

J(jint, EMU_1ControlSystemBuffer)(JNIEnv *env, jobject self, jint mode)
{
	NEED_LINK;
	switch (mode)
	{
	case 1: /* start: run the pending command, its reply replaces what the buffer held */
	{
		int status = runCommand();
		replyCount = 0;
		if (commandMode == MODE_RECEIVE)
			reply[replyCount++] = (jshort) command;
		reply[replyCount++] = (jshort) status;
		return 0;
	}
	case 2: /* stop */
		return 0;
	case 3: /* clean */
		replyCount = 0;
		return 0;
	case 4: /* number of items */
		return replyCount;
	default:
		return fail(env, 0, -1, "unknown system buffer command");
	}
}

J(jint, EMU_1ReadSystemBuffer)(JNIEnv *env, jobject self, jint numItems, jshortArray buffer)
{
	NEED_LINK;
	jint n = numItems < replyCount ? numItems : replyCount;
	(*env)->SetShortArrayRegion(env, buffer, 0, n, reply);
	return n;
}

/* Files */

J(jint, download)(JNIEnv *env, jobject self, jstring file, jint addr)
{
	static uint8_t content[EROM_SIZE + 1];
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(path, "rb");
	int missing = f == NULL && errno == ENOENT;
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f == NULL)
		return missing ? fail(env, 0, -140, "file does not exist") : fail(env, 0, -1, "cannot read the file");
	size_t n = fread(content, 1, sizeof content, f);
	fclose(f);
	addr &= 0xFFFF;
	if (addr + n > EROM_SIZE)
		return fail(env, 0, -1, "file does not fit into EROM");
	memcpy(erom + addr, content, n);
	return 0;
}

J(jint, upload)(JNIEnv *env, jobject self, jstring file, jint addr, jint count)
{
	addr &= 0xFFFF;
	if (count < 0 || addr + count > EROM_SIZE)
		return fail(env, 0, -1, "address out of range");
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f == NULL)
		return fail(env, 0, -1, "cannot write the file");
	size_t written = fwrite(erom + addr, 1, count, f);
	if (fclose(f) != 0 || written != (size_t) count)
		return fail(env, 0, -1, "cannot write the file");
	return 0;
}
