/*
 * Sends command byte sequences to a display device through one ComIO channel, created in the
 * constructor and held for the object's lifetime. Most public methods build a fixed or
 * parameter-filled frame and pass it to OutPutSerialPort, which reports an IOException as false
 * instead of throwing. Text is encoded either with a named charset or character by character
 * through CharsetMap.cp866Map. Bitmaps are packed into column bytes with one bit per pixel.
 * DSP_UploadChars streams a file in numbered 256-byte blocks with busy-wait pauses, then resets
 * the display with DSP_Init. DSP_Close ends the channel's reading through readFinish.
 */
package cn.jaltevex.wtandroidjar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DspPos {
	/**
	 * Shared by every command method; a constructor sets it once and nothing replaces it.
	 */
	private ComIO comio = null;

	public DspPos(String dev) {
		comio = new ComIO(dev);
	}

	/**
	 * Applies the baud rate to the new channel before any command can be sent.
	 */
	public DspPos(String dev, ComIO.Baudrate baudrate) {
		comio = new ComIO(dev);
		comio.setSerialBaudrate(baudrate);
	}

	/**
	 * Common send path: on IOException it prints the stack trace and returns false, so callers can
	 * simply relay the boolean.
	 */
	private boolean OutPutSerialPort(byte[] buf) {
		try {
			comio.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 关闭电子显示屏
	 */
	public void DSP_Close() {
		comio.readFinish();
	}

	/**
	 * 电子显示屏显示字符
	 * 
	 * @param szText
	 *            字符串
	 * @param szCode
	 *            编码方式
	 * @return 函数执行结果
	 */
	public boolean DSP_Dispay(String szText, String szCode) {
		try {
			byte[] data;
			// An empty szCode selects the one-byte-per-character path; a null szCode throws
			// NullPointerException here, which the IOException handler does not catch.
			if (szCode.equalsIgnoreCase("")) {
				// Each character becomes exactly one byte: its cp866Map entry if present,
				// otherwise the first byte of its encoding in the platform default charset, so a
				// multi-byte character keeps only its lead byte.
				data = new byte[szText.length()];
				for (int index = 0; index < szText.length(); index++) {
					char chr = szText.charAt(index);
					if (CharsetMap.cp866Map.containsKey(chr + "")) {
						data[index] = CharsetMap.cp866Map.get(chr + "");
					} else {
						data[index] = (chr + "").getBytes()[0];
					}
				}
			} else {
				// With a named charset the byte count can differ from the character count; an
				// unknown name raises UnsupportedEncodingException, which the IOException handler
				// below catches.
				data = szText.getBytes(szCode);
			}
			comio.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 电子显示屏向左移动
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorLeft() {
		byte[] cmd = { 0x08 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏向右移动
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorRight() {
		byte[] cmd = { 0x09 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏向上移动
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorUp() {
		byte[] cmd = { 0x1F, 0x0A };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏向下移动
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorDown() {
		byte[] cmd = { 0x0A };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏光标移到Home位置
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_CursorHome() {
		byte[] cmd = { 0x0B };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏光标移到屏幕左下角
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorEndLeft() {
		byte[] cmd = { 0x0D };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏光标移到屏幕右下角
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorEndRight() {
		byte[] cmd = { 0x1F, 0x0D };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏光标移动到屏幕右下角
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursorEnd() {
		byte[] cmd = { 0x1F, 0x42 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏移动到指定位置
	 * 
	 * @param x
	 * @param y
	 * @return 函数执行结果
	 */
	public boolean DSP_MoveCursor(int x, int y) {
		// For non-negative values the hex round trip returns the number unchanged, e.g. 20 becomes
		// "14" and parses back to 20; a negative value gives eight hex digits, which parseInt
		// rejects with an uncaught NumberFormatException.
		int value1, value2;
		String data1_str = Integer.toHexString(x);
		String data2_str = Integer.toHexString(y);
		value1 = Integer.parseInt(data1_str, 16);
		value2 = Integer.parseInt(data2_str, 16);
		// y is sent before x, each cut to its low 8 bits, e.g. x=3, y=2 gives 1F 24 02 03.
		byte[] cmd = { (byte) 0x1f, (byte) 0x24, (byte) value2, (byte) value1 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏清屏
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_ClearScreen() {
		byte[] cmd = { 0x0C };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏清除显示器的当前位置开始到行尾的字符
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_ClearLine() {
		byte[] cmd = { 0x18 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 初始化电子显示屏到默认状态
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_Init() {
		byte[] cmd = { 0x1B, 0x40 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 更改显示模式
	 * 
	 * @param mode
	 * @return 函数执行结果
	 */
	public boolean DSP_SetDspMode(int mode) {
		byte[] cmd = null;
		// Only 0 selects 0x01; every other mode, including negatives, sends 0x02.
		if (mode == 0) {
			cmd = new byte[] { 0x1B, 0x3D, 0x01 };
		} else {
			cmd = new byte[] { 0x1B, 0x3D, 0x02 };
		}
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏显示字符
	 * 
	 * @param line
	 * @param szText
	 * @param szCode
	 * @return 函数执行结果
	 */
	public boolean DSP_DisplayLine(int line, String szText, String szCode) {
		try {
			byte[] data;
			// Same encoding rules as DSP_Dispay: with an empty szCode each character maps to one
			// byte.
			if (szCode.equalsIgnoreCase("")) {
				data = new byte[szText.length()];
				for (int index = 0; index < szText.length(); index++) {
					char chr = szText.charAt(index);
					if (CharsetMap.cp866Map.containsKey(chr + "")) {
						data[index] = CharsetMap.cp866Map.get(chr + "");
					} else {
						data[index] = (chr + "").getBytes()[0];
					}
				}
			} else {
				data = szText.getBytes(szCode);
			}
			byte[] cmd = new byte[data.length + 4];
			cmd[0] = (byte) 0x1b;
			cmd[1] = (byte) 0x51;
			// Only 1 selects 0x31; any other line value, including 0 or 3, selects 0x32.
			if (line == 1)
				cmd[2] = (byte) 0x31;
			else
				cmd[2] = (byte) 0x32;
			for (int index = 0; index < data.length; index++) {
				cmd[index + 3] = data[index];
			}
			cmd[data.length + 3] = (byte) 0x0d;
			if (OutPutSerialPort(cmd))
				return true;
			else
				return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 电子显示屏设置ASCII码
	 * 
	 * @param mode
	 * @return 函数执行结果
	 */
	public boolean DSP_SetASCII(int mode) {
		byte[] cmd;
		int value;
		// Same hex round trip as DSP_MoveCursor, so mode reaches the frame as its low byte.
		String data_str = Integer.toHexString(mode);
		value = Integer.parseInt(data_str, 16);
		cmd = new byte[] { (byte) 0x1b, (byte) 0x52, (byte) value };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏设置扩展ASCII码
	 * 
	 * @param mode
	 * @return 函数执行结果
	 */
	public boolean DSP_SetExtendASCII(int mode) {
		byte[] cmd;
		int value;
		String data_str = Integer.toHexString(mode);
		value = Integer.parseInt(data_str, 16);
		cmd = new byte[] { (byte) 0x1b, (byte) 0x74, (byte) value };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏显示模式
	 * 
	 * @param mode
	 * @return 函数执行结果
	 */
	public boolean DSP_DisplayMode(int mode) {
		// Out-of-range modes return false without writing; for 1 to 3 the second byte equals mode,
		// so the default branch is never reached.
		if (mode < 1 || mode > 3)
			return false;
		byte[] cmd = new byte[2];
		cmd[0] = (byte) 0x1f;
		switch (mode) {
			case 1:
				cmd[1] = (byte) 0x01;
				break;
			case 2:
				cmd[1] = (byte) 0x02;
				break;
			case 3:
				cmd[1] = (byte) 0x03;
				break;
			default:
				break;
		}
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏字符闪烁
	 * 
	 * @param mode
	 *            闪烁的频率
	 * @return 函数执行结果
	 */
	public boolean DSP_SetBlink(int mode) {
		byte[] cmd;
		int value;
		// Same hex round trip; the frequency value is sent as its low byte after 0x1F 0x45.
		String data_str = Integer.toHexString(mode);
		value = Integer.parseInt(data_str, 16);
		cmd = new byte[] { (byte) 0x1f, (byte) 0x45, (byte) value };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 电子显示屏自检
	 * 
	 * @return 函数执行结果
	 */
	public boolean DSP_SelfTest() {
		byte[] cmd = { 0x1F, 0x40 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 更新电子显示屏字符文件
	 * 
	 * @param szFileName
	 *            字符文件存放的绝对路径
	 * @param nUpdateMode
	 *            更新模式
	 * @return 函数执行结果
	 */
	public boolean DSP_UploadChars(String szFileName, int nUpdateMode) {
		File file = null;
		try {
			file = new File(szFileName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// A missing, directory or unreadable path fails before any byte is sent.
		if (!(file.exists() && file.isFile() && file.canRead()))
			return false;

		// 读取字符文件全部内容
		InputStream content = null;
		byte[] charData = null;
		// A read failure is only printed; charData then stays null and the length check below
		// rejects it.
		try {
			content = new FileInputStream(file);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int l = -1;
			while ((l = content.read(buffer)) > 0) {
				output.write(buffer, 0, l);
			}
			charData = output.toByteArray();

			content.close();
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The file must hold the blocks sent below: 6 (mode 0) or 8 (mode 1) of 256 bytes.
		if (charData == null || charData.length < (nUpdateMode == 1 ? 8 : 6) * 256)
			return false;
		boolean isFinish = false;
		// Modes other than 0 and 1 fall through to the final return false after the file has been
		// read, with nothing sent.
		if (nUpdateMode == 0) {
			byte[] XingTai = {};
			OutPutSerialPort(XingTai);
			byte[] tt = {};
			OutPutSerialPort(tt);
			// Each frame is 1B 53 02, a block number, then 256 data bytes; mode 1 below uses 03
			// and eight blocks.
			byte[] cmd = new byte[4 + 256];
			cmd[0] = (byte) 0x1b;
			cmd[1] = (byte) 0x53;
			cmd[2] = (byte) 0x02;
			DSP_ClearLine();
			DSP_Dispay("Downloading", "ASCII");
			for (int i = 0; i < 6; i++) {
				// Blocks are numbered from 1: pass i=2 sends number 3 with charData[512..767]
				// copied into cmd[4..259].
				cmd[3] = (byte) (i + 1);
				for (int j = 0; j < 256; j++) {
					cmd[j + 4] = charData[i * 256 + j];
				}
				// isFinish is overwritten on each pass, so the returned result reflects only the
				// last block's write.
				isFinish = OutPutSerialPort(cmd);
				// Empty counting loop used as the pause between blocks; it blocks the calling
				// thread, and how long it takes depends on the device.
				for (int p = 0; p < 400000000; p++) {

				}// delay
			}
			DSP_ClearScreen();
			DSP_Dispay("Download Complete!", "ASCII");
			// Blink is switched on with 0x1E during the completion pause, then set back to 0x00,
			// and the display is reinitialised with DSP_Init.
			DSP_SetBlink(0x1e);
			for (int p = 0; p < 300000000; p++) {

			}// delay

			DSP_SetBlink(0x00);
			DSP_Init();
			if (isFinish)
				return true;
			else
				return false;
		} else if (nUpdateMode == 1) {
			byte[] XingTai = {};
			OutPutSerialPort(XingTai);
			byte[] tt = {};
			OutPutSerialPort(tt);
			byte[] cmd = new byte[4 + 256];
			// Unlike mode 0, which clears only the current line, this branch clears the whole
			// screen before the progress text.
			DSP_ClearScreen();
			DSP_Dispay("Downloading", "ASCII");
			cmd[0] = (byte) 0x1b;
			cmd[1] = (byte) 0x53;
			cmd[2] = (byte) 0x03;
			for (int i = 0; i < 8; i++) {
				cmd[3] = (byte) (i + 1);
				for (int j = 0; j < 256; j++) {
					cmd[j + 4] = charData[i * 256 + j];
				}
				isFinish = OutPutSerialPort(cmd);
				for (int p = 0; p < 400000000; p++) {
				} // delay
			}
			DSP_ClearScreen();
			DSP_Dispay("Download Complete!", "ASCII");
			DSP_SetBlink(0x1e);
			for (int p = 0; p < 300000000; p++) {
			}// delay
			DSP_SetBlink(0x00);
			DSP_Init();

			if (isFinish)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * 电子显示屏显示位图
	 * @param bitmap
	 *            位图
	 * @param imageType
	 *            图像模式
	 * @return 函数执行结果
	 */
	public boolean DSP_DisplayDotBitmap(Bitmap bitmap, byte imageType) {
		try {

			// 每个像素点用一个bit表示，0代表白色，1代表黑色
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int blockYdotNum;
			// Rounds the height up to whole 8-pixel bands, e.g. a height of 20 gives 3 bands.
			if (height % 8 == 0) {
				blockYdotNum = height / 8;
			} else {
				blockYdotNum = height / 8 + 1;
			}
			byte[] headerBuffer = new byte[6];
			headerBuffer[0] = 0x1D;
			headerBuffer[1] = 0x2A;
			headerBuffer[2] = imageType;
			headerBuffer[3] = 0x00;
			headerBuffer[4] = (byte) 0x20;
			headerBuffer[5] = 4;
			// One byte per band per column follows the 6-byte header, e.g. a 128x20 bitmap gives
			// 128*3+6 = 390 bytes.
			int bufferLength = width * blockYdotNum;
			byte[] blockBuffer = new byte[bufferLength + headerBuffer.length];

			for (int i = 0; i < headerBuffer.length; i++) {
				blockBuffer[i] = headerBuffer[i];
			}
			for (int w = 0; w < width; w++) {
				for (int hb = 0; hb < blockYdotNum; hb++) {
					byte blackdot = 0;
					for (int hi = 0; hi < 8; hi++) {
						int i = hb * 8 + hi;
						if (i < height) {
							int color = bitmap.getPixel(w, i);
							// Only pixels exactly equal to opaque Color.BLACK set a bit; grey or
							// transparent pixels count as white.
							if (color == Color.BLACK) {
								// 最上方的像素点对应最高位
								blackdot |= (byte) (128 >> hi);
							}
						}
					}
					// Column-major layout: band hb of column w lands at 6 + w*blockYdotNum + hb,
					// e.g. w=2, hb=1 with 3 bands gives index 13. The array starts zeroed, so +=
					// simply stores blackdot.
					blockBuffer[w * blockYdotNum + hb + headerBuffer.length] += blackdot;

				}
			}
			// The write result is not inspected; the method reports false only when an exception
			// is thrown while the buffer is built.
			OutPutSerialPort(blockBuffer);
		} catch (Exception e) {

			return false;
		}

		return true;
	}

	/**
	 * 电子显示屏显示位图
	 * 
	 * @param pathName
	 *            位图文件路径
	 * @param imageType
	 *            图像模式
	 * @return 函数执行结果
	 */
	public boolean DSP_DisplayDotBitmap(String pathName, byte imageType) {
		try {
			File file = new File(pathName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first decode only fills opts with the image bounds; nothing below reads them.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, opts);

			InputStream aInputStream = new FileInputStream(file);
			// If decoding returns null, the bitmap overload throws inside its own try and returns
			// false.
			Bitmap aBitmap = BitmapFactory.decodeStream(aInputStream);
			return DSP_DisplayDotBitmap(aBitmap, imageType);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 调节电子显示屏显示对比度
	 * 
	 * @param contrast
	 * @return 函数执行结果
	 */
	public boolean DSP_SetContrast(int contrast) {
		byte[] cmd;
		int value;
		// Same hex round trip; the contrast is sent as its low byte after 0x1F 0x58.
		String data_str = Integer.toHexString(contrast);
		value = Integer.parseInt(data_str, 16);
		cmd = new byte[] { (byte) 0x1f, (byte) 0x58, (byte) value };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

	/**
	 * 设置电子显示屏通讯波特率
	 * 
	 * @param BaudRate
	 *            波特率
	 * @return 函数执行结果
	 */
	public boolean DSP_SetBaudRate(int BaudRate) {
		byte[] cmd;
		int value;
		String str = Integer.toHexString(BaudRate);
		value = Integer.parseInt(str, 16);
		// Frame is 02 05 42, one value byte, then 03; only the low 8 bits of BaudRate are sent,
		// e.g. 300 becomes 0x2C.
		cmd = new byte[] { (byte) 0x02, (byte) 0x05, (byte) 0x42, (byte) value,
				(byte) 0x03 };
		if (OutPutSerialPort(cmd))
			return true;
		else
			return false;
	}

}
