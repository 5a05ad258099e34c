/*
 * Drives a USB printer by building ESC/POS-style command sequences as int arrays, one element per
 * byte, and sending each one through OutPutSerialPort to UsbIO.sendDataPrn. The constructor hands
 * the VID and PID to UsbIO, and the class keeps no fields of its own. All lasting state therefore
 * lives in the printer: spacing, alignment, print modes and code page set by one call stay in
 * effect for later calls until another call changes them or PRN_Init resets them. Text goes out
 * through PRN_Print, either through a Java charset or a hand-built Vietnamese code page mapping.
 * The bitmap methods turn pixels into ESC *, GS v 0 or FS q dot data.
 */
package cn.jaltevex.wtandroidjar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

public class UsbPrinter
{
	public UsbPrinter(int svid, int spid) //构造函数，传入USB打印机的VID和PID
	{
		UsbIO.setVidAndPidPrn(svid, spid); //设置USB打印机的VID和PID
	}
	
	/**
	 * Any non-negative count from sendDataPrn counts as success, so a send that reports 0 bytes
	 * still returns true. Most commands return this result directly, the bitmap methods ignore it,
	 * and the two status queries call sendDataPrn themselves.
	 */
	private boolean OutPutSerialPort(int[] Cmd) //发送命令数据到USB打印机
	{
		int size = UsbIO.sendDataPrn(Cmd, Cmd.length);
		return size >= 0;	//发送成功返回true
	}
	
	/**
	 * ESC @ resets the printer to its power-on settings, clearing line spacing, alignment, print
	 * mode and the other settings the methods below change.
	 */
	public boolean PRN_Init() 
	{
		int Cmd[] = {0x1B, 0x40};
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;
	}

	/**
	 * Prefixes the caller's tab positions with ESC D and copies them unchanged, so any terminating
	 * 0 the command needs must already be in Cmd; an empty array sends just the two command bytes.
	 */
	public boolean PRN_SetHT(int[] Cmd)
	{
		int[] cmd = new int[Cmd.length+2];
		cmd[0] = 0x1B;	
		cmd[1] = 0x44;
		for(int i=0;i<Cmd.length;i++)
		{
			cmd[i+2] = Cmd[i];
		}
		
		if(OutPutSerialPort(cmd))
			return true;
		else 
			return false;		
	}

	/**
	 * HT moves the print position to the next tab stop set by PRN_SetHT.
	 */
	public boolean PRN_HT() 
	{
		int Cmd[] = {0x09};
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;	
	}
	
	/**
	 * LF prints whatever is buffered and advances one line at the current line spacing.
	 */
	public boolean PRN_PrintBuffer() 
	{
		int[] Cmd = {0x0A};
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;	
	}

	/**
	 * Sends DLE EOT with the given status type. Returns -1 when sendDataPrn reports fewer than one
	 * byte, otherwise whatever value Cmd[0] holds after the call.
	 */
	public int PRN_GetStatus(int status)
	{
		// 0x10 0x04     value
		int[] Cmd = new int[3];
		Cmd[0] = 0x10;
		Cmd[1] = 0x04;
		// Keeps only the low 8 bits: toHexString and parseInt give back the same non-negative
		// number, so 300 becomes 0x12C and the cast leaves 44. A negative argument makes parseInt
		// throw NumberFormatException, which is not caught; other methods below use the same
		// conversion.
		Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(status),16);
		
		int size = UsbIO.sendDataPrn(Cmd, Cmd.length);
		if (size < 1)
			return -1;   // error
		return Cmd[0];	// print status
	}

	public boolean PRN_PrintAndFeedDot(int Count) 
	{
		int[] Cmd = new int[3];
		Cmd[0] = 0x1B;
		Cmd[1] = 0x4A;
		// ESC J n prints the buffer and feeds n dots.
		Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(Count),16);
		
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;	
	}
	
	public boolean PRN_PrintAndFeedLine(int Count) 
	{
		int[] Cmd = new int[3];
		Cmd[0] = 0x1B;
		Cmd[1] = 0x64;
		// ESC d n prints the buffer and feeds n lines.
		Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(Count),16);
		
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;	
	}	

	public boolean PRN_SetCharRightSpace(int Count) 
	{
		int[] Cmd = new int[3];
		Cmd[0] = 0x1B;
		Cmd[1] = 0x20;
		// ESC SP n sets the space added to the right of each character.
		Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(Count),16);
		
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;	
	}
	
    public boolean PRN_SelectPrintMode(int value) 
    {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
		Cmd[1] = 0x21;
		// ESC ! writes the whole print-mode byte at once, so each call replaces every mode bit set
		// by earlier ESC ! calls, including those from the font enable and disable methods below.
		Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(value),16);
		
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		    	
    }	
    
  	
 	public boolean PRN_PrintDotBitmap(String file, int type) 
 	{
        int[] Cmd3 = new int[3];	//创建数组，数组名为cmd3，类型为int型，数组类型
 		Cmd3[0] = 0x1B;
 		Cmd3[1] = 0x61;
 		// ESC a with the type byte sets alignment before the image. It is sent before the try, so
 		// it takes effect even if loading fails, and it is not restored afterwards.
 		Cmd3[2] = (byte)type;
 		OutPutSerialPort(Cmd3);
 		
 		// ESC 3 with its third byte left at 0 sets line spacing to zero, so each 24-dot band
 		// printed below sits directly under the one above.
 		int[] Cmd2 = new int[3];
 		Cmd2[0] = 0x1B;		
 		Cmd2[1] = 0x33;
 		OutPutSerialPort(Cmd2);
 		 		    	
    	try
    	{
    		File bmpFile = new File(file);			
    		BitmapFactory.Options opts = new BitmapFactory.Options();   	//BitmapFactory的解码选项
    	    opts.inJustDecodeBounds = true;
    	    BitmapFactory.decodeFile(file,opts); 			//只解码图片尺寸
    	    int width = opts.outWidth;	//图片解码得到的宽度
    	    int height = opts.outHeight;
    		// A missing file makes FileInputStream throw. The catch then returns false, and the
    		// finally block still restores the spacing.
    		FileInputStream filestream = new FileInputStream(bmpFile);
    		Bitmap bmp = BitmapFactory.decodeStream(filestream);   		 
    		// Renders one 24-dot-high band per pass and makes height/24+1 passes. For example, a
    		// height of 50 gives 3 bands, and rows 50 to 71 of the last band lie beyond the image
    		// and print white.
    		for(int i=0;i<height/24+1;i++)	//每次处理24点高的一行
    		{    			
        		// Holds the 5-byte ESC * header, 3 bytes per column and 3 trailing line-end bytes.
        		// A fresh array per band starts all zero, which the bit adding below relies on.
        		int[] cmd = new int[(width*3+5)+3];
        		cmd[0] = 0x1b;
        		cmd[1] = '*';
        		// Mode 33 is the 24-dot double-density bit image. The next two bytes give the
        		// column count low byte first, so width 384 gives 128 and 1.
        		cmd[2] = 33;
        		cmd[3] = (byte)(width%256);
        		cmd[4] = (byte)(width/256);
        		int count = (width*3+5);
        		for(int x=0;x<width;x++)		//逐列处理图片宽度
        		{
        			for(int m=0;m<24;m++)
        			{
        				int ii = i*24 + m;
        				int color = 0;
        				if(ii < height) //判断是否超过图片高度      				
        					color = bmp.getPixel(x, ii); //取(x, ii)处的像素颜色，基准是 0,0
        				// Dot m of the band sits in byte m/8 of its column with the top dot in the
        				// high bit, so m=10 sets 0x20 in the column's second byte. Only pixels
        				// exactly equal to opaque Color.BLACK set a bit; dark grey or transparent
        				// pixels print white.
        				if(color == Color.BLACK) //是否是黑色
        					cmd[5+x*3+(m/8)] += (byte)(0x80>>(m%8)); //黑点置位
        			}
        		}      		  
        		// The LF CR LF fill the last three slots, with count ending on the final index of
        		// the array.
        		cmd[count] = 10; 
        		count += 1;
        		cmd[count] = 13;
        		count += 1;
        		cmd[count] = 10; 
        		     		
        		OutPutSerialPort(cmd);
    		} 
    		filestream.close();   
    		bmp.recycle(); //回收位图，
        } 
        catch(Exception e)
        {
        	return false;
        }  
        finally
        {
    		// This runs on success and on failure. ESC 2 restores the default line spacing changed
    		// above.
    		int[] cmd = new int[2];
    		cmd[0] = 0x1b;
    		cmd[1] = 50;
    		OutPutSerialPort(cmd);      
        }
        return true;
 	}    	  
 	
 	public boolean PRN_PrintDotBitmap(Bitmap bmp, int type) 	//打印位图
 	{
        int[] Cmd3 = new int[3];	//临时变量
 		Cmd3[0] = 0x1B;
 		Cmd3[1] = 0x61;
 		Cmd3[2] = (byte)type;
 		OutPutSerialPort(Cmd3);	//交给UsbIO发送到打印机
 		
 		int[] Cmd2 = new int[3];
 		Cmd2[0] = 0x1B;		
 		Cmd2[1] = 0x33;
 		OutPutSerialPort(Cmd2);
 		 		    	
    	try
    	{
    		// Uses the same 24-dot band encoding as the file overload but reads the size straight
    		// from the caller's Bitmap, which this method does not recycle.
    		int width = bmp.getWidth();
    		int height = bmp.getHeight();  		 
    		for(int i=0;i<height/24+1;i++)
    		{    			
        		int[] cmd = new int[(width*3+5)+3];
        		cmd[0] = 0x1b;
        		cmd[1] = '*';
        		cmd[2] = 33;
        		cmd[3] = (byte)(width%256);
        		cmd[4] = (byte)(width/256);
        		int count = (width*3+5);
        		for(int x=0;x<width;x++)
        		{
        			for(int m=0;m<24;m++)
        			{
        				int ii = i*24 + m;
        				int color = 0;
        				if(ii < height)         				
        					color = bmp.getPixel(x, ii);
        				if(color == Color.BLACK)
        					cmd[5+x*3+(m/8)] += (byte)(0x80>>(m%8));
        			}
        		}      		  
        		cmd[count] = '\n'; 
        		count += 1;
        		cmd[count] = '\r';
        		count += 1;
        		cmd[count] = '\n'; 
        		     		
        		OutPutSerialPort(cmd);
    		}    		   
        } 
        catch(Exception e)
        {
        	return false;
        }  
        finally
        {
    		// As in the file overload, ESC 2 restores the default spacing on success and on
    		// failure.
    		int[] cmd = new int[2];
    		cmd[0] = 0x1b;
    		cmd[1] = 50;
    		OutPutSerialPort(cmd);      
        }
        return true;
 	}   
 	
	public boolean PRN_PrintDotBitmap1(String file,int m,int n) 	//以光栅位图方式打印
 	{		
		int[] Cmd3 = new int[3];
		Cmd3[0] = 0x1B;
		Cmd3[1] = 0x61;
		Cmd3[2] = (byte)m;
		OutPutSerialPort(Cmd3);
		
		int[] Cmd2 = new int[3];
		Cmd2[0] = 0x1B;		
		Cmd2[1] = 0x33;
		OutPutSerialPort(Cmd2);

    	try
    	{
    		File bmpFile = new File(file);			
    		BitmapFactory.Options opts = new BitmapFactory.Options();
    	    opts.inJustDecodeBounds = true;
    	    BitmapFactory.decodeFile(file,opts); 			//只解码图片尺寸
    	    int width = opts.outWidth;
    	    int height = opts.outHeight;
    		FileInputStream filestream = new FileInputStream(bmpFile);
    		Bitmap Imap = BitmapFactory.decodeStream(filestream);
    		
    		// 按每块2303点行分块发送
    		int i = height/2303;
    		// i counts full 2303-row chunks. Each row takes width/8+1 bytes, one more than needed
    		// when width is a multiple of 8, so width 384 gives 49 bytes with the last one always
    		// white. The array is sized for one full chunk plus the 8-byte GS v 0 header.
    		int[] datas = new int[(width/8+1)*2303+8];
    		for(int k=0;k<i;k++)
    		{    			
    			datas[0] = 0x1D;
    			datas[1] = 0x76;
    			datas[2] = 0x30;
    			// m sets the alignment above, and n becomes the mode byte of GS v 0.
    			datas[3] = (byte)n;
    			// xL and xH give the bytes per row, low byte first.
    			datas[4] = (byte)((width/8+1)%256);
    			datas[5] = (byte)((width/8+1)/256);
    			// yL=0xff and yH=0x08 give 8*256+255 = 2303 rows, matching the chunk size.
    			datas[6] = (byte)0xff;
    			datas[7] = (byte)0x08;
    			int count = (width/8+1)*2303+8;
    			// x walks rows and m1 walks byte columns, so the data is row-major. Row x starts
    			// at offset 8+(width/8+1)*x, with the leftmost dot of each byte in its high bit.
    			for(int x=0;x<2303;x++)
    			{
    				for(int m1=0;m1<(width/8+1);m1++)
    				{
    					for(int m2=0;m2<8;m2++)
    					{
    						int ii = m1*8 + m2;
    						int color = 0;
    						if(ii < width)         				
    							color = Imap.getPixel(ii, k*2303+x);
    						if(color == Color.BLACK)
    							datas[(width/8+1)*x+8+m1] += (byte)(0x80>>(m2));
    					}
    				}
    			}      		 
    			
    			OutPutSerialPort(datas);
    			// The array is reused for every chunk and bits are added with +=. Its contents
    			// must be zeroed after each send, or dots from one chunk would add into the next.
    			for(int c=0;c<count;c++)
    				datas[c] = 0;
    			Thread.sleep(50);
    		}
    		
    		// The last block takes the remaining rows: height 5000 gives i=2 full chunks of 2303
    		// and a final block of 394 rows. A height below 2303 sends no full chunk, and this
    		// block holds the whole image.
    		int count = (width/8+1)*(height-i*2303)+8;
    		datas = new int[count];
    		datas[0] = 0x1D;
			datas[1] = 0x76;
			datas[2] = 0x30;
			datas[3] = (byte)n;
			datas[4] = (byte)((width/8+1)%256);
			datas[5] = (byte)((width/8+1)/256);
			datas[6] = (byte)((height-i*2303)%256);
			datas[7] = (byte)((height-i*2303)/256);
    		for(int x=0;x<(height-i*2303);x++)
			{
				for(int m1=0;m1<(width/8+1);m1++)
				{
					for(int m2=0;m2<8;m2++)
					{
						int ii = m1*8 + m2;
						int color = 0;
						if(ii < width)         				
							color = Imap.getPixel(ii, i*2303+x);
						if(color == Color.BLACK)
							datas[(width/8+1)*x+8+m1] += (byte)(0x80>>(m2));
					}
				}
			}      		 
			
			OutPutSerialPort(datas);   			
        } 
        catch(Exception e)
        {
        	return false;
        }    
        finally
        {
        	// Sends LF CR on success and on failure. Unlike PRN_PrintDotBitmap, this leaves the
        	// zero spacing set by ESC 3 above in place.
        	int[] Cmd = new int[2];
        	Cmd[0] = 0x0A;
        	Cmd[1] = 0x0D;
        	OutPutSerialPort(Cmd);
        }
        
		return true;
 	}	
	
    public boolean PRN_PrintDotBitmap1(Bitmap bmp,int m, int n) 	//以光栅位图方式打印
	{    	
		int[] Cmd3 = new int[3];
		Cmd3[0] = 0x1B;
		Cmd3[1] = 0x61;
		Cmd3[2] = (byte)m;
		OutPutSerialPort(Cmd3);
		
		int[] Cmd2 = new int[3];
		Cmd2[0] = 0x1B;		
		Cmd2[1] = 0x33;
		OutPutSerialPort(Cmd2);

		int[] datas = null;
    	try
    	{
    		int width = bmp.getWidth();
    		int height = bmp.getHeight();  		
    		// Sends the whole image as one GS v 0 block without splitting it into chunks, so yL
    		// and yH carry the full height; 600 rows gives 88 and 2. The per-row layout matches
    		// the file overload.
    		int i = (width/8+1)*height+8;
    		datas = new int[i];
			datas[0] = 0x1D;
			datas[1] = 0x76;
			datas[2] = 0x30;
			datas[3] = (byte)n;
			datas[4] = (byte)((width/8+1)%256);
			datas[5] = (byte)((width/8+1)/256);
			datas[6] = (byte)(height%256);
			datas[7] = (byte)(height/256);

    		for(int x=0;x<height;x++)
			{
				for(int m1=0;m1<(width/8+1);m1++)
				{
					for(int m2=0;m2<8;m2++)
					{
						int ii = m1*8 + m2;
						int color = 0;
						if(ii < width)         				
							color = bmp.getPixel(ii, x);
						if(color == Color.BLACK)
							datas[(width/8+1)*x+8+m1] += (byte)(0x80>>(m2));
					}
				}
			}      		 
			OutPutSerialPort(datas);
        } 
        catch(Exception e)
        {
        	return false;
        }    
        finally
        {
        	int[] Cmd = new int[2];
        	Cmd[0] = 0x0A;
        	Cmd[1] = 0x0D;
        	OutPutSerialPort(Cmd);
        }
        
		return true;
	}

 	public boolean PRN_DefineNVBmp(String file) 	//定义NV位图
    {
    	try
    	{
    		File bmpFile = new File(file);			
    		BitmapFactory.Options opts = new BitmapFactory.Options();
    	    opts.inJustDecodeBounds = true;
    	    BitmapFactory.decodeFile(file,opts); 			//只解码图片尺寸
    	    int width = opts.outWidth;
    	    int height = opts.outHeight;
    	    // Counts the 8-dot bytes per column, rounding up, so 237 rows gives 30.
    	    int heightBytes = (height+7) / 8;
    		FileInputStream filestream = new FileInputStream(bmpFile);
    		Bitmap imap = BitmapFactory.decodeStream(filestream);
    		// Data is column-major, heightBytes bytes per column. The buffer covers (width+7)/8*8
    		// columns so the padding columns stay zero, plus the 7-byte FS q header.
    		int[] bmp = new int[(width+7)/8*8 * heightBytes + 7];
    		bmp[0] = 0x1c;
    		bmp[1] = 0x71;
    		// FS q with a count of 1 defines a single NV image, replacing the NV images stored
    		// before.
    		bmp[2] = 0x01;
    		// The header counts width and height in 8-dot units, both rounded up, so that it agrees
    		// with the data: (width+7)/8*8 columns (the added ones white) of heightBytes bytes, e.g.
    		// 380x237 gives 48 and 30, and 48*30*8 = 11520 = 384*30.
    		bmp[3] = (byte)(((width+7)/8)%256);
    		bmp[4] = (byte)(((width+7)/8)/256);
    		bmp[5] = (byte)(heightBytes%256);
    		bmp[6] = (byte)(heightBytes/256);
			for(int x = 0; x < width; x++)
			{
				for(int m = 0; m < heightBytes; m++)
				{
					for(int n = 0; n < 8; n++)
					{						
						int y = m*8+n;
						int color = 0;
						if(y < height)
							color = imap.getPixel(x, y);						
						// Dot y of column x goes to byte 7+x*heightBytes+y/8 with the top dot in
						// the high bit; x=2, y=11 with heightBytes 30 sets 0x10 in byte 68.
						if(color == Color.BLACK)
							bmp[7+m+ x*heightBytes] += (byte)(0x80 >> (n));
					}
				}
			}
			// Returns true once the data has gone to OutPutSerialPort, without checking its
			// result.
			OutPutSerialPort(bmp);
			return true;
    	}
    	catch(Exception e)
        { 
            return false;
        }
    }
    
    public boolean PRN_DefineNVBmp(Bitmap imap)
    {
    	try
    	{
    		// Uses the same FS q 1 encoding as the file overload, sizing from the Bitmap itself;
    		// the Bitmap is not recycled here.
    		int width = imap.getWidth();
    		int height = imap.getHeight();  		
    		int heightBytes = (height+7)/8;
    		int size = (width+7)/8*8 * heightBytes + 7;
    		int[] bmp = new int[size];
    		bmp[0] = 0x1c;
    		bmp[1] = 0x71;
    		bmp[2] = 0x01;
    		bmp[3] = (byte)(((width+7)/8)%256);
    		bmp[4] = (byte)(((width+7)/8)/256);
    		bmp[5] = (byte)(heightBytes%256);
    		bmp[6] = (byte)(heightBytes/256);			
			for(int x = 0; x < width; x++)
			{
				for(int m = 0; m < heightBytes; m++)
				{
					for(int n = 0; n < 8; n++)
					{						
						int y = m*8+n;
						int color = 0;
						if(y < height)
							color = imap.getPixel(x, y);						
						if(color == Color.BLACK)
							bmp[7+m+ x*heightBytes] += (byte)(0x80 >> (n));
					}
				}
			}
			OutPutSerialPort(bmp);
			return true;
    	}
    	catch(Exception e)
        { 
            return false;        
        }
    }	    

    public boolean PRN_PrintNVBitmap(int n) 	//打印NV位图
    {
    	int[] Cmd = new int[4];
    	Cmd[0] = 0x1C;
    	Cmd[1] = 0x70;  //112
    	// The fixed 0x01 selects image 1, the single image that FS q 1 defines in PRN_DefineNVBmp; the
    	// argument fills the last byte.
    	Cmd[2] = 0x01;
    	Cmd[3] = (byte) n;   	
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * ESC 2 undoes both PRN_SetLineSpace and the zero spacing that PRN_PrintDotBitmap1 leaves
     * behind.
     */
    public boolean PRN_SetDefaultSpace() 	//设置默认行间距
    {
    	int[] Cmd = new int[2];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x32;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * ESC 3 n sets line spacing, which stays in effect until PRN_SetDefaultSpace, PRN_Init or
     * another call changes it.
     */
    public boolean PRN_SetLineSpace(int n) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x33;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(n),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * ESC E n turns bold on or off according to the lowest bit of n.
     */
    public boolean PRN_EnableBoldFont(int value) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x45;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(value),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
	
    /**
     * ESC G n turns double-strike on or off according to the lowest bit of n.
     */
    public boolean PRN_EnableOverlap(int value) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x47;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(value),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * ESC R n selects an international character set, which changes a few ASCII positions.
     */
    public boolean PRN_SelectUnicode(int value) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x52;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(value),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_SetBarCodeAera(byte C, byte P) {
		return false;
    }

    /**
     * The fourth byte stays 0, so ESC c 5 0 enables the panel feed button; PRN_DisableFeedKey
     * sends 1 instead to disable it.
     */
    public boolean PRN_EnableFeedKey() {
    	int[] Cmd = new int[4];
    	Cmd[0] = 0x1B;

    	Cmd[1] = 0x63;
    	Cmd[2] = 0x35;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
   
    public boolean PRN_DisableFeedKey() {
    	int[] Cmd = new int[4];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x63;
    	Cmd[2] = 0x35;
    	Cmd[3] = 0x01;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * GS H n sets where the human-readable digits print relative to a barcode.
     */
    public boolean PRN_SetBarCodeHRI(int value) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x48;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(value),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * GS h n sets the barcode height; GS w below sets the module width.
     */
    public boolean PRN_SetBarCodeHeight(int height) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x68;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(height),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_SetBarCodeWidth(int w) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x77;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(w),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * Sends GS k in one of two forms. Types 0 to 6 put the data after the type byte and end it
     * with 0, and types 65 to 73 put a length byte before the data. Any other type returns false
     * before anything is sent.
     */
    public boolean PRN_PrintBarCode(int type, String Str) {
    	
    	// The length is the byte count of Str in the platform default charset, which equals the
    	// character count for ASCII digits.
    	byte[] data = Str.getBytes();
    	int size = data.length;
    	int[] values = new int[size];
    	for(int i=0;i<data.length;i++)
    		values[i] = data[i];
    	
    	int[] Cmd = null;
        if (type<0 || type>6) {
            if (65<=type && type<=73) {
            } else {
                return false;
            }
            Cmd = new int[size + 4];
            Cmd[0] = 0x1D;
            Cmd[1] = 0x6B;
            Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(type),16);
            // For type 65 with 12 digits this gives 1D 6B 41 0C followed by the digits.
            Cmd[3] = (byte) size;
            for(int m=0;m<size;m++)
            	Cmd[4+m] = values[m];
        } else {
            Cmd = new int[size + 4];
            Cmd[0] = 0x1D;
            Cmd[1] = 0x6B;
            Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(type),16);
            for(int m=0;m<size;m++)
            	Cmd[3+m] = values[m];
            Cmd[3+size] = 0;
        }
        
        // Checks the data length per type after Cmd is built, and a failed check returns false
        // without sending. For example, type 2 accepts 13 bytes but rejects 14, and types 5 and 70
        // need an even count.
        switch (type) {
        case 0:
        case 1:
            if (11<=size && size<=12) {
                break;
            }
            return false;
        case 2:
        case 7:
            if (12<=size && size<=13) {
                break;
            } else {
                return false;
            }
        case 3:
        case 8:
            if (7<=size && size<=8) {
                break;
            } else {
                return false;
            }
        case 4:
        case 6:
            if (1<=size) {
                break;
            } else {
                return false;
            }
        case 5:
            if (1<=size && size%2==0) {
                break;
            } else {
                return false;
            }
         case 65:
         case 66:
             if (11<=size && size<=12) {
                 break;
             }
             return false;
         case 67:
         case 74:
             if (12<=size && size<=13) {
                 break;
             } else {
                 return false;
             }
         case 69:
         case 71:
         case 72:
         case 73:
             if (1<=size && size<=255) {
                 break;
             } else {
                 return false;
             }
        case 70:
            if (1<=size && size<=255 && size%2==0) {
                break;
            } else {
                return false;
            }
         case 75:
        	 if (7<=size && size<=8) {
        		 break;
        	 } else {
        		 return false;
        	 }
         case 68:
        	 if (7<=size && size<=8) {
        		 break;
        	 } else {
        		 return false;
        	 }
        }
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * Sets the ESC ! byte to 0x10 alone, so double width, underline or any other ESC ! mode set
     * earlier is cleared.
     */
    public boolean PRN_EnableFontDoubleHeight() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x10;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * Every ESC ! disable method sends 0, clearing all ESC ! modes, not only the one in its name.
     */
    public boolean PRN_DisableFontDoubleHeight() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x00;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_EnableFontDoubleWidth() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x20;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
   
    public boolean PRN_DisableFontDoubleWidth() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x00;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * GS ! is a size setting separate from ESC !; 0x11 doubles both width and height, and
     * PRN_FontMultiple writes the same byte.
     */
    public boolean PRN_EnableDoubleWidthandHeight() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x11;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_DisableDoubleWidthandHeight() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x00;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_EnableFontUnderline() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	// 0x80 is the underline bit of ESC !.
    	Cmd[2] = (byte)0x80;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_DisableFontUnderline() {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x21;
    	Cmd[2] = 0x00;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * FS & enters Chinese character mode, and FS . in PRN_DisableChinese leaves it.
     */
    public boolean PRN_EnableChinese() {
    	int[] Cmd = new int[2];
    	Cmd[0] = 0x1c;
    	Cmd[1] = 0x26;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    public boolean PRN_DisableChinese() {
    	int[] Cmd = new int[2];
    	Cmd[0] = 0x1c;
    	Cmd[1] = 0x2e;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * FS S sets the left and right spacing for Chinese characters, each passed through the
     * low-byte conversion.
     */
    public boolean PRN_SetChineseSpace(int left, int right) {
    	int[] Cmd = new int[4];
    	Cmd[0] = 0x1c;
    	Cmd[1] = 0x53;
    	Cmd[2] = (byte)Integer.parseInt(Integer.toHexString(left),16);
    	Cmd[3] = (byte)Integer.parseInt(Integer.toHexString(right),16);
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }

    /**
     * ESC i requests a full cut, and ESC m in PRN_HalfCutPaper requests a partial cut.
     */
    public boolean PRN_CutPaper() {
    	int[] Cmd = new int[2];
    	Cmd[0] = 0x1b;
    	Cmd[1] = 0x69;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }   
    
    public boolean PRN_HalfCutPaper() {
    	int[] Cmd = new int[2];
    	Cmd[0] = 0x1b;
    	Cmd[1] = 0x6d;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }  
    
	/**
	 * Sends DLE EOT 2 and returns true only when sendDataPrn reports at least one byte and Cmd[0]
	 * then equals 0x12; everything else, including a send error, gives false.
	 */
	public boolean PRN_GetPaperStatus() 
	{
		// 0x10 0x04 0x02
		int[] Cmd = new int[3];
		Cmd[0] = 0x10;
		Cmd[1] = 0x04;
		Cmd[2] = 0x02;
		
		int size = UsbIO.sendDataPrn(Cmd, Cmd.length);	
		if (size < 1)
			return false;   // error
		int status = Cmd[0];
		if (status == 0x12)
			return true;    // have paper
		return false;		// no paper
	}    
    
    /**
     * ESC a alignment applies to later lines; the bitmap methods set it through their own type or
     * m argument.
     */
    public boolean PRN_Alignment(int align) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x61;
    	Cmd[2] = (byte)align;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
	public boolean PRN_Print(String buf, String charsetName) {
		// Ends the text with a line break by default.
		return PRN_Print(buf, charsetName, true);
	}

	public boolean PRN_Print(final String buf, final String charsetName, boolean newLine) {
		byte[] byteArrayUS = null;
		
		// Vietnamese is handled by hand: characters found in the two CharsetMap tables go out as
		// single bytes after an ESC t switch to code page 93 or 94.
		if (charsetName.equalsIgnoreCase("vietnam")) {
			// Each character adds at most 4 bytes: 3 for a code page switch and 1 for the
			// character; the line end adds 1.
			byte[] tmp = new byte[buf.length() * 4 + 1]; 
			// textType tracks the active page so that ESC t is sent only when the page changes. It
			// starts at 0, so the first mapped character always sends a switch; two vietnam_1
			// characters then one vietnam_2 character give 4+1+4 = 9 bytes.
			int textType = 0;
			int j = 0;
			for(int i = 0; i < buf.length(); i++) {
				char onechar = buf.charAt(i);
				if(CharsetMap.vietnam_1.containsKey(onechar+"")){
					if(textType != 93){
						tmp[j++] = 0x1B;
						tmp[j++] = 0x74;
						tmp[j++] = 93;
						textType = 93;
					}
					
					Byte tempByte = CharsetMap.vietnam_1.get(onechar+"");
					tmp[j++] = tempByte;
				} else if(CharsetMap.vietnam_2.containsKey(onechar+"")){
					if(textType != 94){
						tmp[j++] = 0x1B;
						tmp[j++] = 0x74;
						tmp[j++] = 94;
						textType = 94;
					}
					
					Byte tempByte = CharsetMap.vietnam_2.get(onechar+"");
					tmp[j++] = tempByte;
				} else {
					// Any other character sends only the first byte of its default-charset
					// encoding, so a multi-byte character loses its later bytes.
					byte[] tmpBytes = (onechar+"").getBytes();
					tmp[j++] = tmpBytes[0];
				}
			}
			// This path ends the line with LF only, while the other charsets add CR LF.
			if (newLine) {
				tmp[j++] = 0x0A;
			}
			byteArrayUS = new byte[j];
			System.arraycopy(tmp, 0, byteArrayUS, 0, j);
		} else {
			try {
				if (newLine) {
					// An unknown charsetName throws UnsupportedEncodingException and returns false
					// without sending; a null charsetName fails earlier, at equalsIgnoreCase.
					byteArrayUS = (buf+"\r\n").getBytes(charsetName);
				} else {
					byteArrayUS = buf.getBytes(charsetName);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}

		// Widening byte to int sign-extends, so bytes from 0x80 up become negative ints, the same
		// form that the commands built with (byte) casts use.
		int[] Cmd = new int[byteArrayUS.length];
		for (int i = 0; i < byteArrayUS.length; i++) {
			Cmd[i] = byteArrayUS[i];
		}
		if (OutPutSerialPort(Cmd)) {
			return true;
		} else {
			return false;
		}
	}
    
    public boolean PRN_FontMultiple(int m) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1D;
    	Cmd[1] = 0x21;
    	// GS ! takes the same multiplier in both nibbles. m from 1 to 5 scales width and height by
    	// m+1, so 2 gives 0x22, triple size; any other m leaves 0, normal size.
    	switch(m)
    	{
	    	case 1:
	    		Cmd[2] = 0x11;
	    		break;
	    	case 2:
	    		Cmd[2] = 0x22;
	    		break;
	    	case 3:
	    		Cmd[2] = 0x33;
	    		break;
	    	case 4:
	    		Cmd[2] = 0x44;
	    		break;
	    	case 5:
	    		Cmd[2] = 0x55;
	    		break;
    	}
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }
    
    /**
     * ESC t selects a character code table. The Vietnamese path of PRN_Print switches it to 93 or
     * 94 and does not switch it back.
     */
    public boolean PRN_SetCodePage(int page) {
    	int[] Cmd = new int[3];
    	Cmd[0] = 0x1B;
    	Cmd[1] = 0x74;
    	Cmd[2] = (byte)page;
		if(OutPutSerialPort(Cmd))
			return true;
		else 
			return false;		
    }    
}
