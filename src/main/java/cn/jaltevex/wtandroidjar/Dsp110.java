/*
 * Drives a display on a serial port by writing short command byte sequences through a ComIO built
 * on the given device path. Every command method builds its bytes and writes them in one
 * ComIO.write call. It returns true on success, or prints the stack trace and returns false on
 * IOException.
 */
package cn.jaltevex.wtandroidjar;

import java.io.IOException;

public class Dsp110 {

	ComIO comio=null;
	
	public Dsp110(String comport){	
		comio=new ComIO(comport);
	}
	
	/**
	 * Sets the port speed through the native baud call before any command is written; the
	 * one-argument constructor leaves the speed unchanged.
	 */
	public Dsp110(String comport,ComIO.Baudrate baud){
		comio=new ComIO(comport);
		comio.setSerialBaudrate(baud);
	}

	/**
	 * Only stops ComIO's shared read handle; writes open and close the device on each call.
	 */
	public void DSP_Close(){
		comio.readFinish();
	}
	
	public boolean DSP_ClearScreen(){
		try{
			comio.write(new byte[]{(byte)0x0c});
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean DSP_ClearLine(){
		try{
			comio.write(new byte[]{(byte)0x18});
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
		
	public boolean DSP_Init(){
		try{
			comio.write(new byte[]{0x1b,0x40});
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Frames the text as 1B 51 41, then the text bytes, then 0D; for example, "AB" in US-ASCII
	 * becomes the six bytes 1B 51 41 41 42 0D. An unknown charset name makes getBytes throw
	 * UnsupportedEncodingException, which is an IOException, so false is returned.
	 */
	public boolean DSP_Dispay(String str,String charset){
		
		try {
			byte[] d;
			if(charset.equalsIgnoreCase("cp866")){
				byte[] convert=new byte[str.length()];
				for(int i=0;i<str.length();i++){
					char ch=str.charAt(i);
					if(CharsetMap.cp866Map.containsKey(ch+"")){
						convert[i]=CharsetMap.cp866Map.get(ch+"");
					}else{
						// Characters missing from the map fall back to the first byte of their
						// default-charset encoding, which keeps one byte per character.
						convert[i]=(ch+"").getBytes()[0];
					}
				}
						
				d=convert;			
			}else
				d=str.getBytes(charset);
			byte[] o=new byte[d.length+4];
			o[0]=0x1b;
			o[1]=0x51;
			o[2]=0x41;
			System.arraycopy(d, 0, o, 3, d.length);
			o[o.length-1]=0x0d;
			comio.write(o);
			return true;
		} catch(IOException e){
				e.printStackTrace();
				return false;
		}
	}
	
	
	/**
	 * set cursor state
	 * 0: invisible
	 * 1: visible
	 */
	public boolean DSP_SetCursorState(int way){
		// The int is cast to byte, so only its low 8 bits are sent; for example, 300 becomes 44.
		// The same holds for the int arguments of the methods below.
		byte[] o={0x1b,0x5f,(byte)way};
		try {
			comio.write(o);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public boolean DSP_MoveCursor(int pos){
		byte[] o={0x1b,0x6c,(byte)pos};
		try {
			comio.write(o);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public boolean DSP_SetWords1State(int way){
		byte[] o={0x1b,0x73,(byte)way};
		try {
			comio.write(o);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	public boolean DSP_SetWords2State(int way){
		byte[] o={0x1f,0x50,(byte)way};
		try {
			comio.write(o);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean DSP_SetBrightness(int brightness){
		byte[] o={0x14,(byte)brightness};
		try {
			comio.write(o);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
		
}
