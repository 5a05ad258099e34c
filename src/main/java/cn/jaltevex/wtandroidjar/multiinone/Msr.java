/*
 * Drives a combined card device over USB by building a command frame in the shared PACKET buffer,
 * passing it to UsbIO.sendDataMsr, and then reading the reply back out of that same buffer. Each
 * command follows the same order: buildPackage clears and fills PACKET, the send runs, and
 * resolveConfigData (or an inline parse in protoVersion) reads the length from bytes 2-3 and the
 * status from byte 1. Each boolean command succeeds only when the send result is non-negative and
 * byte 1 equals CMD_RESPONSE_DEFAULT. Because every call reuses PACKET, each request and its reply
 * are overwritten by the next call.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import cn.jaltevex.wtandroidjar.UsbIO;

import java.util.Arrays;

public class Msr {

	public static final int MSR_LAYER1_LEN = 30;

	/**
	 * Request and reply buffer shared by all commands; each int holds one byte value, and
	 * buildPackage wipes it through clear() before writing a new frame.
	 */
	int[] PACKET = new int[9216];

	final byte REPORT_ID = (byte) 0x08;
	
	final byte CMD_MODEL = (byte) 0x2E; // 子模式选择
	final byte DATA_MODEL_ENTER = (byte) 0x00;
	final byte DATA_MODEL_EXIT = (byte) 0x01;

	final byte CMD_MSR_WRITE = (byte) 0x2A;
	final byte CMD_MSR_READ = (byte) 0x29;
	final byte DATA_MSRCONFIG = (byte) 0x7E;

	final byte CMD_IC_POWERON = (byte) 0x26;
	final byte DATA_ICPOWERON = (byte) 0x00;

	final byte CMD_IC_POWEROFF = (byte) 0x25;
	final byte DATA_ICPOWEROFF = (byte) 0x00;

	final byte CMD_IC_APDU = (byte) 0x27;

	final byte CMD_VERSION = (byte) 0x2D;
	
	final byte CMD_RESPONSE_DEFAULT = (byte)0x30;

	/**
	 * Passes vid and pid to UsbIO's static setter so the sendDataMsr calls below are aimed at that
	 * device.
	 */
	public Msr(int vid, int pid) {
		UsbIO.setVidAndPidMsr(vid, pid);
	}

	/**
	 * Writes the report id, the command and a big-endian 16-bit length at indices 0-3, then the
	 * payload, and returns how many leading entries to send. For MSR read and write, the 0x7E flag
	 * sits at index 4 ahead of the data, so a read with no data gives 08 29 00 01 7E and returns
	 * 5. Other commands return 4 + len, for example 5 for the one-byte power-on, but return 2 when
	 * there is no payload, which counts only the report id and the command.
	 */
	int buildPackage(int cmd, int[] cmdData, int len) {
		int cnt = 0;
		clear();
		PACKET[cnt++] = REPORT_ID;
		PACKET[cnt++] = cmd;
		PACKET[cnt++] = (len >> 8) & 0xFF;
		PACKET[cnt++] = len & 0xFF;
		
		if (cmd == CMD_MSR_WRITE || cmd == CMD_MSR_READ) {
			// 长度包含配置标志字节
			PACKET[3] = (len + 1) & 0xFF;
			PACKET[2] = ((len + 1) >> 8) & 0xFF;
			PACKET[cnt++] = DATA_MSRCONFIG;
			if(cmdData != null && len > 0)
			{
				System.arraycopy(cmdData, 0, PACKET, cnt, len);
			}
			// cnt advances by len even when cmdData is null, so the count still covers len
			// entries, and those entries are zeros after clear().
			cnt += len;
			return cnt;
		}else{
			if(cmdData != null && len > 0)
			{
				System.arraycopy(cmdData, 0, PACKET, cnt, len);
				cnt += len;
				return cnt;
			}
			return 2;
		}
	}

	/**
	 * Reads PACKET as the device reply. It copies as many entries as the big-endian length in
	 * bytes 2-3 says, starting at index 4, into config when config is non-null, and returns byte 1
	 * for callers to compare with CMD_RESPONSE_DEFAULT. config must have room for that many
	 * entries.
	 */
	int resolveConfigData(int[] config) {
		int length = (PACKET[2] << 8) | PACKET[3];
		if (length > 0) {
			if (config != null) {
				System.arraycopy(PACKET, 4, config, 0, length);
			}
		}
		return PACKET[1];
	}	

	void clear() {
		Arrays.fill(PACKET, 0);
	}

	/**
	 * 
	 * @param enter
	 *            true 进入, false 退出
	 * @return true ok, false error
	 */
	public boolean protoTestMode(boolean enter) {
		int[] data = new int[]{enter ? DATA_MODEL_ENTER : DATA_MODEL_EXIT};
		int len = buildPackage(CMD_MODEL, data, 1);
		int ret = UsbIO.sendDataMsr(PACKET, len);
		
		if(ret < 0)
		{
			return false;
		}
		else
		{
			int cmd = resolveConfigData(null);
			return cmd == CMD_RESPONSE_DEFAULT;
		}
	}

	public boolean protoWriteConfig() {
		// 缓冲区按最大长度分配
		int data[] = new int[9216];
		// constructMSRConfigData fills data and returns the payload length; for this write command
		// buildPackage then returns that length plus 5.
		int len = MSRProto.constructMSRConfigData(data);
		Log.e("gary", "protoWriteConfig configLen: " + len);
		len = buildPackage(CMD_MSR_WRITE, data, len);
		Log.e("gary", "protoWriteConfig buildLen: " + len);
		int ret = UsbIO.sendDataMsr(PACKET, len);
		Log.e("gary", "protoWriteConfig ret: " + ret);
		if (ret < 0) {
			return false;
		} else {
			int cmd = resolveConfigData(null);
			return cmd == CMD_RESPONSE_DEFAULT;
		}
	}

	public boolean protoReadConfig(int[] config) {
		int len = buildPackage(CMD_MSR_READ, null, 0);
		// buildPackage never returns a negative value, so only the send result can fail here.
		if(len < 0)
		{
			return false;
		}
		else
		{
			int ret = UsbIO.sendDataMsr(PACKET, len);
			if (ret < 0) {
				return false;
			} else {
				// The reply payload from index 4 onward lands in config.
				int cmd = resolveConfigData(config);
				return cmd == CMD_RESPONSE_DEFAULT;
			}
		}
	}

	public boolean protoICPowerup(DataChangeListener dataChangeListener) {
		int data[] = new int[1];
		data[0] = DATA_ICPOWERON;
		int len = buildPackage(CMD_IC_POWERON, data, 1);
		// The listener, which may be null, sees the outgoing frame before the send. On success it
		// then sees the first ret entries of the reply and the reply's byte 1 in hex, both before
		// the status is checked.
		if(dataChangeListener != null)
		dataChangeListener.dataSndChanged(UsbIO.convert2String(PACKET, len));
		int ret = UsbIO.sendDataMsr(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			if (dataChangeListener != null) {
				dataChangeListener.dataRcvChanged(UsbIO
						.convert2String(PACKET, ret));
				dataChangeListener.dataFlagChanged(Integer.toHexString(PACKET[1]));
			}

			int cmd = resolveConfigData(null);
			return cmd == CMD_RESPONSE_DEFAULT;
		}
	}

	public boolean protoICPowerdown(DataChangeListener dataChangeListener) {
		int data[] = new int[1];
		data[0] = DATA_ICPOWEROFF;
		int len = buildPackage(CMD_IC_POWEROFF, data, 1);
		// Same listener sequence as protoICPowerup, with the power-off command.
		if(dataChangeListener != null)
		dataChangeListener.dataSndChanged(UsbIO.convert2String(PACKET, len));
		int ret = UsbIO.sendDataMsr(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			if (dataChangeListener != null) {
				dataChangeListener.dataRcvChanged(UsbIO
						.convert2String(PACKET, ret));
				dataChangeListener.dataFlagChanged(Integer.toHexString(PACKET[1]));
			}

			int cmd = resolveConfigData(null);
			return cmd == CMD_RESPONSE_DEFAULT;
		}
	}

	/**
	 * Turns a hex string into byte values two characters at a time. An odd-length string gets a
	 * trailing '0', so "ABC" becomes [0xAB, 0xC0]. Any pair that Integer.parseInt rejects makes
	 * the whole result null, and an empty string yields an empty array.
	 */
	int[] parseLettersToIntArr(String data) {
		int count = 0;
		String letters = data;
		int letterCount = letters.length();
		count = ((letterCount % 2) == 0) ? letterCount / 2 : letterCount / 2 + 1;
		int[] values = new int[count];
		if (letterCount % 2 == 1) {
			letters = letters + "0";
		}
		for (int i = 0; i < count; i++) {
			try{
			values[i] = Integer.parseInt(
					letters.substring(i * 2, i * 2 + 2), 16);
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return values;
	}

	public boolean protoAPDU(String inApdu, DataChangeListener dataChangeListener) {
		// A null parse result ends the call before anything is sent; an empty array makes
		// buildPackage return 2.
		int apdu[] = parseLettersToIntArr(inApdu);
		if(apdu == null)
			return false;
		int len = buildPackage(CMD_IC_APDU, apdu, apdu.length);
		if(dataChangeListener != null)
		dataChangeListener.dataSndChanged(UsbIO.convert2String(PACKET, len));
		int ret = UsbIO.sendDataMsr(PACKET, len);
		if (ret < 0) {
			return false;
		} else {
			if (dataChangeListener != null) {
				dataChangeListener.dataRcvChanged(UsbIO
						.convert2String(PACKET, ret));
				dataChangeListener.dataFlagChanged(Integer.toHexString(PACKET[1]));
			}
			int cmd = resolveConfigData(null);

			return cmd == CMD_RESPONSE_DEFAULT;
		}
	}

	/**
	 * Returns the send result when it is negative. Otherwise it copies as many entries as the
	 * reply's length field gives, starting at index 4, into outVersion and returns that length. A
	 * zero length or a null outVersion gives -1.
	 */
	public int protoVersion(int outVersion[]) {
		int len = buildPackage(CMD_VERSION, null, 0);
		int ret = UsbIO.sendDataMsr(PACKET, len);
		if (ret < 0) {
			return ret;
		} else {
			int length = (PACKET[2] << 8) | PACKET[3];
			if (length > 0) {
				if (outVersion != null) {
					System.arraycopy(PACKET, 4, outVersion, 0, length);
    				return length;
				}
			}
		}

		return -1;
	}
}
