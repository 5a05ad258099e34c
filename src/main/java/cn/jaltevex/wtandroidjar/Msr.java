/*
 * Drives a magnetic-stripe card reader through a single ComIO serial port shared by every method.
 * Track data is taken from one read, split at each ESC (0x1b) byte, and decoded segment by segment
 * into labelled text joined by CRLF. The track, sentinel, beep, IBM and sequence setters do a
 * read-modify-write. MSR_GetConfiguration captures the reader's reply, a few bytes are patched at
 * fixed offsets, and the reply is resent as a set frame with command byte 0x2A and an inserted
 * 0x7E. The header, separator and suffix setters instead splice text into a built-in type-length
 * table and send that. MSR_Close ends reading through ComIO.readFinish.
 */
package cn.jaltevex.wtandroidjar;

import java.io.IOException;

public class Msr {

	/**
	 * 磁条卡读卡器操作类 必须确保此串口不被其他程序或数据输入或输出程序占用
	 */
	private ComIO comio;

	/**
	 * 初始化磁条读卡器串口 串口号必不可省略 请注意调用者的异常处理
	 * 
	 * @param devicename
	 */
	public Msr(String devicename) {
		// The port keeps the baud rate that ComIO's constructor leaves it with; use the
		// two-argument constructor to choose one.
		comio = new ComIO(devicename);
	}

	/**
	 * 初始化磁条读卡器串口 串口号及波特率不可省略 请注意调用者的异常处理
	 * 
	 * @param devicename
	 * @param baudrate
	 */
	public Msr(String devicename, ComIO.Baudrate baudrate) {
		comio = new ComIO(devicename);

		// The rate is set on the same comio that every later command and read in this class goes
		// through.
		comio.setSerialBaudrate(baudrate);
	}

	/**
	 * 关闭串口
	 */
	public void MSR_Close() {
		// Closing is delegated entirely to ComIO.readFinish; this class holds no other resource to
		// release.
		comio.readFinish();

	}

	private int read(byte[] buf, int offset, int length) {
		// Passes no wait time, unlike the public overload below.
		return comio.read(buf, offset, length);
	}

	public int read(byte[] buf, int offset, int length, long time) {
		// Public pass-through with a wait time; the track and configuration reads in this class
		// call comio directly with 500 instead.
		return comio.read(buf, offset, length, time);
	}

	/**
	 * 读取读卡器当前设置
	 * 
	 * @param rec
	 */
	public int MSR_GetConfiguration(byte[] rec) {
		// Returns the reply length, or 0 when the write throws. The caller's rec then holds the
		// raw reply from its first frame byte, which the setters patch and send back.
		byte[] readbuf = new byte[5];

		// readbuf[2] stays 0 from array initialisation. The reply is read into rec for up to its
		// length with a 500 ms wait. Callers in this class pass 300-byte buffers, room for the whole
		// configuration.
		readbuf[0] = 0x1b;
		readbuf[1] = 0x29;
		readbuf[3] = 0x01;
		readbuf[4] = 0x7E;
		int len = 0;
		try {
			comio.write(readbuf);
			// If the write throws, len stays 0 and 0 is returned. Callers then return false.
			len = comio.read(rec, 0, rec.length, 500);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return len;
	}

	/**
	 * 获取磁条数据
	 * 
	 * @param trackcontrol1
	 *            设置磁条数据是否返回
	 * @param trackcontrol2
	 * @param trackcontrol3
	 * @return 返回磁条数据
	 */
	public String MSR_GetTrackData(byte trackcontrol1, byte trackcontrol2,byte trackcontrol3) {
		// Index of each ESC byte in the reply. Each ESC opens one track segment, so up to three
		// segments are handled.
		int[] esc_position = new int[3];
		byte[] rec = new byte[300];
		// This single read supplies everything parsed below.
		int len = comio.read(rec, 0, 300, 500);
		String track_data = new String();
		// A negative length gives an empty string. A zero length, or a reply with no ESC byte,
		// falls through and also returns the empty track_data.
		if (len < 0) {
			return "";
		}
		if (len > 0) {
			int count = 0;
			for (int i = 0; i < len; i++) {
				if (rec[i] == 0x1b) {
					esc_position[count] = i;
					count++;
				}
			}
			// A segment runs from the byte after its ESC up to the next ESC, or up to len for the
			// last one, so the ESC byte itself never reaches AnalyticalData.
			if (count == 1) { // 仅有一条数据
				track_data = AnalyticalData(rec, esc_position[0] + 1, len,
						trackcontrol1, trackcontrol2, trackcontrol3);
			} else if (count == 2) {
				// Example: a 20-byte reply with ESC at 0 and 9 gives count 2. Segment one covers
				// indices 1 to 8, segment two covers 10 to 19 (end 20 is exclusive), and the two
				// texts are joined with CRLF.
				track_data += AnalyticalData(rec, esc_position[0] + 1,
						esc_position[1], trackcontrol1, trackcontrol2,
						trackcontrol3);
				// The separator is added even when a segment decodes to an empty string because
				// its id byte is unknown.
				track_data += "\r\n";
				track_data += AnalyticalData(rec, esc_position[1] + 1, len,
						trackcontrol1, trackcontrol2, trackcontrol3);

			} else if (count == 3) {
				track_data += AnalyticalData(rec, esc_position[0] + 1,
						esc_position[1], trackcontrol1, trackcontrol2,
						trackcontrol3);
				track_data += "\r\n";
				track_data += AnalyticalData(rec, esc_position[1] + 1,
						esc_position[2], trackcontrol1, trackcontrol2,
						trackcontrol3);
				track_data += "\r\n";
				track_data += AnalyticalData(rec, esc_position[2] + 1, len,
						trackcontrol1, trackcontrol2, trackcontrol3);
			}
		}
		return track_data;
	}

	/**
	 * 解析数据
	 * 
	 * @param rec
	 *            接收到的数据
	 * @param start
	 *            磁道起始位置
	 * @param end
	 *            磁道结束位置
	 * @param trackcontrol1
	 *            磁道1的控制
	 * @param trackcontrol2
	 *            磁道2的控制
	 * @param trackcontrol3
	 *            磁道3的控制
	 * @return 返回解析成功的磁道数据
	 */
	private String AnalyticalData(byte[] rec, int start, int end,
			byte trackcontrol1, byte trackcontrol2, byte trackcontrol3) {
		// The byte right after ESC names the track (0x02, 0x03, 0x04 for tracks 1 to 3). The byte
		// after that is skipped, so text starts at start + 2.
		String track_data = "";
		if (rec[start] == 0x02) { // 读取到1道数据
			track_data += "Track1:";
			// When the control byte equals 0x35, the value MSR_DisableTracks writes for track 1,
			// three bytes before end are dropped; otherwise only one is. Example: start 1 and end
			// 12 give indices 3 to 8 with 0x35, or 3 to 10 otherwise.
			if (trackcontrol1 == 0x35) {
				for (int i = start + 2; i < end - 3; i++) {
					// Each byte becomes one char. Bytes from 0x80 up are sign-extended, so they
					// map to U+FF80 to U+FFFF rather than to Latin-1 characters.
					track_data += String.valueOf((char) rec[i]);
				}
			} else {
				for (int i = start + 2; i < end - 1; i++) {
					track_data += String.valueOf((char) rec[i]);
				}
			}
			return track_data;

		} else if (rec[start] == 0x03) { // 读取到2道数据
			// Same trimming rule as track 1, keyed on 0x36, the value MSR_DisableTracks writes for
			// track 2.
			if (trackcontrol2 == 0x36) {
				track_data += "Track2:";
				for (int i = start + 2; i < end - 3; i++) {
					track_data += String.valueOf((char) rec[i]);
				}
			} else {
				track_data += "Track2:";
				for (int i = start + 2; i < end - 1; i++) {
					track_data += String.valueOf((char) rec[i]);
				}
			}
			return track_data;
		} else if (rec[start] == 0x04) { // 读取到3道数据
			// Same trimming rule, keyed on 0x37, the value MSR_DisableTracks writes for track 3.
			if (trackcontrol3 == 0x37) {
				track_data += "Track3:";
				for (int i = start + 2; i < end - 3; i++) {
					track_data += String.valueOf((char) rec[i]);
				}
			} else {
				track_data += "Track3:";
				for (int i = start + 2; i < end - 1; i++) {
					track_data += String.valueOf((char) rec[i]);
				}
			}
			return track_data;
		} else {
			// Any other id byte yields an empty string with no Track label.
			return "";
		}
	}

	/**
	 * 允许读取指定磁道数据
	 * 
	 * @param track
	 *            磁道数
	 * @return true:设置成功 false:设置失败
	 */
	public boolean MSR_EnableTracks(int track) {
		// Read-modify-write: fetch the current configuration, patch one byte, then resend the
		// whole configuration as a set frame.
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		// Fewer than 4 bytes means there is no frame to resend; a failed query returns 0, so
		// nothing is written.
		if (len < 4) {
			return false;
		}

		// Any track value other than 1 or 2 changes byte 15.
		if (track == 0x01) {
			// 0x30 is the enable value. MSR_DisableTracks writes 0x35, 0x36 or 0x37 to the same
			// bytes 13 to 15.
			readbuff[13] = 0x30;
		} else if (track == 0x02) {
			readbuff[14] = 0x30;
		} else {
			readbuff[15] = 0x30;
		}
		// The reply goes back one byte longer. Byte 1 becomes 0x2A, byte 3 grows by one, 0x7E is
		// inserted at index 4, and reply bytes 4 to len-1 shift up by one. Example: a 20-byte
		// reply gives a 21-byte frame with send_buf[5..20] = readbuff[4..19], so patched byte 13
		// goes out at index 14.
		byte[] send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// True only means the write did not throw; no acknowledgement is read back from the
		// reader.
		return true;

	}

	/**
	 * 取消读取指定磁道数据
	 * 
	 * @param track
	 *            磁道数
	 * @return true:设置成功 false:设置失败
	 */
	public boolean MSR_DisableTracks(int track) {
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		byte[] send_buf = new byte[len + 1];

		// Track 4 sets all three disable values. Any other number leaves the configuration as
		// read, yet it is still written back and true is returned.
		switch (track) {
		case 1:
			readbuff[13] = 0x35;
			break;
		case 2:
			readbuff[14] = 0x36;
			break;
		case 3:
			readbuff[15] = 0x37;
			break;
		case 4:
			readbuff[13] = 0x35;
			readbuff[14] = 0x36;
			readbuff[15] = 0x37;
			break;
		}
		// Same frame rebuild as MSR_EnableTracks: 0x2A command, length byte plus one, 0x7E
		// inserted at index 4.
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}

		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 设置指定磁道的起始字符
	 * 
	 * @param track
	 *            磁道数
	 * @param sentinel
	 *            起始字符
	 * @return true:设置成功 false:设置失败
	 */
	public boolean MSR_SetStartSentinel(int track, char sentinel) {
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		// The hex round trip yields the char's code cut to its low 8 bits. '%' (0x25) gives "25",
		// which parses back to 0x25; U+0141 gives "141", which casts to 0x41.
		byte a = (byte) Integer.parseInt(Integer.toHexString(sentinel), 16);
		// Start sentinels sit at bytes 6, 8 and 10 for tracks 1 to 3, and MSR_SetEndSentinel uses
		// the byte just after each. Other track numbers change nothing, but the frame is still
		// sent.
		switch (track) {
		case 1:
			readbuff[6] = a;
			break;
		case 2:
			readbuff[8] = a;
			break;
		case 3:
			readbuff[10] = a;
		}
		byte[] send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 向读卡器发送指定指令
	 * 
	 * @param cmd
	 *            指令
	 * @return true:写入成功 false:写入失败
	 */
	public boolean MSR_Write(byte[] cmd) {

		try {
			// Sends cmd exactly as given: no frame is added and no reply is read.
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 设置指定磁道的结束字符
	 * 
	 * @param track
	 *            磁道数
	 * @param sentinel
	 *            结束字符
	 * @return true:设置成功 false:设置失败
	 */
	public boolean MSR_SetEndSentinel(int track, char sentinel) {
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		byte a = (byte) Integer.parseInt(Integer.toHexString(sentinel), 16);
		// End sentinels sit at bytes 7, 9 and 11, each paired with the start sentinel one byte
		// before it.
		switch (track) {
		case 1:
			readbuff[7] = a;
			break;
		case 2:
			readbuff[9] = a;
			break;
		case 3:
			readbuff[11] = a;
		}
		byte[] send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 开启蜂鸣器
	 * 
	 * @return true:开启成功 false:开启失败
	 */
	public boolean MSR_EnableBeep() {
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		// Byte 12 is a bit field. Bit 0 (value 1) is the beep flag and bit 2 (value 4) the IBM
		// flag, so only bit 0 changes here and the other bits are kept.
		int beep_control = readbuff[12];
		beep_control |= 1;
		readbuff[12] = (byte) beep_control;
		byte[] send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 关闭蜂鸣器
	 * 
	 * @return true:关闭成功 false:关闭失败
	 */
	public boolean MSR_DisableBeep() {
		byte[] readbuff = new byte[300];
		byte[] send_buf;
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		int beep_control = readbuff[12];
		// The int holds the sign-extended byte, but masking with 0xFE and casting back keeps the
		// low 8 bits, clearing only bit 0.
		beep_control &= 0xFE;
		readbuff[12] = (byte) beep_control;
		send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 开启IBM兼容
	 * 
	 * @return true:开启成功 false:开启失败
	 */
	public boolean MSR_EnableIBM() {
		byte[] readbuff = new byte[300];
		byte[] send_buf;
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		int ibm_control = readbuff[12];
		// Sets bit 2 (value 4) of byte 12, leaving the beep bit as read.
		ibm_control |= 4;
		readbuff[12] = (byte) ibm_control;
		send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * 取消IBM兼容模式
	 * 
	 * @return true:关闭成功 false:关闭失败
	 */
	public boolean MSR_DisalbeIBM() {
		byte[] readbuff = new byte[300];
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		byte[] send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		// The frame header is built before this change, but byte 12 is patched before the copy
		// loop runs, so the cleared bit 2 still reaches send_buf[13].
		int ibm_control = readbuff[12];
		ibm_control &= 0xFB;
		readbuff[12] = (byte) ibm_control;

		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 设置磁道的串口
	 * 
	 * @param track1
	 *            1道为第track1个串口 取值范围1、2、3
	 * @param track2
	 *            2道为第track2个串口 取值范围1、2、3
	 * @param track3
	 *            3道为第track3个串口 取值范围1、2、3
	 * @return true:设置成功 false:设置失败
	 */
	public boolean MSR_ReadSequence(int track1, int track2, int track3) {
		// track1 串口设置为 track1--1 track2--2 track3--3
		byte mChannel_sequence1 = 0x31;
		byte mChannel_sequence2 = 0x32;
		byte mChannel_sequence3 = 0x33;
		byte[] readbuff = new byte[300];
		byte[] send_buf;
		int len = MSR_GetConfiguration(readbuff);
		if (len < 4) {
			return false;
		}
		// Bytes 15, 16 and 17 take the channel for tracks 1, 2 and 3 as ASCII '1' to '3' (0x31 to
		// 0x33). A value outside 1 to 3 leaves that byte as read.
		switch (track1) {
		case 1:
			readbuff[15] = mChannel_sequence1;
			break;
		case 2:
			readbuff[15] = mChannel_sequence2;
			break;
		case 3:
			readbuff[15] = mChannel_sequence3;
			break;
		}
		switch (track2) {
		case 1:
			readbuff[16] = mChannel_sequence1;
			break;
		case 2:
			readbuff[16] = mChannel_sequence2;
			break;
		case 3:
			readbuff[16] = mChannel_sequence3;
			break;
		}
		switch (track3) {
		case 1:
			readbuff[17] = mChannel_sequence1;
			break;
		case 2:
			readbuff[17] = mChannel_sequence2;
			break;
		case 3:
			readbuff[17] = mChannel_sequence3;
			break;
		}
		send_buf = new byte[len + 1];
		send_buf[0] = readbuff[0];
		send_buf[1] = 0x2A;
		send_buf[2] = readbuff[2];
		send_buf[3] = (byte) (readbuff[3] + 1);
		send_buf[4] = 0x7E;
		for (int i = 5; i < len + 1; i++) {
			send_buf[i] = readbuff[i - 1];
		}
		try {
			comio.write(send_buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * 截取数组片段
	 * 
	 * @param input
	 *            要截取的数组
	 * @param start
	 *            截取的起始位置
	 * @param len
	 *            截取的长度
	 * @return 截取后的数组
	 */
	private byte[] ByteInterCepting(byte[] input, int start, int len) {
		// Copies len bytes from input[start]. A range past the end of input throws
		// ArrayIndexOutOfBoundsException, and len 0 gives an empty array.
		byte[] slice = new byte[len];
		for (int i = 0; i < len; i++) {
			slice[i] = input[i + start];
		}
		return slice;
	}

	/**
	 * 设置Header的值
	 * 
	 * @param header
	 *            要设置的内容
	 */
	public boolean MSR_SetHeader(String header) {
		// Each call starts from this built-in table, not from the reader's current configuration,
		// so the frame also carries the table's own values for every other segment.
		int maxlen = 149;
		// 默认配置数据，各段按 类型+长度+内容 排列
		byte[] inputbyte = { 0x1b, 0x30, 0x00, (byte) 0x92, 0x01, 0x0a, 0x3f,
				0x3b, 0x3b, 0x3f, 0x3b, 0x3f, 0x08, 0x30, 0x30, 0x30, 0x02,
				0x11, 0x2c, 0x02, 0x1e, 0x02, 0x34, 0x02, 0x20, 0x02, 0x21,
				0x02, 0x22, 0x02, 0x24, 0x34, 0x02, 0x26, 0x02, 0x03, 0x0c,
				0x27, 0x02, 0x25, 0x02, 0x2e, 0x36, 0x2d, 0x37, 0x38, 0x27,
				0x1e, 0x1f, 0x04, 0x0c, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25,
				0x26, 0x02, 0x33, 0x33, 0x02, 0x36, 0x05, 0x0d, 0x2e, 0x02,
				0x37, 0x02, 0x38, 0x02, 0x1f, 0x04, 0x05, 0x06, 0x07, 0x08,
				0x09, 0x06, 0x0a, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10,
				0x11, 0x12, 0x13, 0x07, 0x07, 0x17, 0x18, 0x19, 0x1a, 0x1b,
				0x1c, 0x1d, 0x08, 0x0c, 0x2f, 0x31, 0x30, 0x02, 0x23, 0x02,
				0x2d, 0x35, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0a, 0x08, 0x09,
				0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x0a, 0x0a,
				0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b,
				0x0b, 0x0a, 0x1c, 0x1d, 0x02, 0x2f, 0x02, 0x31, 0x02, 0x30,
				0x02, 0x35 };

		// header must not be null. Each char is later cast to byte, keeping only its low 8 bits.
		char[] temp = header.toCharArray();
		// Walks the type-length segments: index 5 holds the first segment's length. Each later
		// length sits two bytes past the end of the previous content (a type byte, then the
		// length), which gives track1len and then headerlen.
		int len = inputbyte[5];
		int offset = 5 + len + 1 + 1;
		int track1len = inputbyte[offset];
		offset = offset + track1len + 1 + 1;
		int headerlen = inputbyte[offset];
		// The prefix runs from index 0 to the end of the track 1 content, stopping just before the
		// header's type byte.
		byte[] headerbyte = ByteInterCepting(inputbyte, 0, 5 + 1 + len + 1
				+ 1 + track1len);
		// When the new text has the same length as the old, it overwrites the content in place.
		// Otherwise the frame is rebuilt as prefix, a new type 0x03 segment, and the rest of the
		// table, giving a length of maxlen - headerlen + temp.length, which the length bytes follow.
		if (headerlen != temp.length) {
			// Example: a header one char longer than the stored one gives a 150-byte frame, so
			// bytes 2 and 3 become 0x00 and 0x93 (147).
			byte[] out_header_byte = new byte[maxlen - headerlen
					+ temp.length];
			byte[] headerlenbyte = new byte[temp.length + 2];
			// The rebuilt segment is type byte, one length byte, then the text, placed straight
			// after the prefix.
			headerlenbyte[0] = 0x03;
			headerlenbyte[1] = (byte) temp.length;
			for (int i = 0; i < headerbyte.length; i++) {
				out_header_byte[i] = headerbyte[i];
			}
			// The length bytes stay the frame size less 3, as 0x0092 is for the 149-byte table.
			out_header_byte[2] = (byte) ((out_header_byte.length - 3) >> 8);
			out_header_byte[3] = (byte) (out_header_byte.length - 3);
			for (int i = 0; i < temp.length; i++) {
				headerlenbyte[i + 2] = (byte) temp[i];
			}
			for (int i = 0; i < headerlenbyte.length; i++) {
				out_header_byte[headerbyte.length + i] = headerlenbyte[i];
			}
			// The tail starts just past the old header text, and its start plus count always
			// equals maxlen, so it runs to the table's last byte and the old text is left out.
			byte[] tailbyte = ByteInterCepting(inputbyte, 5 + 1 + len + 1
					+ 1 + track1len + 1 + 1 + headerlen, maxlen - 10 - len
					- track1len - headerlen);
			for (int i = 0; i < tailbyte.length; i++) {
				out_header_byte[headerbyte.length + headerlenbyte.length + i] = tailbyte[i];
			}
			try {
				comio.write(out_header_byte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			// Index len + track1len + 10 is the first header content byte, just past the header's
			// type and length bytes.
			for (int i = 0; i < temp.length; i++) {
				inputbyte[5 + 1 + len + 1 + 1 + track1len + 1 + 1 + i] = (byte) temp[i];
			}
			try {
				comio.write(inputbyte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

	/**
	 * 设置磁道间的分隔符
	 * 
	 * @param separator
	 *            要设置的内容
	 * 
	 */
	public boolean MSR_SetSeparator(String separator) {
		int maxlen = 149;
		// 默认配置数据，各段按 类型+长度+内容 排列
		byte[] inputbyte = { 0x1b, 0x30, 0x00, (byte) 0x92, 0x01, 0x0a, 0x3f, 0x3b,
				0x3b, 0x3f, 0x3b, 0x3f, 0x08, 0x30, 0x30, 0x30, 0x02, 0x11, 0x2c,
				0x02, 0x1e, 0x02, 0x34, 0x02, 0x20, 0x02, 0x21, 0x02, 0x22, 0x02,
				0x24, 0x34, 0x02, 0x26, 0x02, 0x03, 0x0c, 0x27, 0x02, 0x25, 0x02,
				0x2e, 0x36, 0x2d, 0x37, 0x38, 0x27, 0x1e, 0x1f, 0x04, 0x0c, 0x20,
				0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x02, 0x33, 0x33, 0x02, 0x36,
				0x05, 0x0d, 0x2e, 0x02, 0x37, 0x02, 0x38, 0x02, 0x1f, 0x04, 0x05,
				0x06, 0x07, 0x08, 0x09, 0x06, 0x0a, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e,
				0x0f, 0x10, 0x11, 0x12, 0x13, 0x07, 0x07, 0x17, 0x18, 0x19, 0x1a,
				0x1b, 0x1c, 0x1d, 0x08, 0x0c, 0x2f, 0x31, 0x30, 0x02, 0x23, 0x02,
				0x2d, 0x35, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0a, 0x08, 0x09, 0x0a,
				0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x0a, 0x0a, 0x12, 0x13,
				0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x0b, 0x0a, 0x1c,
				0x1d, 0x02, 0x2f, 0x02, 0x31, 0x02, 0x30, 0x02, 0x35 };

		char[] temp = separator.toCharArray();
		int len = inputbyte[5];
		int offset = 5 + len + 1 + 1;
		int track1len = inputbyte[offset];
		offset = offset + track1len + 1 + 1;
		int headerlen = inputbyte[offset];
		// One more hop, past the header content, reaches the separator's length byte.
		offset = offset + headerlen + 1 + 1;
		int separatelen = inputbyte[offset];
		// Unlike MSR_SetHeader, the prefix here also includes the whole header segment.
		byte[] headerbyte = ByteInterCepting(inputbyte, 0, 5 + 1 + len + 1
				+ 1 + track1len + 1 + 1 + headerlen);
		// This works like MSR_SetHeader one segment further on. The separator segment is rebuilt
		// with type 0x04, and the constant 12 adds one more type and length pair.
		if (separatelen != temp.length) {
			// Example: a separator one char shorter than the stored one gives a 148-byte frame
			// with length bytes 0x00 and 0x91 (145).
			byte[] out_header_byte = new byte[maxlen - separatelen
					+ temp.length];
			byte[] headerlenbyte = new byte[temp.length + 2];
			headerlenbyte[0] = 0x04;
			headerlenbyte[1] = (byte) temp.length;
			for (int i = 0; i < headerbyte.length; i++) {
				out_header_byte[i] = headerbyte[i];
			}
			// The length bytes stay the frame size less 3, as 0x0092 is for the 149-byte table.
			out_header_byte[2] = (byte) ((out_header_byte.length - 3) >> 8);
			out_header_byte[3] = (byte) (out_header_byte.length - 3);
			for (int i = 0; i < temp.length; i++) {
				headerlenbyte[i + 2] = (byte) temp[i];
			}
			for (int i = 0; i < headerlenbyte.length; i++) {
				out_header_byte[headerbyte.length + i] = headerlenbyte[i];
			}
			// As in MSR_SetHeader, the tail's start plus count always equals maxlen.
			byte[] tailbyte = ByteInterCepting(inputbyte, 5 + 1 + len + 1
					+ 1 + track1len + 1 + 1 + headerlen + 1 + 1 + separatelen,
					maxlen - 12 - len - track1len - headerlen - separatelen);
			for (int i = 0; i < tailbyte.length; i++) {
				out_header_byte[headerbyte.length + headerlenbyte.length + i] = tailbyte[i];
			}
			try {
				comio.write(out_header_byte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			// Index len + track1len + headerlen + 12 is the first separator content byte.
			for (int i = 0; i < temp.length; i++) {
				inputbyte[5 + 1 + len + 1 + 1 + track1len + 1 + 1 + headerlen
						+ 1 + 1 + i] = (byte) temp[i];
			}
			try {
				comio.write(inputbyte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

	/**
	 * 结束数据设置
	 * 
	 * @param suffix
	 *            要设置的内容
	 */
	public boolean MSR_SetSuffix(String suffix) {
		int maxlen = 149;
		// 默认配置数据，各段按 类型+长度+内容 排列
		byte[] inputbyte = { 0x1b, 0x30, 0x00, (byte) 0x92, 0x01, 0x0a, 0x3f, 0x3b, 0x3b,
				0x3f, 0x3b, 0x3f, 0x08, 0x30, 0x30, 0x30, 0x02, 0x11, 0x2c, 0x02,
				0x1e, 0x02, 0x34, 0x02, 0x20, 0x02, 0x21, 0x02, 0x22, 0x02, 0x24,
				0x34, 0x02, 0x26, 0x02, 0x03, 0x0c, 0x27, 0x02, 0x25, 0x02, 0x2e,
				0x36, 0x2d, 0x37, 0x38, 0x27, 0x1e, 0x1f, 0x04, 0x0c, 0x20, 0x21,
				0x22, 0x23, 0x24, 0x25, 0x26, 0x02, 0x33, 0x33, 0x02, 0x36, 0x05,
				0x0d, 0x2e, 0x02, 0x37, 0x02, 0x38, 0x02, 0x1f, 0x04, 0x05, 0x06,
				0x07, 0x08, 0x09, 0x06, 0x0a, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f,
				0x10, 0x11, 0x12, 0x13, 0x07, 0x07, 0x17, 0x18, 0x19, 0x1a, 0x1b,
				0x1c, 0x1d, 0x08, 0x0c, 0x2f, 0x31, 0x30, 0x02, 0x23, 0x02, 0x2d,
				0x35, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0a, 0x08, 0x09, 0x0a, 0x0b,
				0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x0a, 0x0a, 0x12, 0x13, 0x14,
				0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x0b, 0x0a, 0x1c, 0x1d,
				0x02, 0x2f, 0x02, 0x31, 0x02, 0x30, 0x02, 0x35 };

		char[] temp = suffix.toCharArray();
		int len = inputbyte[5];
		int offset = 5 + len + 1 + 1;
		int track1len = inputbyte[offset];
		offset = offset + track1len + 1 + 1;
		int headerlen = inputbyte[offset];
		offset = offset + headerlen + 1 + 1;
		int separatelen = inputbyte[offset];
		// A third hop, past the separator content, reaches the suffix's length byte.
		offset = offset + separatelen + 1 + 1;
		int suffixlen = inputbyte[offset];
		// The prefix now covers everything up to the end of the separator content.
		byte[] headerbyte = ByteInterCepting(inputbyte, 0, 5 + 1 + len + 1
				+ 1 + track1len + 1 + 1 + headerlen + 1 + 1 + separatelen);

		// This works like MSR_SetHeader two segments further on. The suffix segment uses type
		// 0x05, and the constant 14 adds two more type and length pairs.
		if (suffixlen != temp.length) {
			// Example: a suffix two chars longer than the stored one gives a 151-byte frame with
			// length bytes 0x00 and 0x94 (148).
			byte[] out_header_byte = new byte[maxlen - suffixlen
					+ temp.length];
			byte[] headerlenbyte = new byte[temp.length + 2];
			headerlenbyte[0] = 0x05;
			headerlenbyte[1] = (byte) temp.length;
			for (int i = 0; i < headerbyte.length; i++) {
				out_header_byte[i] = headerbyte[i];
			}
			// The length bytes stay the frame size less 3, as 0x0092 is for the 149-byte table.
			out_header_byte[2] = (byte) ((out_header_byte.length - 3) >> 8);
			out_header_byte[3] = (byte) (out_header_byte.length - 3);
			for (int i = 0; i < temp.length; i++) {
				headerlenbyte[i + 2] = (byte) temp[i];
			}
			for (int i = 0; i < headerlenbyte.length; i++) {
				out_header_byte[headerbyte.length + i] = headerlenbyte[i];
			}
			// The tail's start plus count always equals maxlen, so it runs from just past the old
			// suffix text to the table's end.
			byte[] tailbyte = ByteInterCepting(inputbyte, 5 + 1 + len + 1
					+ 1 + track1len + 1 + 1 + headerlen + 1 + 1 + separatelen
					+ 1 + 1 + suffixlen, maxlen - 14 - len - track1len
					- headerlen - separatelen - suffixlen);
			for (int i = 0; i < tailbyte.length; i++) {
				out_header_byte[headerbyte.length + headerlenbyte.length + i] = tailbyte[i];
			}
			try {
				comio.write(out_header_byte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			// Index len + track1len + headerlen + separatelen + 14 is the first suffix content
			// byte.
			for (int i = 0; i < temp.length; i++) {
				inputbyte[5 + 1 + len + 1 + 1 + track1len + 1 + 1 + headerlen
						+ 1 + 1 + separatelen + 1 + 1 + i] = (byte) temp[i];
			}
			try {
				comio.write(inputbyte);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	}

	/**
	 * Returns false for every language value and sends nothing to the reader.
	 */
	public boolean MSR_SetLanguage(int language) {
		return false;
	}

}
