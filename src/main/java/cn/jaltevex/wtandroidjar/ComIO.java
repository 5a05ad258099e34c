/*
 * Drives a serial device node in three ways. Writes go through plain file streams opened for each
 * call. Reads and baud-rate changes go through native methods from the "jni" library, while other
 * line settings are set and read by running busybox stty as a child process. Reads share one
 * native handle: startReadFile is given readHandle under the lock, each read then works on a copy
 * in readHandle2 outside the lock, and readFinish stops the handle under the same lock.
 */
package cn.jaltevex.wtandroidjar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComIO {

	static{		
		// Runs once when the class is first initialised; every native method below depends on this
		// library, so a missing library fails class initialisation rather than a later call.
		System.loadLibrary("jni");	
	}
	
		
	public static enum Baudrate{
		/**
		 * The names are parsed: setSerialParam takes the text after the five-character prefix as
		 * the stty speed, and BAUD_UNKNOWN is what getSerialBaudrate returns for any rate not
		 * listed.
		 */
		BAUD_115200,BAUD_57600,BAUD_38400,BAUD_19200,BAUD_9600,BAUD_4800,BAUD_2400,BAUD_1200,BAUD_600,BAUD_300,BAUD_UNKNOWN}
	public static enum VerifyBit{NONE,ODD,EVEN}
	public static enum DataBit{DATA_BIT_8,DATA_BIT_7,DATA_BIT_6,DATA_BIT_5}
	public static enum StopBit{STOP_BIT_1,STOP_BIT_2}
	public static enum FlowControl{NONE,RTS_CTS,DTR_DSR}
	
	/**
	 * Non-static inner class, so it is created with this.new Param() and tied to a ComIO instance;
	 * getSerialParam fills all five fields.
	 */
	public class Param{
		public Baudrate baudrate;
		public VerifyBit verifyBit;
		public DataBit dataBit;
		public StopBit stopBit;
		public FlowControl flowControl;
		}
	
	private String devicePath;
	
	/**
	 * Native read handle of four ints, starting as -1, -1, -1, 0; it is passed to startReadFile
	 * and stopReadFile only while lock is held.
	 */
	private int[] readHandle;
	/**
	 * Copy of readHandle taken under the lock, which readFile uses so that the blocking native
	 * read runs without holding the lock.
	 */
	private int[] readHandle2;
	
	private Lock lock;
	
	private native void startReadFile(String path,int[] handle);
	private native void stopReadFile(int[] handle);
	private native int readFile(int[]handle,byte[] data,int offset,int maxLength,long timeout);
	
	private native int tcgetattr(String path);
	private native int tcsetattr(String path,int speed);
	private native void tcflush(String path);
	
	
	public ComIO(String devPath){		
		
		this.devicePath=devPath;
		this.readHandle=new int[4];
		readHandle[0]=-1;
		readHandle[1]=-1;
		readHandle[2]=-1;
		readHandle[3]=0;
		this.readHandle2=new int[4];
		this.lock=new ReentrantLock();
	}
	
	
	/**
	 * Opens the device afresh on each call and writes the string's bytes in the platform default
	 * charset. It then flushes and closes in finally, so the stream is closed even if the write
	 * throws.
	 */
	public void write(String str) throws IOException{
		File f=new File(this.devicePath);
		FileOutputStream fos=new FileOutputStream(f);
		
		try{
			fos.write(str.getBytes());
		}finally{
			fos.flush();
			fos.close();
		}
	}
	
	/**
	 * Same per-call open, write, flush and close as the String form, for raw bytes.
	 */
	public void write(byte[] data) throws IOException{
		File f=new File(this.devicePath);
		FileOutputStream fos=new FileOutputStream(f);
		
		try{
			fos.write(data);
		}finally{
			fos.flush();
			fos.close();
		}
	}
	
	
	/**
	 * Prepares the shared handle, takes a snapshot of it, then performs one native read with
	 * timeout -1 and returns that result unchanged.
	 */
	public int read(byte[] data, int offset, int length){
		
		lock.lock();
		this.startReadFile(this.devicePath, this.readHandle);
		this.readHandle2[0]=this.readHandle[0];
		this.readHandle2[1]=this.readHandle[1];
		this.readHandle2[2]=this.readHandle[2];
		this.readHandle2[3]=this.readHandle[3];
		lock.unlock();
		return this.readFile(this.readHandle2, data, offset, length, -1);
	}
	
	/**
	 * Reads in chunks of at most 10 bytes, each with a native timeout of 5. Until the first
	 * nonzero chunk it keeps polling, and it returns 0 once more than timeout ms have passed.
	 * After data starts, it continues only while a chunk comes back full, so a short chunk ends
	 * the read: with length 64 and 25 bytes waiting, chunks of 10, 10 and 5 arrive and 25 is
	 * returned. The timeout is not checked after the first data.
	 */
	public int read(byte[] data, int offset, int length,long timeout){
		int re=0;
		int ret=0;
		boolean rfirst=false;
		
		lock.lock();
		this.startReadFile(this.devicePath, this.readHandle);
		this.readHandle2[0]=this.readHandle[0];
		this.readHandle2[1]=this.readHandle[1];
		this.readHandle2[2]=this.readHandle[2];
		this.readHandle2[3]=this.readHandle[3];
		lock.unlock();
		
		long systime=System.currentTimeMillis();
		do{
			if(length>10){
				re=this.readFile(this.readHandle2, data, offset+ret, 10,5);
			}else{
				re=this.readFile(this.readHandle2, data, offset+ret, length, 5);
			}
			// Shrinking length and advancing ret keep each chunk inside the caller's range,
			// written at offset+ret.
			length-=re;
			ret+=re;
			if(re!=0){
				rfirst=true;
			}
			if(!rfirst&&System.currentTimeMillis()-systime>timeout){
				break;
			}
		}while(!rfirst||re>=10);

		return ret;
	}
	
	
	/**
	 * Stops the shared native handle, under the same lock that guards the start in both read
	 * methods.
	 */
	public void readFinish(){
		lock.lock();
		this.stopReadFile(this.readHandle);
		lock.unlock();
	}
	

	/**
	 * Builds one busybox stty command from speed, parity, data bits and stop bits, then runs it
	 * and waits. For example, BAUD_9600, EVEN, DATA_BIT_7 and STOP_BIT_2 give "busybox stty -F
	 * <devicePath> 9600 parenb -parodd cs7 cstopb".
	 */
	public void setSerialParam(Baudrate baudrate,VerifyBit verifyBit,DataBit dataBit,StopBit stopBit,FlowControl flowControl){
		
		String parity=verifyBit.toString();
		// substring(5) strips the "BAUD_" prefix, e.g. BAUD_115200 gives "115200". The result
		// is used directly as the stty speed argument.
		String speed=baudrate.toString().substring(5);
		// "DATA_BIT_8".substring(9) gives "8", so dataBits becomes "cs8".
		String dataBits="cs"+dataBit.toString().substring(9);
		String stopBits=dataBit.toString();
		
		// Parity is written to stty as "-parenb", "parenb parodd" or "parenb -parodd".
		if(verifyBit==VerifyBit.NONE)
			parity="-parenb";
		else if(verifyBit==VerifyBit.ODD)
			parity="parenb parodd";
		else if(verifyBit==VerifyBit.EVEN)
			parity="parenb -parodd";
		
		if(stopBit==StopBit.STOP_BIT_1)
			stopBits="-cstopb";
		else if(stopBit==StopBit.STOP_BIT_2)
			stopBits="cstopb";
		
		String command="busybox stty -F "
				+this.devicePath
				+" "+speed
				+" "+parity
				+" "+dataBits
				
				+" "+stopBits;
		// Only a failure to start the process is reported, by printing the command; the exit
		// status of stty is not checked.
		try {
			Runtime.getRuntime().exec(command).waitFor();
			System.out.println("yeah!");
		} catch (IOException e) {
			System.out.println(command);
		}catch(InterruptedException e){};
	}
	
		
	/**
	 * Turns on RTS/CTS handshaking with stty crtscts, run and reported the same way as
	 * setSerialParam.
	 */
	public void enableRTS_CTS(){
		String command="busybox stty -F "
			+this.devicePath
			+" "+"crtscts";
			
		try {
			Runtime.getRuntime().exec(command).waitFor();
			System.out.println("yeah!");
		} catch (IOException e) {
			System.out.println(command);
		}catch(InterruptedException e){};
	}
	
	/**
	 * Reverses enableRTS_CTS by passing -crtscts.
	 */
	public void disableRTS_CTS(){
		String command="busybox stty -F "
			+this.devicePath
			+" "+"-crtscts";
			
		try {
			Runtime.getRuntime().exec(command).waitFor();
			System.out.println("yeah!");
		} catch (IOException e) {
			System.out.println(command);
		}catch(InterruptedException e){};
	}
	
	
		
	
	
	/**
	 * Starts from defaults of 115200, no parity, 8 data bits, 1 stop bit and no flow control, then
	 * runs stty -a and scans its text with regexes. If the process cannot start, the defaults are
	 * returned. If it starts but prints nothing, every flag test fails, so parity becomes ODD,
	 * stop bits 2 and flow control DTR_DSR, while speed and data bits keep their defaults.
	 */
	public Param getSerialParam(){
		Param param=this.new Param();
		
		param.baudrate=Baudrate.BAUD_115200;
		param.verifyBit=VerifyBit.NONE;
		param.dataBit=DataBit.DATA_BIT_8;
		param.stopBit=StopBit.STOP_BIT_1;
		param.flowControl=FlowControl.NONE;

		String com="busybox stty -F "+this.devicePath+" -a";
		Process p;
		int c=0;
		StringBuffer sb=new StringBuffer();

		try {
			p=Runtime.getRuntime().exec(com);
			InputStream is=p.getInputStream();
			
			// Each byte is cast straight to a char, and each ';' becomes a space, so text such as
			// "baud;" reads as "baud ".
			while((c=is.read())!=-1){
				if((char)c==';')
					sb.append(" ");
				else
					sb.append((char)c);
			}
						
			String result=sb.toString();
			String pattern;
			
			// The (\r|\n|.)* prefix lets the match span lines, and because it is greedy, group 2
			// is the last listed speed that follows "speed". The \b stops 115200 from matching
			// inside a longer number such as 1152000.
			pattern="(\\r|\\n|.)*"
				+ "speed\\s+"
				+ "(300|600|1200|2400|4800|9600|19200|38400|43000|56000|57600|115200)\\b"
				+ "(\\r|\\n|.)*";
			
			Pattern pr=Pattern.compile(pattern);
			Matcher mc=pr.matcher(result);
			// If no speed from the list appears (e.g. stty failed and printed nothing), the speed is
			// "" and the baudrate keeps its default. Speeds 43000 and 56000 match but leave the
			// baudrate at its default too.
			String speed=mc.matches()?mc.group(2):"";
			
			if(speed.equals("300"))
				param.baudrate=Baudrate.BAUD_300;
			else if(speed.equals("600"))
				param.baudrate=Baudrate.BAUD_600;
			else if(speed.equals("1200"))
				param.baudrate=Baudrate.BAUD_1200;
			else if(speed.equals("2400"))
				param.baudrate=Baudrate.BAUD_2400;
			else if(speed.equals("4800"))
				param.baudrate=Baudrate.BAUD_4800;
			else if(speed.equals("9600"))
				param.baudrate=Baudrate.BAUD_9600;
			else if(speed.equals("19200"))
				param.baudrate=Baudrate.BAUD_19200;
			else if(speed.equals("38400"))
				param.baudrate=Baudrate.BAUD_38400;
			else if(speed.equals("57600"))
				param.baudrate=Baudrate.BAUD_57600;
			else if(speed.equals("115200"))
				param.baudrate=Baudrate.BAUD_115200;
			else;
			
			
			// "-parenb" anywhere in the text means parity off.
			pattern="(\r|\n|.)*"
				+ "(-parenb)"
				+ "(\r|\n|.)*";
			Pattern prn=Pattern.compile(pattern);
			Matcher mcn=prn.matcher(result);
			boolean nverifybit=mcn.matches();
			
			
			pattern="(\r|\n|.)*"
					+ "(-parodd)"
					+ "(\r|\n|.)*";
			Pattern pro=Pattern.compile(pattern);
			Matcher mco=pro.matcher(result);
			boolean overifybit=mco.matches();
			
			// Without -parenb, -parodd means even parity and its absence means odd; for example,
			// text containing "parenb -parodd" gives EVEN.
			if(nverifybit){
				param.verifyBit=VerifyBit.NONE;
			}else if(!nverifybit&&overifybit){
				param.verifyBit=VerifyBit.EVEN;
			}else if(!nverifybit&&!overifybit){
				param.verifyBit=VerifyBit.ODD;
			}else;
						
			pattern="(\r|\n|.)*"
					+ "(-cstopb)"
					+ "(\r|\n|.)*";
			Pattern psb=Pattern.compile(pattern);
			Matcher mcb=psb.matcher(result);
			boolean csb=mcb.matches();
			
			// "-cstopb" gives one stop bit; its absence gives two.
			if(csb)
				param.stopBit=StopBit.STOP_BIT_1;
			else
				param.stopBit=StopBit.STOP_BIT_2;
			
			//"-ixon" means flow control is off; otherwise it is reported as DTR_DSR
			
			pattern="(\r|\n|.)*"
					+ "(-ixon)"
					+ "(\r|\n|.)*";
			Pattern pfc=Pattern.compile(pattern);
			Matcher mfc=pfc.matcher(result);
			boolean dc=mfc.matches();
			if(dc)
				param.flowControl=FlowControl.NONE;
			else
				param.flowControl=FlowControl.DTR_DSR;
			
			// The greedy prefix picks the last token from cs5 to cs8; with none present, dataBit
			// stays DATA_BIT_8.
			pattern="(\r|\n|.)*(cs5|cs6|cs7|cs8)(\r|\n|.)*";
			Pattern psn=Pattern.compile(pattern);
			Matcher mcs=psn.matcher(result);
			String size=mcs.matches()?mcs.group(2):"";
			
			if(size.equals("cs8"))
				param.dataBit=DataBit.DATA_BIT_8;
			else if(size.equals("cs7"))
				param.dataBit=DataBit.DATA_BIT_7;
			else if(size.equals("cs6"))
				param.dataBit=DataBit.DATA_BIT_6;
			else if(size.equals("cs5"))
				param.dataBit=DataBit.DATA_BIT_5;
			else;
			
		} catch (IOException e) {
			System.out.println(com+e.toString());
		}
		
		
		return param;
	}
	
	
	/**
	 * Asks the native side for the current speed as a plain number and maps it to the enum; any
	 * value not listed, such as 230400, gives BAUD_UNKNOWN.
	 */
	public Baudrate getSerialBaudrate(){
		int rate=this.tcgetattr(this.devicePath);
		switch(rate){
		case 300:
			return Baudrate.BAUD_300;
		case 600:
			return Baudrate.BAUD_600;
		case 1200:
			return Baudrate.BAUD_1200;
		case 2400:
			return Baudrate.BAUD_2400;
		case 4800:
			return Baudrate.BAUD_4800;
		case 9600:
			return Baudrate.BAUD_9600;
		case 19200:
			return Baudrate.BAUD_19200;
		case 38400:
			return Baudrate.BAUD_38400;
		case 57600:
			return Baudrate.BAUD_57600;
		case 115200:
			return Baudrate.BAUD_115200;
		default:
			return Baudrate.BAUD_UNKNOWN;
		}
	}
	
	/**
	 * Maps the enum to its numeric rate for tcsetattr; BAUD_UNKNOWN reaches default and returns
	 * without touching the device.
	 */
	public void setSerialBaudrate(Baudrate brate){
		int rate=0;
		switch(brate){
		case BAUD_300:
			rate=300;
			break;
		case BAUD_600:
			rate=600;
			break;
		case BAUD_1200:
			rate=1200;
			break;
		case BAUD_2400:
			rate=2400;
			break;
		case BAUD_4800:
			rate=4800;
			break;
		case BAUD_9600:
			rate=9600;
			break;
		case BAUD_19200:
			rate=19200;
			break;
		case BAUD_38400:
			rate=38400;
			break;
		case BAUD_57600:
			rate=57600;
			break;
		case BAUD_115200:
			rate=115200;
			break;
		default:
			return;
		}
		
		this.tcsetattr(this.devicePath, rate);
				
	}
	
	/**
	 * Passes the number through unchecked, so rates outside the enum reach the native call as
	 * given.
	 */
	public void setSerialBaudrate(int rate){
		this.tcsetattr(this.devicePath, rate);		
	}
	
	public void clearBuffer(){
		this.tcflush(this.devicePath);
	}
	
}
