/*
 * Drives a contactless card reader over one serial port held in a ComIO, with a method per reader
 * command: reset, work mode, search, anticollision, select, key check, block read and write,
 * wallet setup, read, top-up and deduct, halt, antenna on and off, and CPU-card reset and APDU
 * exchange. Most methods build a frame of STX, two zero bytes, a length byte, a command byte,
 * parameters, a one-byte additive checksum and ETX, sending any parameter byte equal to STX, ETX
 * or DLE after a DLE. They then write the frame and read the reply on the same port with a
 * per-command timeout, so a reply is tied to its command only by call order. Returned data is
 * unescaped where a method passes it back, and most methods report a missing or rejected reply, or
 * an IOException, as false or zero.
 */
package cn.jaltevex.wtandroidjar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one ComIO; every method shares it and its receive buffer, so calls on one
 * instance need to run one at a time for each reply to reach the method that sent its command.
 */
public class Rfid {
	//帧起始、帧结束、转义字符
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/**
	 * A DLE ahead of a byte marks that byte as data, so frames can carry values equal to STX, ETX
	 * or DLE.
	 */
	private static final byte DLE = 0x10;
	private ComIO comio;
	public Rfid(String comname){
		comio = new ComIO(comname);
	}
	/**
	 * Same as the one-argument constructor, then sets the port's baud rate before any command is
	 * sent.
	 */
	public Rfid(String comname, ComIO.Baudrate rate){
		comio = new ComIO(comname);
		comio.setSerialBaudrate(rate);
	}
	/**
	 * Only calls ComIO.readFinish; no command frame goes to the reader.
	 */
	public void RFID_Close(){
		comio.readFinish();
	}

	public void RFID_PosCardReset(){
		// Three bytes sent as they are, without the STX/ETX framing and checksum of the other
		// commands, and no reply is read.
		byte pData[] = new byte[]{
				0x03,
				0x02,
				0x00
			};
		try {
			// Clearing the buffer between the pauses drops stale reply bytes so the next command's
			// read starts on fresh data; any exception, an interrupted sleep included, is printed
			// and swallowed.
			Thread.sleep(100);
			comio.clearBuffer();
			comio.write(pData);
			Thread.sleep(50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置卡片工作方式，正常情况下设置为寻最强卡
	 * @param type       -1为最初上电等待，无天线场，有卡进入天线场响应。应用中不要设置成-1
	 *                    1为单卡循环，即120天线场，无卡时会繁忙的寻卡，上电天线智能场，超时无卡后自动关闭场
	 *                    2为单卡状态，有卡进入响应，无卡不响应
	 *                    3为多卡状态，有多张卡进入响应，无卡不响应
	 * @return true-设置成，false-设置失败
	 */
	public boolean RFID_SetWorkWay(int type){
		// The hex round trip returns type unchanged for non-negative values and the cast keeps its
		// low byte, so 3 gives 0x03 and 258 gives 0x02; a negative type yields eight hex digits,
		// which parseInt rejects with a NumberFormatException this method doesn't catch.
		byte workMode = (byte) Integer.parseInt(Integer.toHexString(type), 16);
		boolean result = false;
		byte pData[] = null;
		// A mode equal to a framing byte gets a DLE in front of it. The checksum is length, command
		// and mode summed either way.
		if (workMode == STX || workMode == ETX || workMode == DLE){
			// For type 2 the mode equals STX, giving STX 00 00 04 3A DLE 02 40 ETX, where 0x40 =
			// 0x04 + 0x3A + 0x02; type 1 takes the unescaped branch with checksum 0x3F.
			pData = new byte[]{//需转义
					STX,
					0x00,
					0x00,
					0x04,
					0x3a,
					DLE,
					workMode,
					(byte) (0x04 + 0x3a + workMode),
					ETX
			};
		}
		else{
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x3a,
					workMode,
					(byte) (0x04 + 0x3a + workMode),//(04+3a+模式)累加
					ETX,
			};
		}
		try {
			comio.write(pData);
			byte[] rData = new byte[9];
			// Success needs status byte 6 to be zero and byte 7 to equal the int sum of bytes 1,
			// 2, 4 and 5; count only has to be positive, and slots the reply didn't fill stay
			// zero.
			int count = comio.read(rData, 0, rData.length, 300);
			if (count > 0) {
				if (rData[6] == 0) {
					if ((rData[1]+rData[2]+rData[4]+rData[5]) == rData[7]){
						result = true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * 搜寻卡，返回2个字节的序列号
	 * @param ATQ  返回搜卡的2个字节序列号 如ATQ={0xE1, 0xE2}
	 * @return true-成功，false-失败
	 */
	public boolean RFID_SearchCards(byte[] ATQ){
		byte pData[] = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x46,
				0x52,
				(byte) 0x9c,            //(00+00+04+46+52)累加
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[50];
			int count = comio.read(rdata ,0, 50, 500);
			// Reply length picks the layout. Ten bytes: status at 5, ATQ at 6 and 7, and byte 8
			// compared with the byte-wrapped sum of bytes 1-4, 6 and 7. Eleven bytes: everything
			// sits one position later and no checksum is compared. Any other length fails; ATQ
			// needs two slots.
			if (count == 10){
				if (rdata[5] == 0){
					if ((byte) (rdata[1]+rdata[2]+rdata[3]+rdata[4]+rdata[6]+rdata[7]) == rdata[8]){
						ATQ[0] = rdata[6];
						ATQ[1] = rdata[7];
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else if (count == 11){
				if (rdata[6] == 0){
					ATQ[0] = rdata[7];
					ATQ[1] = rdata[8];
					return true;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**防冲撞，如果有多张卡就回返回ID的异或校验，单卡就回返回卡片ID号
	 * @param pSnr  卡的返回4个字节序列号
	 * @return true-成功，false-失败
	 */
	public boolean RFID_AntiCollision(byte[] pSnr){
		// 0x4F is 0x04 + 0x47 + 0x04, the sum of length, command and parameter.
		byte cors = 0x4f;
		byte[] pData = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x47,
				0x04,
				cors,
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[12];
			int count = comio.read(rdata, 0, 12, 300);
			if (count > 0){
				if (rdata[5] == 0){
					// j walks the reply from byte 6 while i fills four serial bytes; a DLE at j is
					// stepped over and the byte after it taken, so reply bytes 12 10 03 AB CD
					// yield serial 12 03 AB CD. Only status byte 5 is checked, not the checksum,
					// and pSnr needs four slots.
					for (int i=0,j=6; i < 4; i++){
						if (rdata[j] == DLE){
							j++;
							pSnr[i] = rdata[j];
						}
						else
							pSnr[i] = rdata[j];
						j++;
					}
					return true;
				}
				else
					return false;
			}
			else
				return false;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 选定卡为激活状态
	 * @param pSnr   输入参数，要选定的卡的UID
	 * @param size  选定卡的存储空间 1=S50  2=S70  4=MifarePro  8=Mifareclassic 0x20=酒店cpu卡  0x10=第二版Cpu卡
	 * @return true-成功，false-失败
	 */
	public boolean RFID_SelectCard(byte[] pSnr, byte[] size){
		byte cors = 0x00;
		List<Byte> dataList = new ArrayList<Byte>();
		// Serial bytes are summed raw into the checksum while their escaped copy goes to dataList,
		// so inserted DLEs never count.
		for (int i=0; i<pSnr.length; i++){
			if (pSnr[i] == STX || pSnr[i] == ETX || pSnr[i] == DLE){
				dataList.add(DLE);
			}
			dataList.add(pSnr[i]);
			cors += pSnr[i]; //累加存放校验字符
		}
		// The 7 covers STX, two zeros, length, command, checksum and ETX around the escaped
		// serial.
		byte[] pData = new byte[7 + dataList.size()];

		// The length byte counts unescaped parameter bytes plus 3, as in the fixed frames where
		// one parameter gives 0x04.
		int length = pSnr.length + 3;
		byte len = (byte) length;
		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		pData[3] =  len;
		pData[4] =  0x48;

		// For serial 01 02 03 04: serial sum 0x0A plus 0x07 + 0x48 = 0x4F gives checksum 0x59, and
		// the frame body is 01 DLE 02 DLE 03 04.
		cors += (byte)(pData[3]+pData[4]);//累加存放校验字符
		for (int i=0; i<dataList.size(); i++){
			pData[i + 5] = dataList.get(i);
		}
		pData[dataList.size()+5] = cors;//pData[4]+pData[5]+Byte的校验 后按固定字节去掉高位
		pData[dataList.size()+6] = ETX;

		try {
			comio.write(pData);
			byte[] rdata = new byte[20];
			int count = comio.read(rdata, 0, 20, 300);
			if (count > 0){
				// Status byte 5 must be zero and byte 7 must equal the int sum of bytes 1-4 and 6;
				// byte 6 is the size code passed back in size[0].
				if ((rdata[5] == 0) && (rdata[1]+rdata[2]+rdata[3]+rdata[4]+rdata[6] == rdata[7])){
					size[0] = rdata[6];
					return true;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**密码认证，将扇区密码与卡内的密码进行校验
	 * @param sectorno  卡内要被密码认证的扇区号
	 * @param sectorpass  传入的要于卡内进行比对的密码，6字节
	 * @param passtype   密码类型 0x0A-密钥A，0x0B-密钥B
	 * @return true-成功，false-失败
	 */
	public boolean RFID_VerifyKey(int sectorno, byte[] sectorpass, byte passtype){
		String addrstr = Integer.toHexString(sectorno);
		byte addr = (byte) Integer.parseInt(addrstr, 16);
		byte cors = 0x00;
		List<Byte> dataList = new ArrayList<Byte>();
		// A sector equal to a framing byte is escaped like the key bytes: DLE at byte 6, the sector
		// ahead of the key.
		boolean escaped = addr == STX || addr == ETX || addr == DLE;
		if (escaped){
			dataList.add(addr);
		}
		// Key bytes enter the checksum raw and dataList escaped.
		for (int i=0; i<sectorpass.length; i++){
			if (sectorpass[i] == STX || sectorpass[i] == ETX || sectorpass[i] == DLE){
				dataList.add(DLE);
			}
			dataList.add(sectorpass[i]);
			cors += sectorpass[i]; //累加存放校验字符
		}
		// The 9 covers STX, two zeros, length, command, key type, sector (or its DLE), checksum and ETX.
		byte[] pData = new byte[9 + dataList.size()];
		// Length is key length plus 5: key type, sector and the usual 3, so a 6-byte key gives
		// 0x0B.
		int length = sectorpass.length + 5;
		byte len = (byte) length;
		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		pData[3] =  len;
		pData[4] =  0x4A;
		pData[5] =  passtype;
		pData[6] =  escaped ? DLE : addr;
		// The sector counts once, escaped or not. For sector 1, key type 0x0A and key FF six
		// times: the key bytes wrap to 0xFA, 0x0B + 0x4A + 0x01 + 0x0A = 0x60, and 0xFA + 0x60
		// wraps to checksum 0x5A.
		cors += (byte)(pData[3]+pData[4]+addr+passtype);//累加存放校验字符
		for (int i=0; i<dataList.size(); i++){
			pData[i + 7] = dataList.get(i);
		}
		pData[dataList.size()+7] = cors;
		pData[dataList.size()+8] = ETX;

		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			int count = comio.read(rdata, 0, 9, 500);
			if (count > 0){
				// Same acceptance rule as RFID_SetWorkWay: status byte 6 zero and byte 7 matching
				// the sum of bytes 1, 2, 4 and 5.
				if (rdata[6] == 0){
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5]) == rdata[7])
						return true;
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**从第n块中读取数据
	 * @param blk  第n块(细化：1-0x3f  ; 4,5,6,8,9,10,12,13,14,16,17,18,20,21,22,24,25........)
	 * @param blk_data  输出参数，返回的数据，字符串，对于4块的会返回（16x4）64个字节
	 * @return 返回输出参数的字节数，若为0表示失败,blk_data（结果):先将结果存放在blk_data内，再返回输出参数的长度
	 */
	public int RFID_ReadBlock(int blk, byte[] blk_data){
		int readsize = 0;
		String addstr = Integer.toHexString(blk);
		byte addr = (byte) Integer.parseInt(addstr, 16);
		// 0x4F is length 0x04 plus command 0x4B, so block 4 gives checksum 0x53.
		byte cors = (byte) (addr+0x4f);//累加存放校验字符
		byte[] pData = null;
		if (addr == STX || addr == ETX || addr == DLE){//判断addr是否为了{STX,DLE,ETX}
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x4b,
					DLE,
					addr,
					cors,//cors:校验字符
					ETX
			};
		}
		else{
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x4b,
					addr,
					cors,//cors:校验字符
					ETX,
			};
		}
		try {
			comio.write(pData);
			byte[] btresult = new byte[100];
			int count = comio.read(btresult, 0, 100, 500);
			// One byte ahead of STX is tolerated by shifting every reply index by one; with no
			// reply the zeroed buffer also moves i to 1.
			int i = 0;
			if (btresult[i] != STX){
				i ++;
			}
			// On success the payload from byte i+6 is unescaped up to two bytes short of count,
			// leaving out checksum and ETX; blk_data must hold every returned byte, 16 per block
			// or 64 for a four-block read. The reply checksum isn't compared.
			if ((btresult[i+5] == 0x00) && (count > 0)){
				List<Byte> dataList = ThumbPackage(btresult, i+6, count);
				for (int k=0; k<dataList.size(); k++){
					blk_data[k] = dataList.get(k);
				}
				readsize = dataList.size();
			}
			else{
				// After a failure a second read waits up to 500 ms and its bytes are discarded, so
				// a late reply doesn't land in the next command's read.
				count = comio.read(btresult, 0, 100, 500);
				readsize = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			readsize = 0;
		}
		return readsize;
	}
	/**
	 * Splits an int into four bytes, least significant first: 1000 (0x3E8) gives E8 03 00 00, the
	 * order the wallet commands send values in.
	 */
	private static byte[] int2Byte(int intValue)
	{
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			b[i] = (byte)(intValue>>8*i & 0xFF);
		}
		return b;
	}

	/**
	 * Reverses int2Byte: byte i is taken unsigned and shifted 8*i bits, so E8 03 00 00 gives 1000.
	 */
	private static int byte2Int(byte[] arr) {
		int targets = 0;
		for(int i = 0; i < arr.length; i++) {
			targets += (arr[i]&0xFF) <<8*i;//<<运算符优先级高于&运算符
		}
		return targets;
	}
	//去除转义字符0x10，未跟{STX,ETX,DLE}的0x10被丢弃
	private List<Byte> ThumbPackage(byte[] arrays, int frombytes, int count){
		List<Byte> datalist = new ArrayList<Byte>();
		int i = frombytes;
		// Stopping two bytes short of count keeps the checksum and ETX out. A DLE followed by STX,
		// ETX or DLE yields that byte and skips both, so 41 10 03 42 cs ETX gives 41 03 42.
		while(i < (count - 2)){
			if (arrays[i] == DLE){
				if ((arrays[i+1] == STX) || (arrays[i+1] == ETX) || (arrays[i+1] == DLE)){
					datalist.add(arrays[i+1]);
					i++;
				}
			}
			else{
				datalist.add(arrays[i]);
			}
			i++;
		}
		return datalist;
	}
	/**
	 * Returns the escaped bytes and writes their raw byte sum into cors[0], a one-slot array used
	 * as a second result; inserted DLEs never enter the sum.
	 */
	private List<Byte> Appendlist(byte[] content, byte[] cors){
		List<Byte> datalist = new ArrayList<Byte>();
		byte co = 0x00;
		for (int i=0; i<content.length; i++){
			if (content[i] == STX || content[i] == ETX || content[i] == DLE){
				datalist.add(DLE);
			}
			datalist.add(content[i]);
			co += content[i];
		}
		cors[0] = co;
		return datalist;
	}
	/**将16字节数据写入第n块
	 * @param num  写入到第num块(细化：1-0x3f  ; 4,5,6,8,9,10,12,13,14,16,17,18,20,21,22,24,25........)
	 * @param data  输入参数，写入的字符串(16个字节)
	 * @return true-成功，false-失败
	 */
	public boolean RFID_WriteBlock(int num, byte[] data){
		String blocknum = Integer.toHexString(num);
		byte blk = (byte) Integer.parseInt(blocknum, 16);
		List<Byte> dataList = new ArrayList<Byte>();
		byte cors = 0x00;
		// A block equal to a framing byte is escaped like the data bytes: DLE at byte 5, the block
		// ahead of the data.
		boolean escaped = blk == STX || blk == ETX || blk == DLE;
		if (escaped){
			dataList.add(blk);
		}
		// Data bytes enter the checksum raw and dataList escaped.
		for (int i=0; i<data.length; i++){
			if (data[i] == STX || data[i] == ETX || data[i] == DLE){
				dataList.add(DLE);
			}
			dataList.add(data[i]);
			cors += data[i]; //累加存放校验字符
		}
		// The 8 covers STX, two zeros, length, command, block (or its DLE), checksum and ETX.
		byte[] pData = new byte[8 + dataList.size()];
		// Length is data length plus 4 (block plus the usual 3), so 16 bytes give 0x14.
		int length = data.length + 4;
		byte len = (byte) length;
		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		pData[3] =  len;
		pData[4] =  0x4c;
		pData[5] =  escaped ? DLE : blk;
		// The block counts once either way; block 4 with 16 zero bytes gives 0x14 + 0x4C + 0x04 =
		// 0x64.
		cors += (byte)(pData[3]+pData[4]+blk);//累加存放校验字符
		for (int i=0; i<dataList.size(); i++){
			pData[i + 6] = dataList.get(i);
		}
		pData[dataList.size()+6] = cors;
		pData[dataList.size()+7] = ETX;
		try {
			comio.write(pData);
			byte[] rdata = new byte[50];
			int count = comio.read(rdata, 0, 50, 500);
			// Status byte 6 must be zero and byte 7 must equal the int sum of bytes 1, 2, 4 and 5.
			if ((rdata[6] == 0) && (count > 0)){
				return rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7];
			}
			// Any failure is followed by a read of up to 1000 ms whose bytes are discarded,
			// clearing a late reply before the next command.
			count = comio.read(rdata, 0, 50, 1000);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
//扇区的计算
	public Byte RFID_MAKE_BLOCK(int sector, int block)
	{
			Byte res;
			// Below sector 32 the address is sector*4 + block, so sector 5, block 2 gives 22; from
			// sector 32 it is (sector-32)*16 + block + 128, so sector 33, block 15 gives 159, kept
			// by the cast as 0x9F. The OR acts as addition only while block is 0-3 below sector 32
			// and 0-15 above.
			if (sector < 32)
			{
					res = (byte)((sector << 2) | block);
			}
			else
			{
					res = (byte)((((sector - 32) << 4) | block) + 128);

			}
			return res;
	}
	public boolean RFID_InitWallet(int initblock, int initvalue)
	{
		// The value goes out as four little-endian bytes after one block byte, each part escaped
		// separately by Appendlist.
		byte[] btnum = int2Byte(initvalue);
		byte[] btinit = new byte[]{(byte) Integer.parseInt(Integer.toHexString(initblock), 16)};
		List<Byte> Listinit = null;
		List<Byte> Listnum = null;
		byte cors1 = 0x00;
		// cors2 is reused by both Appendlist calls, so each sum has to be taken from it before the
		// next call overwrites it.
		byte[] cors2 = new byte[1];
		//block
		Listinit = Appendlist(btinit, cors2);
		cors1 = cors2[0];//累加存放校验字符

		//value
		Listnum = Appendlist(btnum, cors2);
		cors1 += cors2[0];

		byte pData[] = new byte[7+Listnum.size()+Listinit.size()];
		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		// Length stays 0x08 (block, four value bytes, plus 3) however many DLEs are inserted.
		pData[3] =  0x08;
		pData[4] =  0x4d;

		// Example: block 5, value 100 (64 00 00 00): 0x05 + 0x64 + 0x08 + 0x4D wraps to checksum
		// 0xBE.
		cors1 += (byte)(pData[3] + pData[4]);//累加存放校验字符

		for (int i=0; i<Listinit.size(); i++){
			pData[i + 5] = Listinit.get(i);
		}

		for (int i=0; i<Listnum.size(); i++){
			pData[5 + i + Listinit.size()] = Listnum.get(i);
		}

		pData[5 + Listinit.size() + Listnum.size()] = cors1;

		pData[6 + Listinit.size() + Listnum.size()] = ETX;

		try 
		{
			comio.write(pData);
			byte[] rdata = new byte[9];
			int count = comio.read(rdata, 0, 9, 500);
			if (count > 0){
				if (rdata[6] == 0){
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	//读取钱包里面值
	public boolean RFID_ReadWallet(int blk, byte[] btBlock)
	{
		String addstr = Integer.toHexString(blk);
		byte addr = (byte) Integer.parseInt(addstr, 16);
		// 0x52 is length 0x04 plus command 0x4E.
		byte cors = (byte) (addr+0x52);//累加存放校验字符
		byte[] pData = null;
		if (addr == STX || addr == ETX || addr == DLE){
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x4e,
					DLE,
					addr,
					cors,
					ETX
			};
		}
		else{
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x4e,
					addr,
					cors,
					ETX,
			};
		}
		try 
		{
			comio.write(pData);
			byte[] btresult = new byte[20];
			int count = comio.read(btresult, 0, 20, 1000);
			// Status byte 5 must be zero; the rest of the reply, short of checksum and ETX, is
			// unescaped into btBlock, which needs room for it. Unlike RFID_ReadBlock there is no
			// leading-byte skip and no discarding read after a failure.
			if (count > 0 && btresult[5] == 0){
				List<Byte> listt = ThumbPackage(btresult, 6, count);
				for (int k=0; k<listt.size(); k++)
				{
					btBlock[k] = listt.get(k);
				}
				return true;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	//充值
	public boolean RFID_RechargeWallet(int rechargeblock, int rechargevalue)
	{

		// Same frame as RFID_InitWallet with command 0x50: one block byte, four little-endian
		// value bytes, fixed length 0x08, and a checksum of 0x08 + 0x50 = 0x58 plus the raw block
		// and value bytes.
		byte[] btblock = new byte[]{(byte) Integer.parseInt(Integer.toHexString(rechargeblock), 16)};
		byte[] btvalue = int2Byte(rechargevalue);
		List<Byte> listcon = null;
		List<Byte> listcard = null;
		byte cors1 = 0x00;
		byte[] cors2 = new byte[1];

		//con
		listcon = Appendlist(btblock, cors2);
		cors1 = cors2[0];//累加存放校验字符
		//card
		listcard = Appendlist(btvalue, cors2);
		cors1 += cors2[0];

		byte pData[] = new byte[7+listcon.size()+listcard.size()];

		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		pData[3] =  0x08;
		pData[4] =  0x50;


		cors1 += (byte)(pData[3] + pData[4]);//累加存放校验字符

		for (int i=0; i<listcon.size(); i++){
			pData[i + 5] = listcon.get(i);
		}

		for (int i=0; i<listcard.size(); i++){
			pData[5 + i + listcon.size()] = listcard.get(i);
		}

		pData[5 + listcon.size() + listcard.size()] = cors1;

		pData[6 + listcon.size() + listcard.size()] = ETX;

		try 
		{
			comio.write(pData);
			byte[] rdata = new byte[9];
			int count = comio.read(rdata, 0, 9, 500);
			if (count > 0 && rdata[6] == 0){
				if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
					return true;
				}
				else 
					return false;
			}
			else 
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**扣款
	 * @param blockno  钱包所在的块号
	 * @param money  写入更新的钱包的值（十进制）
	 * @return true-成功，false-失败
	 */
	public boolean RFID_DeductMoney(int blockno, int money){
		// Same frame again with command 0x4F, checksum base 0x57; money goes out least significant
		// byte first, so 250 is FA 00 00 00.
		byte[] blockno1 = new byte[]{(byte) Integer.parseInt(Integer.toHexString(blockno), 16)};
		byte[] money1 = int2Byte(money);
		List<Byte> blist = null;
		List<Byte> plist = null;
		byte cors1 = 0x00;
		byte[] cors2 = new byte[1];

		//block
		blist = Appendlist(blockno1, cors2);
		cors1 = cors2[0];//累加存放校验字符
		//money
		plist = Appendlist(money1, cors2);
		cors1 += cors2[0];

		byte pData[] = new byte[7+blist.size() + plist.size()];

		pData[0] =  STX;
		pData[1] =  0x00;
		pData[2] =  0x00;
		pData[3] =  0x08;
		pData[4] =  0x4f;

		cors1 += (byte)(pData[3] + pData[4]);//累加存放校验字符

		for (int i=0; i<blist.size(); i++){
			pData[i + 5] = blist.get(i);
		}

		for (int i=0; i<plist.size(); i++){
			pData[5 + i + blist.size()] = plist.get(i);
		}

		pData[5 + blist.size() + plist.size()] = cors1;

		pData[6 + blist.size() + plist.size()] = ETX;

		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			// The reply window here is 300 ms, shorter than the other wallet commands.
			int count = comio.read(rdata, 0, 9, 300);
			if (count > 0 && rdata[6] == 0){
				if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
					return true;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean RFID_Halt(){
		// Fixed frame with parameter 0x00; 0x2D = 0x04 + 0x29.
		byte[] pData = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x29,
				0x00,
				0x2d,
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			int counts = comio.read(rdata, 0, 9, 300);
			if ((counts > 0)){
				if (rdata[6] == 0){
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean RFID_SetBaudrate(int Baudrate){
		// Fixed frame: parameter 0x03 goes after a DLE, and checksum 0x1C = 0x04 + 0x15 + 0x03
		// counts it unescaped.
		byte[] pData = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x15,
				DLE,
				0x03,
				0x1c,
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			int counts = comio.read(rdata, 0, 9, 1000);
			if ((counts > 0)){
				if (rdata[6] == 0){
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	//开启天线
	public boolean RFID_EnableAntenna(){
		// Command 0x05 with parameter 0x02, escaped; checksum 0x0B = 0x04 + 0x05 + 0x02.
		// RFID_DisableAntenna sends the same command with 0x00.
		byte[] pData = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x05,
				DLE,
				0x02,
				0x0b,
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			int counts = comio.read(rdata, 0, 9, 100);
			if (counts > 0){
				if (rdata[6] == 0)
				{
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean RFID_DisableAntenna(){
		// Parameter 0x00 with checksum 0x09 = 0x04 + 0x05; the reply gets only 50 ms.
		byte[] pData = new byte[]{
				STX,
				0x00,
				0x00,
				0x04,
				0x05,
				0x00,
				0x09,
				ETX
		};
		try {
			comio.write(pData);
			byte[] rdata = new byte[9];
			int counts = comio.read(rdata, 0, 9, 50);
			if (counts > 0){
				if (rdata[6] == 0)
				{
					if ((rdata[1] + rdata[2] + rdata[4] + rdata[5] == rdata[7])){
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean RFID_Pro_Reset(byte Atsmodel, byte[] DataLen, byte[] Outdata){
		byte []pData = null;
		// i counts output bytes and j walks the reply from byte 6, the first byte after the
		// status.
		int i = 0, j = 6;
		int dataLen;
		// Only 0x26 and 0x52 build a frame; the checksum is 0x04 + 0x53 + mode, which is 0x7D and,
		// after the cast, 0xA9.
		if (Atsmodel == 0x26){
			byte cors=0x53+0x04+0x26;
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x53,
					0x26,
					cors,
					ETX
			};
		}
		else if (Atsmodel == 0x52){
			byte cors=(byte)(0x53+0x04+0x52);
			pData = new byte[]{
					STX,
					0x00,
					0x00,
					0x04,
					0x53,
					0x52,
					cors,
					ETX
			};
		}
		try{
			comio.write(pData);
			byte[] rdata = new byte[100];
			int  count = comio.read(rdata, 0, 100, 1000);
			// No reply, or a 9-byte reply (a bare status frame), is reported as failure.
			if  (count <= 0 || count == 9){
				return false;
			}
			else{
				// Reply byte 3 minus 3 is the payload count, so 0x0E gives 11; that many bytes are
				// copied from byte 6 on, a DLE skipped in favor of the byte after it. Outdata must
				// fit them, and status and checksum aren't checked.
				DataLen[0] = (byte) (rdata[3] - 0x03);
				dataLen = DataLen[0];
				while(i < dataLen){
					if (rdata[j] == DLE){
						Outdata[i] = rdata[j+1];
						j++;
					}
					else
						Outdata[i] = rdata[j];

					j++;
					i++;
				}
				return true;
			}
		} catch (IOException e){
			e.printStackTrace();
			return false;
		}
	}

	/**pro型卡专用函数，向卡发送APDU指令，并接收卡的返回数据
	 * @param datalen  向卡发送APDU指令的长度（十进制的，正常不超过250）
	 * @param pcmd  发的APDU指令
	 * @param outdatalen  接收卡的返回数据的长度（十进制的，不超过250）【若长度为负数表达读卡器接收卡返回的错误信息】
	 * @param pout_data  接收卡的返回数据，字符串
	 * @return true-成功，false-失败
	 */
	public boolean RFID_Cos_Command(int datalen, byte[] pcmd, byte[] outdatalen, byte[] pout_data)
	{
		// Uses a 300 ms reply timeout.
		return RFID_Cos_Command(datalen, pcmd, outdatalen, pout_data, 300);
	}
	//timeout:接收卡的返回数据的超时时间（十进制的）
	public boolean RFID_Cos_Command(int datalen, byte[] pcmd, byte[] outdatalen, byte[] pout_data,int timeout)
	{
		// Unlike the other commands, the zeros, length, command, APDU and checksum are listed raw
		// first and escaped together afterward, so the checksum itself gets a DLE when it equals a
		// framing byte.
		int  nlen = datalen + 3;
		byte lenByte = (byte)nlen;//要发送的的参数的字节数
		List<Byte> Listcon = new ArrayList<Byte>();
		byte DL = 0x00;
		byte CMD = (byte)(0x54);

		Listcon.add(DL);
		Listcon.add(DL);
		Listcon.add(lenByte);
		Listcon.add(CMD);
		// For the 5-byte APDU 00 84 00 00 08: length 0x08, 0x08 + 0x54 = 0x5C, APDU sum 0x8C,
		// total 0xE8, so the frame is STX 00 00 08 54 00 84 00 00 08 E8 ETX. datalen must not
		// exceed pcmd's length.
		byte cors1 = DL;
		cors1 += (byte) (DL+CMD+lenByte);
		for (int i = 0; i < datalen; i++)
		{
			Listcon.add(pcmd[i]);
			cors1 += pcmd[i];
		}
		Listcon.add(cors1);
		List<Byte> listnew = new ArrayList<Byte>();
		for (int i=0; i<Listcon.size(); i++){
			if (Listcon.get(i) == STX || Listcon.get(i) == ETX || Listcon.get(i) == DLE){
				listnew.add(DLE);
			}
			listnew.add(Listcon.get(i));
		}
		// Two extra slots hold STX and ETX around the escaped body.
		byte[] pData = new byte[listnew.size()+2];
		pData[0] = STX;
		int i = 1;
		for (int k = 0 ; k< listnew.size(); k++)
		{
			pData[i++] = listnew.get(k);
		}
		pData[i] = ETX;
		try{
			comio.write(pData);
			byte[] rdata = new byte[300];
			int  count = comio.read(rdata, 0, 300, timeout);
			// No reply, or a 9-byte reply (a bare status frame), is reported as failure.
			if  (count <= 0 || count == 9){
				return  false;
			}
			else{
				List<Byte> Listret = new ArrayList<Byte>();
				// The whole reply, STX included, is unescaped by dropping each DLE and keeping the
				// byte after it, whatever that byte is.
				for (int k = 0; k< count; k++)
				{
					if (rdata[k] == DLE){
						Listret.add(rdata[++k]);
					}
					else
						Listret.add(rdata[k]);
				}
				// Byte 3 read unsigned, minus 3, is the payload count, so 0x15 gives 18; the
				// payload starts at unescaped byte 6 and pout_data must fit it. Success rests only
				// on the reply length, not on the status byte or checksum.
				outdatalen[0] = (byte)((Listret.get(3)&0xff) - 3);
				for (int k = 0; k < (outdatalen[0]&0xff); k++)
				{
					pout_data[k] = (Listret.get(k + 6)).byteValue();
				}
				return  true;
			}
		} catch (IOException e){
			e.printStackTrace();
			return  false;
		}
	}

}
