/*
 * Talks to an RF card reader over USB through UsbIO.sendDataRfid, using frames that carry a
 * rolling index and a CRC-16 trailer. Every public command builds a short payload, passes it to
 * buildPackage, adds 2 to RFID_INDEX, sends PACKET, and hands the reply left in PACKET to
 * resolveConfigData. resolveConfigData checks the CRC and a four-byte zero field before copying
 * the rest of the payload to the caller's array. A non-negative result from it is success for
 * every command. PACKET and RFID_INDEX are instance state shared by all commands, so each call
 * overwrites the previous frame and advances the index.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import cn.jaltevex.wtandroidjar.UsbIO;

import java.util.Arrays;

public class Rfid {

	/**
	 * Sequence value written to byte 5 as RFID_INDEX % 256. It starts at 1, and each command adds
	 * 2 after building, so frames carry 1, 3, 5, ... and wrap from 255 back to 1.
	 */
	int RFID_INDEX = 0x0001;
	int[] PACKET = new int[9216];

	final byte RFID_REPORT_ID = (byte) 0x02;
	final byte RFID_INDICATOR1 = (byte) 0x81;
	final byte RFID_INDICATOR2 = (byte) 0x01;

	final byte RFID_CMD1 = (byte) 0x20;

	final byte RFID_ANTENNA = (byte) 0x01;
	final byte RFID_TYPE = (byte) 0x02;
	final byte RFID_REQUEST = (byte) 0x03;
	final byte RFID_ANTICOLL = (byte) 0x04;
	final byte RFID_SELECT = (byte) 0x05;
	final byte RFID_AMKEY = (byte) 0x06;
	final byte RFID_READST = (byte) 0x07;
	final byte RFID_WRITEST = (byte) 0x08;
	final byte RFID_INITIALIZE = (byte) 0x09;
	final byte RFID_INCREASE = (byte) 0x0B;
	final byte RFID_DECREASE = (byte) 0x0C;
	final byte RFID_BALANCE = (byte) 0x0A;

	public Rfid(int vid, int pid) {
		UsbIO.setVidAndPidRfid(vid, pid);
	}
	
	/**
	 * Table-driven CRC-16 over the first length bytes, starting from 0. The result is held in a
	 * short and returned sign-extended, so callers mask out the low and high bytes.
	 */
	int crcTable(byte[] ptrData, int length) {
		final int table[] = { 0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0,
				0x0280, 0xC241, 0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1,
				0xC481, 0x0440, 0xCC01, 0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1,
				0xCE81, 0x0E40, 0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0,
				0x0880, 0xC841, 0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1,
				0xDA81, 0x1A40, 0x1E00, 0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0,
				0x1C80, 0xDC41, 0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0,
				0x1680, 0xD641, 0xD201, 0x12C0, 0x1380, 0xD341, 0x1100, 0xD1C1,
				0xD081, 0x1040, 0xF001, 0x30C0, 0x3180, 0xF141, 0x3300, 0xF3C1,
				0xF281, 0x3240, 0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0,
				0x3480, 0xF441, 0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0,
				0x3E80, 0xFE41, 0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1,
				0xF881, 0x3840, 0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0,
				0x2A80, 0xEA41, 0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1,
				0xEC81, 0x2C40, 0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1,
				0xE681, 0x2640, 0x2200, 0xE2C1, 0xE381, 0x2340, 0xE101, 0x21C0,
				0x2080, 0xE041, 0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1,
				0xA281, 0x6240, 0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0,
				0x6480, 0xA441, 0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0,
				0x6E80, 0xAE41, 0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1,
				0xA881, 0x6840, 0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0,
				0x7A80, 0xBA41, 0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1,
				0xBC81, 0x7C40, 0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1,
				0xB681, 0x7640, 0x7200, 0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0,
				0x7080, 0xB041, 0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0,
				0x5280, 0x9241, 0x9601, 0x56C0, 0x5780, 0x9741, 0x5500, 0x95C1,
				0x9481, 0x5440, 0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1,
				0x9E81, 0x5E40, 0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0,
				0x5880, 0x9841, 0x8801, 0x48C0, 0x4980, 0x8941, 0x4B00, 0x8BC1,
				0x8A81, 0x4A40, 0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0,
				0x4C80, 0x8C41, 0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0,
				0x4680, 0x8641, 0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1,
				0x8081, 0x4040, };

		short crc = 0;
		// Each step indexes the table with the low byte of the running value XORed with the data
		// byte, then XORs in the running value's high byte. The & 0xFF after >> 8 keeps only bits
		// 8-15 even when the short is negative.
		for (int i = 0; i < length; i++) {
			crc = (short) (table[(short) ((crc & 0xFF) ^ (ptrData[i] & 0xFF))]
					^ ((crc >> 8) & 0xFF));

		}
		return crc;
	}

	void clear() {
		Arrays.fill(PACKET, 0);
	}

	/**
	 * Lays out the frame as: report id, a count byte, fixed marker bytes, the index, command group
	 * 0x20, cmd, big-endian len at indices 8-9, the payload from index 10, then CRC low, CRC high
	 * and a 0x03 terminator. It returns len + 13, and the count byte is always that total minus 2.
	 * With len 1: the count is 12, the CRC covers indices 3-10 and sits at 11-12, 0x03 lands at
	 * 13, and 14 is returned. cmdData must hold at least len entries.
	 */
	int buildPackage(int cmd, int[] cmdData, int len) {

		clear();
		PACKET[0] = RFID_REPORT_ID;
		PACKET[1] = len + 0x0B;
		PACKET[2] = 0x02;
		PACKET[3] = RFID_INDICATOR1;
		PACKET[4] = RFID_INDICATOR2;
		PACKET[5] = RFID_INDEX % 256;
		PACKET[6] = RFID_CMD1;
		PACKET[7] = cmd;
		PACKET[8] = (len >> 8) & 0xFF;
		int size = PACKET[9] = len & 0xFF;
		// A low length byte of 0x11 is written as 0x17. The CRC below reads PACKET after this
		// step, so it covers the substituted value.
		if (size == 0x11) {
			PACKET[9] = 0x17;
		}
		int cnt = 10;

		for (int i = 0; i < len; i++) {
			PACKET[cnt++] = cmdData[i];
		}

		// The CRC input is the len + 7 entries from index 3 through index len + 9, each truncated
		// to a byte.
		byte crcData[] = new byte[len + 7];
		for (int k = 0; k < len + 7; k++) {
			crcData[k] = (byte) (PACKET[k + 3] & 0xFF);
		}
		int crc = crcTable(crcData, len + 7);

		PACKET[cnt++] = crc & 0xFF;
		PACKET[cnt++] = (crc >> 8) & 0xFF;
		PACKET[cnt++] = 0x03;

		return cnt;
	}

	/**
	 * Checks the reply in PACKET using the same layout buildPackage writes. The length in bytes
	 * 8-9 sets the CRC range, indices 3 to len + 9, which is compared against the bytes at len +
	 * 10 and len + 11. The payload's first four bytes must be zero, and the remaining len - 4
	 * entries are copied out and counted in the return value. Failures return -1001 for a CRC
	 * mismatch and -1002 for a non-zero status field.
	 */
	int resolveConfigData(int[] config) {
		int len = PACKET[9] | (PACKET[8] << 8);
		// A reply length of 32 is treated as 20 for everything below: the frame copy, the CRC
		// range, the CRC position and the copy size.
		if (len == 32)
			len = 20;

		int frame[] = new int[len + 13];
		int crcBytes[] = new int[2];
		Log.i("gary", "PACKET tmpints: " + UsbIO.convert2String(PACKET, 64));
		System.arraycopy(PACKET, 0, frame, 0, len + 13);
		byte[] crcData = new byte[len + 7];
		for (int k = 0; k < len + 7; k++) {
			crcData[k] = (byte) (frame[k + 3] & 0xFF);
		}
		int crc = crcTable(crcData, len + 7);

		Log.i("gary", "resolveConfigData tmpints: " + UsbIO.convert2String(frame, len + 13));
		crcBytes[0] = crc & 0xFF;
		crcBytes[1] = (crc >> 8) & 0xFF;
		Log.i("gary", "tmpints1 tmpints: " + UsbIO.convert2String
				(crcBytes, 2));
		// With len 20, the CRC is recomputed over indices 3-29 and must match the entries at 30
		// and 31.
		if (crcBytes[0] != frame[len + 10]
				|| crcBytes[1] != frame[len + 11]) {
			return -1001;
		}
		// The first four payload entries, at indices 10-13, must all be zero.
		if (frame[10] != 0 || frame[11] != 0 || frame[12] != 0
				|| frame[13] != 0)
			return -1002;
		// Copies the remaining len - 4 entries from index 14, which is 16 entries when len is 20.
		// With len 4 nothing is copied and 0 still counts as success. config must be non-null and
		// large enough.
		System.arraycopy(PACKET, 14, config, 0, len - 4);
		return len - 4;
	}

	/**
	 * 天线操作
	 * 
	 * @param ON_OFF
	 *            (true打开|false关闭)
	 * @return true ok, false error
	 */
	public boolean protoAntenna(boolean ON_OFF) {
		// data only receives the reply payload; the caller gets just the boolean.
		int data[] = new int[64];
		int len = 0;
		int cmd = RFID_ANTENNA;

		len = 0x01;
		int data1[] = new int[len];
		if (ON_OFF) {
			// Payload 0x01 asks for the antenna on and 0x00 for off.
			data1[0] = RFID_ANTENNA;
		} else {
			data1[0] = 0x00;
		}

		len = buildPackage(cmd, data1, len);
		// The index is bumped after buildPackage, so the frame just built still carries the
		// previous value.
		RFID_INDEX += 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			Log.i("gary", "protoAntenna data: " + UsbIO.convert2String(data, 64));
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 设置卡类型
	 * 
	 * @param cardType
	 * @return true ok, false error
	 */
	public boolean protoType(int cardType) {
		int data[] = new int[64];
		int len = 0;
		int cmd = RFID_TYPE;

		len = 0x01;
		int data1[] = new int[len];
		// Any card type other than 0x42 is sent as 0x41.
		data1[0] = cardType == 0x42 ? 0x42 : 0x41;
		len = buildPackage(cmd, data1, len);
		RFID_INDEX += 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 请求卡
	 * 
	 * @param mode
	 *            (0 发送 0x26，其他 发送 0x52)
	 * @param cardstatue
	 *            返回数据
	 * @return true ok, false error
	 */
	public boolean protoRequest(int mode, int[] cardstatue) {
		int len = 0;
		int cmd = RFID_REQUEST;
		len = 0x01;
		int data1[] = new int[len];
		data1[0] = mode == 0 ? 0x26 : 0x52;
		len = buildPackage(cmd, data1, len);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		
		if (ret < 0) {
			return false;
		} else {
			// The reply payload goes into cardstatue, which must be non-null.
			int result = resolveConfigData(cardstatue);
			return result >= 0;
		}
	}

	/**
	 * 冲突检测
	 * 
	 * @param recvNum
	 * @param recvData
	 * @return true ok, false error
	 */
	public boolean protoanticoll(int recvNum, int[] recvData) {
		// recvNum becomes the single payload byte, so it is limited to 1-32 before anything is
		// built.
		if (recvNum < 1 || recvNum > 32) {
			return false;
		}
		int cmd = RFID_ANTICOLL;
		int data1[] = new int[1];
		data1[0] = recvNum;
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(recvData);
			return result >= 0;
		}
	}

	/**
	 * 选卡
	 * 
	 * @param uidNum
	 * @param uid
	 * @return true ok, false error
	 */
	public boolean protoselect(int uidNum, int[] uid) {
		int data[] = new int[64];
		if (uidNum < 1 || uidNum > 32) {
			return false;
		}
		int cmd = RFID_SELECT;

		// The first uidNum entries of uid make up the whole payload, so the frame length is uidNum
		// + 13 and uid must hold at least uidNum entries.
		int data1[] = new int[uidNum];
		System.arraycopy(uid, 0, data1, 0, uidNum);
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 密码验证
	 * 
	 * @param keyType
	 *            (66 B，其他 A)
	 * @param block
	 *            块
	 * @param psdNum
	 *            6
	 * @param psd
	 * @return true ok, false error
	 */
	public boolean protoauthentication(int keyType, int block, int psdNum,
			int[] psd) {
		int data[] = new int[64];
		Log.i("gary", "in yanzheng ");
		if (psdNum != 6) {
			return false;
		}
		int cmd = RFID_AMKEY;

		// The payload is a key selector byte, the block, and the six psd entries, 8 in all;
		// keyType 66 selects 98 and any other value 97.
		int data1[] = new int[psdNum + 2];
		if (keyType == 66)
			data1[0] = 98;
		else
			data1[0] = 97;
		// This check runs after the key byte is chosen but before anything is built or sent;
		// blocks 0 through 64 inclusive pass.
		if (block < 0 || block > 64) {
			return false;
		}
		data1[1] = block;
		System.arraycopy(psd, 0, data1, 2, psdNum);
		int len = buildPackage(cmd, data1, psdNum + 2);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 读取数据
	 * 
	 * @param block
	 *            块
	 * @param dataNum
	 * @param dataRead
	 * @return true ok, false error
	 */
	public boolean protoread(int block, int[] dataNum, int[] dataRead) {
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_READST;
		int data[] = new int[1];
		// A read sends only the block number; the block data comes back through resolveConfigData.
		data[0] = block;
		int len = 0x01;
		len = buildPackage(cmd, data, len);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(dataRead);
			if (result < 0)
				return false;
			// The number of payload entries copied into dataRead is reported through dataNum[0],
			// so dataNum needs at least one slot.
			dataNum[0] = result;
			return true;
		}
	}

	/**
	 * 写数据
	 * 
	 * @param block
	 *            块
	 * @param dataNum
	 * @param dataWrite
	 * @return true ok, false error
	 */
	public boolean protowrite(int block, int dataNum, int[] dataWrite) {
		int data[] = new int[64];
		// The payload is the block followed by the first dataNum entries of dataWrite, so its
		// length is dataNum + 1.
		int data1[] = new int[dataNum + 1];
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_WRITEST;
		data1[0] = block;
		System.arraycopy(dataWrite, 0, data1, 1, dataNum);
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 初始化
	 * 
	 * @param block
	 *            块
	 * @param value
	 * @return true ok, false error
	 */
	public boolean protoInitialize(int block, int[] value) {
		int data[] = new int[64];
		// The payload is the block plus four entries from value, 5 in all, so value must hold at
		// least 4 entries.
		int data1[] = new int[5];
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_INITIALIZE;
		data1[0] = block;
		System.arraycopy(value, 0, data1, 1, 4);
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 数值增加
	 * 
	 * @param block
	 *            块
	 * @param value
	 * @return true ok, false error
	 */
	public boolean protoIncrease(int block, int[] value) {
		int data[] = new int[64];
		// Same 5-entry block-and-value layout as protoInitialize; only the command byte differs.
		int data1[] = new int[5];
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_INCREASE;
		data1[0] = block;
		System.arraycopy(value, 0, data1, 1, 4);
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}
	}

	/**
	 * 数值减少
	 * 
	 * @param block
	 *            块
	 * @param value
	 * @return true ok, false error
	 */
	public boolean protoDecrease(int block, int[] value) {
		int data[] = new int[64];
		// Same 5-entry block-and-value layout as protoInitialize, sent with the decrease command.
		int data1[] = new int[5];
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_DECREASE;
		data1[0] = block;
		System.arraycopy(value, 0, data1, 1, 4);
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(data);
			return result >= 0;
		}

	}

	/**
	 * 本值传送
	 * 
	 * @param block
	 *            块
	 * @param value
	 *            返回数据
	 * @return true ok, false error
	 */
	public boolean protoBalance(int block, int[] value) {
		// Only the block is sent, and the reply payload after the four status bytes is copied into
		// value.
		int data1[] = new int[1];
		if (block < 0 || block > 64) {
			return false;
		}
		int cmd = RFID_BALANCE;
		data1[0] = block;
		int len = buildPackage(cmd, data1, data1.length);
		RFID_INDEX+= 2;
		int ret = UsbIO.sendDataRfid(PACKET, len);

		if (ret < 0) {
			return false;
		} else {
			int result = resolveConfigData(value);
			return result >= 0;
		}

	}
}
