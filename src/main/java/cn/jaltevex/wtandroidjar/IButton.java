/*
 * Talks to a reader over one ComIO channel. Each public call except IBTN_Close writes a command
 * starting with 0x1B and then reads a reply with a timeout. An IOException is printed and turned
 * into 0 or false.
 */
package cn.jaltevex.wtandroidjar;

import java.io.IOException;

public class IButton {
	private ComIO comio = null;

	public IButton(String dev) {
		comio = new ComIO(dev);
	}

	public IButton(String dev, ComIO.Baudrate baudrate) {
		comio = new ComIO(dev);
		comio.setSerialBaudrate(baudrate);
	}

	/**
	 * 关闭I button读卡器
	 */
	public void IBTN_Close() {
		comio.readFinish();
	}

	private int read(byte[] buffer, int offset, int count) {
		return comio.read(buffer, offset, count);
	}

	private int read(byte[] buffer, int offset, int count, long timeout) {
		return comio.read(buffer, offset, count, timeout);
	}

	/**
	 * 获取I button卡的序列号
	 * 
	 * @param recvBuf
	 * @return 序列号数据长度
	 */
	public int IBTN_GetSN(byte[] recvBuf) {
		try {
			byte[] cmd = { 0x1B, 0x01 };
			comio.write(cmd);
			// Returns whatever count comio.read reports for the 100 timeout; after an IOException
			// the result is 0.
			return read(recvBuf, 0, recvBuf.length, 100);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 写一组数据到I button卡
	 * 
	 * @param writeBuf
	 * @return 如果写入成功，返回true；否则，返回false
	 */
	public boolean IBTN_Write(byte[] writeBuf) {
		// The frame is 0x1B 0x00 followed by the data, so 4 data bytes give a 6-byte frame.
		int writeLen = writeBuf.length + 2;
		byte[] cmd = new byte[writeLen];

		cmd[0] = (byte) 0x1b;
		cmd[1] = (byte) 0x00;
		for (int i = 0; i < writeBuf.length; i++) {
			cmd[i + 2] = writeBuf[i];
		}

		try {
			comio.write(cmd);
			byte[] recvBuf = new byte[3];
			comio.read(recvBuf, 0, 3, 300);
			// The read count is not checked; recvBuf starts zeroed, so if no third byte arrives
			// recvBuf[2] stays 0 and the result is false.
			if (recvBuf[2] == 1) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 从I button卡中读取数据
	 * 
	 * @param recvBuf
	 * @return 如果读取成功，返回true；否则，返回false
	 */
	public boolean IBTN_Read(byte[] recvBuf) {
		try {
			byte[] cmd = { 0x1B, 0x02 };
			comio.write(cmd);
			int count = comio.read(recvBuf, 0, recvBuf.length, 300);
			// Success needs at least 3 bytes: the echoed 0x1B 0x02 followed by 0xAA; any further
			// bytes stay in recvBuf for the caller.
			if (count >= 3 && recvBuf[0] == (byte) 0x1b && recvBuf[1] == (byte) 0x02
					&& recvBuf[2] == (byte) 0xaa) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
