/*
 * Reads and writes single integer levels through three fixed files under /sys/devices/platform.
 * Each call opens, uses and closes its own file, and the class keeps no state.
 */
package cn.jaltevex.wtandroidjar;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class GPIO {
	/**
	 * 蜂鸣器控制
	 * 
	 * @param on
	 *            蜂鸣状态
	 * @throws IOException
	 */
	public void setBeepValue(int on) throws IOException {
		// The int is written unchanged as decimal text, e.g. 1 becomes "1".
		File gpio_file = new File("/sys/devices/platform/gemo_gpio.8/iolevel");
		FileWriter fw = new FileWriter(gpio_file);
		fw.write(String.valueOf(on));
		fw.close();
	}

	/**
	 * 设置GPIO输出电平
	 * 
	 * @param on
	 *            电平值
	 * @throws IOException
	 */
	public void setValue(int on) throws IOException {
		File gpio_file = new File("/sys/devices/platform/gemo_gpio.13/iolevel");
		FileWriter fw = new FileWriter(gpio_file);
		fw.write(String.valueOf(on));
		fw.close();
	}

	/**
	 * 读取GPIO输入电平
	 * 
	 * @return 电平值
	 * @throws IOException
	 */
	public int getValue() throws IOException {
		char[] value = new char[64];
		File gpio_file = new File("/sys/devices/platform/gemo_gpio.12/iolevel");
		FileReader fr = new FileReader(gpio_file);
		int count = fr.read(value);
		// Keeps the first count - 1 characters, so the final character read is left out of
		// parsing; text that is not a decimal integer throws NumberFormatException.
		value = (new String(value, 0, count - 1)).toCharArray();
		int v = Integer.parseInt(new String(value));
		fr.close();
		return v;
	}

}
