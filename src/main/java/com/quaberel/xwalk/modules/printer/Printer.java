/*
 * Sends receipts to a Bluetooth printer as raw command bytes: text lines in a chosen encoding, QR
 * codes, and a Base64 bitmap printed as 1-bit bands. obtainPrinterClass picks a driver instance
 * and gives it the adapter, which createAndOpenSocket then needs to connect, with retries while
 * bonding completes. printAll unpacks either plain text or a JSON envelope and writes prefix,
 * text, image, trailing text and postfix in that order. Image printing shares the static
 * CUSTOM_BITMAP_SIZE across instances, and convertArgbToGrayscale must set bits with the same row
 * stride that writeBitsToPrinter reads. The print and status methods here return placeholder
 * lists.
 */
package com.quaberel.xwalk.modules.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.quaberel.xwalk.modules.printer.driver.GenericDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.charset.CharsetProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base driver holding the shared command constants and the text, QR and bitmap writers; the
 * protected getters such as blackLimit, dotsPerLine, imageNumRows and the line spacing setters are
 * the points that change how output is laid out.
 */
public class Printer
{

    /**
     * Set only by setAdapter from obtainPrinterClass; createAndOpenSocket calls methods on it, so
     * an instance built directly with new has no adapter to connect with.
     */
    private BluetoothAdapter adapter;
    public static final String CONTENT_NAME = "content";

    /**
     * Default edge length in dots of the printed image, used for both width and height when no
     * custom size is set.
     */
    private static final int BITMAP_SIZE = 130;
    /**
     * Static and public, so all instances share one value; writeImageToPrinter sets it from a
     * ":::width:" suffix and sets it back to 0 after printing, and any value above 0 replaces
     * BITMAP_SIZE for both width and height.
     */
    public static int CUSTOM_BITMAP_SIZE = 0;
    /**
     * Compared with the truncated luminance 0–255 in convertArgbToGrayscale, e.g. pure red gives
     * 76 and prints black, white gives 255 and stays blank.
     */
    private static final int BLACK_LIMIT = 155; // Less than this factor is black
    /**
     * Printable width in dots; the image is centred in it by left padding, (476 − 130) / 2 = 173
     * dots with the default size.
     */
    private static final int DOTS_PER_LINE = 476;
    private static final boolean USE_SPACES_FOR_CENTERING_IMAGE = false;
    private static final int NUM_SPACES_BEFORE_IMAGE = 0;
    /**
     * Each band is this many 8-dot bytes tall per column, so 3 gives 24-dot bands, matching the
     * 24-dot line spacing set before an image so bands join without gaps.
     */
    private static final int IMAGE_NUM_ROWS = 3;
    /**
     * Bit image command header; setImageMode follows it with the band width in dots as a low byte
     * and a high byte.
     */
    private static final byte SELECT_BIT_IMAGE_MODE[] = { 0x1B, 0x2A, 33 };
    private static final byte SET_LINE_SPACING_24[] = { 0x1B, 0x33, 24 };
    private static final byte SET_LINE_SPACING_30[] = { 0x1B, 0x33, 30 };
    private static final byte FEED_LINE[] = { 10 };
    
    
    /**
     * The connect loop runs while its counter is at most this value, so it makes up to four
     * passes.
     */
    private static final int MAX_TRIES = 3;
    
    public static final String IMAGE_NAME = "image";
    public static final String PREFIX_NAME = "prefix";
    public static final String POSTFIX_NAME = "postfix";
    public static final String TEXT_BEFORE_IMAGE = "textbefore";
    public static final String TEXT_AFTER_IMAGE = "textafter";

    /**
     * This must be updated when extending this class
     */
    private static Map<String, Class> printerNameMapping = new HashMap<String, Class>(){{
    	// Only the empty name is registered; obtainPrinterClass creates entries with newInstance,
    	// so each mapped class needs an accessible no-argument constructor.
    	put("", GenericDriver.class);
    
    }};
    /**
     * Passed to PrinterBluetoothSocket and used to extend the caller's timeout while a device is
     * bonding; null skips that extension.
     */
    protected PrintMod context = null;

    public Printer() {} 
    
    
    protected String text;

    public Printer (String text)
    {
        super();
        this.text = text;
    }

    static boolean isKnownPrinter(String printerName){
        return printerNameMapping.containsKey(printerName);
    }

    /**
     * Resolves a driver: first the class registered for str, then printerClass if str is unknown
     * or its class cannot be created. Creation failures are only printed, so the result is null
     * when both fail or printerClass is null; only a non-null result gets the adapter.
     */
    static Printer obtainPrinterClass(String str, Class<? extends Printer> printerClass, BluetoothAdapter adp) {
        Printer printer = null;
        if ( isKnownPrinter(str) ) {
            Class<? extends Printer> clazz = printerNameMapping.get(str);
            try {
                printer = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (printer == null) {
            try {
                if ( printerClass != null ) {
                    printer = printerClass.newInstance();
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Log.i("", "Using driver: " + printerClass);
        if (printer != null) printer.setAdapter(adp);
        return printer;
    }

    private void setAdapter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    


	protected String retval;
    public String getRetval() {
		return retval;
	}
    
	protected String delim;
    
	public String getDelimiter() {
		return delim;
	}

	protected String encoding;
    public String getEncoding() {
		return encoding;
	}


	//TODO: error codes!
	protected class StatusException extends Exception {

		private static final long serialVersionUID = 1L;

		public StatusException() {}

	}

	/**
	 * Connects to the device after up to 10 waits of 3 s while it is still bonding. Each pass
	 * re-fetches the device by address and opens a socket; a null socket counts as a failed pass
	 * and retries at once, while an IOException either waits out bonding and opens once more, or
	 * records the error, closes and sleeps 1.5 s. "Host is down" and an unbonded device end the
	 * attempts with their own exceptions.
	 */
	public 	BluetoothSocket createAndOpenSocket(BluetoothDevice mmDevice) throws Exception{
		int _max_sleep_time = 10;
		if (mmDevice != null && mmDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
			while(mmDevice.getBondState() == BluetoothDevice.BOND_BONDING && _max_sleep_time > 0) {
				Log.e("","Device is still bonding... waiting 3 more seconds...");
				Thread.sleep(3000);
				if (context != null) {
					// Each 3 s wait extends the caller's timeout by 10 s so bonding does not trip
					// it.
					context.rescheduleTimeout(10*1000);
				}
				_max_sleep_time--;
			}
		}
		
		
		if (mmDevice == null) {
			throw new Exception("No device selected.");
		}
	
		// Discovery is cancelled first because an ongoing discovery slows Bluetooth connections on
		// Android.
		adapter.cancelDiscovery();
		BluetoothSocket mmSocket = null;
		IOException ex = null; 
		PrinterBluetoothSocket btSocket = new PrinterBluetoothSocket(context);

		int i = 0;
		while (i <= MAX_TRIES) {
			try {
				Log.d("","Getting device by address...");
				mmDevice = adapter.getRemoteDevice(mmDevice.getAddress()); //for some reason we need it even if we already have mmDevice
				
				Log.d("","Opening socket...");
				mmSocket = btSocket.openSocket(mmDevice);
				if (mmSocket == null) {
					i++;
					continue;
				}
				// A successful open clears the error from an earlier pass, so the checks after the
				// loop judge only the last outcome.
				ex = null;
			
	        } catch (IOException e) {
	        	Log.e("","ERROR 101");
	        	    
	        	if (mmDevice != null && mmDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
		        	int sleep_time = 10;
		        	while(mmDevice.getBondState() == BluetoothDevice.BOND_BONDING && sleep_time > 0) {
			        	Log.e("","Device is still bonding... waiting 3 more seconds...");
			        	Thread.sleep(3000);
			        	sleep_time--;
		        	}
		        	try {
		        		mmSocket = btSocket.openSocket(mmDevice);
		        		ex = null;
		        		// In the bonding branch a successful second open is final and leaves the
		        		// loop with that socket.
		        		break; //stop trying with new socket
		        	} catch (IOException ee) {
		        		ex = ee;
		        	}
        		} else {
        			ex = e;
        		}

	        	//1. try close the socket
	        	try { mmSocket.close();} catch (Exception ee2) {}
	        	
	        	// Checked before the bond state, so an offline printer is reported as offline
	        	// instead of being retried.
	        	if (ex.getMessage().equals("Host is down") ) {
	        		//it will never be up...
	        		throw new Exception("Offline.");
	        	}
	        	
	        	//2. detect if pairing is refused
	        	if ( mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {
	        		throw new Exception("Bonding refused!");
	        	}
	        	i++;
	            ex.printStackTrace();
	            //3. try again the connection
	            try {
	        		Log.i("","Device busy... waiting: " + i);
	        		Thread.sleep(1500);
	        	} catch (InterruptedException e2) {
	        	}
	            continue;
	        }
			// Reached only with a non-null socket, ending the loop.
			break;
		}

    	// After the last failed pass the recorded IOException is rethrown, or a generic one when
    	// every pass returned a null socket.
    	if (mmSocket == null) {
    		throw (ex != null) ? ex :
    			new IOException("BT SUP: Bluetooth printer socket not created - is null!");
    	}
    	
    	if (ex != null) {
    		throw ex;
    	}
    	return mmSocket;
	}
	
	/**
	 * An interruption is swallowed, so the call may return early and the thread's interrupt flag
	 * stays cleared.
	 */
	private void sleep(int time) {
		try {
			Log.d("","Sleeping for recovery..." + time);
			Thread.sleep(time);
		} catch (InterruptedException e2) {
			//ignore
		}
	}
	
	/**
	 * The base version does no I/O and returns a one-element list holding a marker string; the
	 * print overloads below behave the same way.
	 */
	public List<String> getStatus(BluetoothDevice mmDevice) {
		List<String> message = new ArrayList<String>();
		message.add("NOT IMPLEMENTED1"); 
		return message;
	}

	public List print(BluetoothDevice mmDevice, String fileName, boolean deletePrint) {
		List<String> message = new ArrayList<String>();
		message.add("NOT IMPLEMENTED2");
		return message;
	}

	public List print(BluetoothDevice mmDevice, String fileName, boolean deletePrint, PrintMod context) {
		List<String> message = new ArrayList<String>();
		message.add("NOT IMPLEMENTED3");
		return message;
	}
	
	//TODO: add some javadoc with specific return values for message list
	public List print(BluetoothDevice mmDevice, String fileName, boolean deletePrint, boolean isJson) {
		List<String> message = new ArrayList<String>();
		message.add("NOT IMPLEMENTED4");
		return message;
	}
	
	//TODO: add some javadoc with specific return values for message list
	public List print(BluetoothDevice mmDevice, String fileName, boolean deletePrint, PrintMod context, boolean deleteFile) {
		List<String> message = new ArrayList<String>();
		message.add("NOT IMPLEMENTED5");
		return message;
	}
	
	public List print(BluetoothDevice mmDevice, String fileName, boolean deletePrint, PrintMod context, Map<String, Object> message) {
		List<String> retval = new ArrayList<String>();
		retval.add("NOT IMPLEMENTED6");
		return retval;
	}
	

	//hacky with StringBuilder reference pass
	@SuppressWarnings("deprecation")
	public static void addToJson(StringBuilder sb, String label, String content, boolean isLast) {
		// Appends one "label":"content" pair, opening the object when sb is empty and closing it
		// when isLast; e.g. ("a","x\"y",false) then ("b","1",true) on an empty builder yields
		// {"a":"x\"y","b":"1"}.
		if (sb.length() <= 0) {
			sb.append("{");
		}
		
		sb.append("\"");
		sb.append(label);
		sb.append("\":\"");

		// Backslashes are doubled first so the backslashes added by later escapes are not doubled
		// again; CR and LF become \r and \n, while form feed and tab are dropped.
		sb.append(content
				.replace("\\", "\\\\") 
				.replace("/", "\\/")
				.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("", "")
				.replace("\f", "")
				.replace("\t", "")
				.replace("\"", "\\\""));
		sb.append("\"");
		
		if(isLast) {
			sb.append("}");
		} else {
			sb.append(",");
		}
	}


	/**
	 * Writes the single line-feed byte that ends every text line and image band.
	 */
	protected void writeEolToPrinter(ByteArrayOutputStream output) throws IOException
	{
		output.write(FEED_LINE);
	}

	/**
	 * Encodes the line plus a line feed into a buffer and writes it in one call followed by a
	 * flush, so each line reaches the stream in one piece.
	 */
	protected void writeLineToPrinter(OutputStream output, String line, String encoding)throws IOException
	{
		ByteArrayOutputStream linebuf=new ByteArrayOutputStream();
		try {
			linebuf.write( line.getBytes( encoding ) );
		} catch (UnsupportedEncodingException e) {
			//workaround for extended encodings (such as "cp1251")
			CharsetProvider provider = new CharsetProvider();
			// Charset names the platform does not know are looked up in the CharsetProvider from
			// the net.freeutils charset library.
			linebuf.write(line.getBytes( provider.charsetForName(encoding) ));
		}

		writeEolToPrinter(linebuf);
		output.write(linebuf.toByteArray());
		output.flush();
	}

	private void writeQrCode(OutputStream printout, String qrCodeLine) throws IOException {
		Log.d("", "PRINT qr code");
		// Drops the marker and every "###", so "###QRCODE:ABC###" encodes "ABC".
		String qrCode = qrCodeLine.replace("###QRCODE:", "").replace("###", "");
		Log.d("", "QRCODE: " + qrCode);
		Log.d("", "QR_TYPE: " + QR_TYPE);
		Log.d("", "QR_SIZE: " + QR_SIZE);
		// Type 2 uses the ESC Z sequence, any other value the GS ( k sequence; the size is sent as
		// a single byte.
		if (QR_TYPE == 2) {
			print_qr_code2(printout, qrCode, (byte) QR_SIZE);
		} else {
			print_qr_code1(printout, qrCode, (byte) QR_SIZE);
		}
	}
	
	private void print_qr_code2(OutputStream printout, String qrCode_text, byte qrCode_size) throws IOException {
		int str_len = qrCode_text.length();
		// The length is counted in characters and split into low and high bytes, e.g. 300
		// characters gives 44 and 1.
		int low_data_len = str_len % 256;
		int high_data_len = str_len / 256;
		// The empty arrays write nothing, so this code is just the options header followed by the
		// text.
		byte[] qrCode_open = new byte[] {};
		byte[] qrCode_mark = new byte[] {};
		byte[] qrCode_options = new byte[] { 0x1B, 0x5A, 0x01, 0x01, qrCode_size, (byte) low_data_len, (byte) high_data_len };
		byte[] qrCode_close = new byte[] {};
		byte[] qrCode_print = new byte[] {};
		printout.flush();
		printout.write(qrCode_open);
		printout.write(qrCode_mark);
		printout.write(qrCode_options);
		printout.write(qrCode_text.getBytes());
		printout.write(qrCode_close);
		printout.write(qrCode_print);
		printout.flush();
	}
	
	private void print_qr_code1(OutputStream printout, String qrCode_text, byte qrCode_size) throws IOException {
		// The store length counts the three bytes 0x31 0x50 0x30 that follow it plus the text, so
		// 10 characters gives 13, sent as low 13, high 0.
		int str_len = qrCode_text.length() + 3;
		int low_data_len = str_len % 256;
		int high_data_len = str_len / 256;
		byte[] qrCode_open = new byte[] { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 };
		byte[] qrCode_mark = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, qrCode_size };
		byte[] qrCode_store = new byte[] { 0x1D, 0x28, 0x6B, (byte) low_data_len, (byte) high_data_len, 0x31, 0x50, 0x30 };
		byte[] qrCode_close = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31 };
		byte[] qrCode_options = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
		printout.flush();			
		printout.write(qrCode_open);
		printout.write(qrCode_mark);
		printout.write(qrCode_mark);
		printout.write(qrCode_open);
		
		printout.write(qrCode_mark);
		printout.write(qrCode_store);
		printout.write(qrCode_text.getBytes());
		printout.write(qrCode_close);
		printout.write(qrCode_close);
		printout.flush();			
		printout.write(qrCode_options);
		printout.flush();	
	}
	
	protected void writeLinesToPrinter(OutputStream printout, String content, String encoding) throws IOException {
		// Splits on CRLF, CR or LF; String.split drops trailing empty strings, so trailing blank
		// lines are not printed, while empty content still yields one empty line and prints a bare
		// line feed.
		String lines2print[] = content.split("\r\n|\r|\n");
		for (String line : lines2print) {
			// A QR marker must start the line; anywhere else it is printed as text.
			if (line.startsWith("###QRCODE:")) {
				writeQrCode(printout, line);
			} else {
				writeLineToPrinter(printout, line, encoding);
			}
		}
	}

	/**
	 * A line feed, then 24-dot line spacing so the bands written next sit flush one under another.
	 */
	protected void beforeImage(OutputStream printout) throws IOException {
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		writeEolToPrinter(output);
		setLineSpacingBeforeImage(output);
		printout.write(output.toByteArray());
		printout.flush();
	}

	/**
	 * Sets 30-dot line spacing for the text that follows the image.
	 */
	protected void afterImage(OutputStream printout) throws IOException {
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		writeEolToPrinter(output);
		setLineSpacingAfterImage(output);
		printout.write( output.toByteArray() );
		printout.flush();
	}

	protected void setLineSpacingAfterImage(ByteArrayOutputStream output) throws IOException {		 
		output.write( SET_LINE_SPACING_30 );
	}

	protected void setLineSpacingBeforeImage(ByteArrayOutputStream output) throws IOException {
		output.write( SET_LINE_SPACING_24 );
	}

	/**
	 * Width in dots sent after the bit image command, low byte first; with the defaults 130 + 173
	 * = 303 gives 47 and 1.
	 */
	protected void computeImageParam(ByteArrayOutputStream output) {
		int desiredWidth=getBitmapDesiredWidth() + additionalFakeWidth();
		int xH = desiredWidth / 256;
		int xL = desiredWidth - xH * 256;
		output.write( xL );
		output.write( xH );
	}

	protected byte[] getBitImageMode() {
		return SELECT_BIT_IMAGE_MODE;
	}

	protected void setImageMode(ByteArrayOutputStream output) throws IOException {
		output.write(getBitImageMode());
		computeImageParam(output);
	}

	protected int getBitmapDesiredWidth() {
		if( CUSTOM_BITMAP_SIZE > 0 ){
			return CUSTOM_BITMAP_SIZE;
		}
		return BITMAP_SIZE;
	}

	protected int getBitmapDesiredHeight() {
		if( CUSTOM_BITMAP_SIZE > 0 ){
			return CUSTOM_BITMAP_SIZE;
		}
		return BITMAP_SIZE;
	}

	protected void eolImageRow(ByteArrayOutputStream output) throws IOException {
		writeEolToPrinter(output);
	}

	/**
	 * Prints the bits in horizontal bands of 8 × imageNumRows dots. For each column x it sends
	 * imageNumRows bytes, top 8 dots first, with the top dot of each byte in its most significant
	 * bit; each band ends with a line feed and is written and flushed on its own.
	 */
	protected void writeBitsToPrinter(OutputStream printout, BitSet bits, int imageWidth, int imageHeight) throws IOException{	  
		for(int i=0; i < imageHeight;) {
			ByteArrayOutputStream output=new ByteArrayOutputStream();

			for (int j=0; j < spacesBeforeImage(); j++) {
				output.write( ' ' );
			}

			setImageMode(output);
			for(int x = 0; x < imageWidth; ++x) {
				for( int k = 0; k < imageNumRows(); ++k) {
					byte slice = 0;
					for(int b = 0; b <8 ; ++b) {
						// Absolute row of this bit: with i = 24, k = 1 and b = 3 it is (3 + 1) × 8
						// + 3 = 35; this relies on i being a multiple of 8, which the step below
						// keeps.
						int y=(((i/8) + k)*8 + b);

						// Calculate the location of the pixel we want in the output e.g. (13,7)
						int pixelCoordLocation = y * imageWidth + x;

						// Get the color that pixel should be
						boolean isBlack = pixelCoordLocation < bits.length() ?
								bits.get( pixelCoordLocation ) : false;
						// Indices at or past BitSet.length(), one past the highest set bit, read
						// as white.
						int bit=isBlack?1:0;

						slice |= (bit << (7 - b) );
						slice = (byte)(slice & 0xFF);
					}
					output.write( slice );
				}
			}
			// Advances one full band, 24 rows by default; a height that is not a multiple of it
			// leaves a last band padded with white rows.
			i += 8 * imageNumRows();
			eolImageRow(output);
			printout.write(output.toByteArray());
			printout.flush();
		}
	}

	/**
	 * Takes Base64 image data, optionally with a header before a comma and a ":::width:N" suffix,
	 * e.g. "data:image/png;base64,AAAA:::width:200" prints at 200 dots. The bitmap is scaled,
	 * turned into bits and printed between the spacing commands of beforeImage and afterImage.
	 */
	protected void writeImageToPrinter(OutputStream printout, String imagePath)throws IOException{
		String pureBase64Encoded = imagePath;
		
		if (imagePath.contains(":::width:")){
			String [] values = imagePath.split(":::width:");
			pureBase64Encoded = values[0];
			CUSTOM_BITMAP_SIZE = Integer.valueOf(values[1]);
		}
        // Keeps only the part after the first comma, dropping a header such as
        // "data:image/png;base64".
        if (pureBase64Encoded.contains(",")) {
            pureBase64Encoded  = pureBase64Encoded.split(",")[1];
        }
        final byte[] decodedString = Base64.decode(pureBase64Encoded, Base64.DEFAULT);
        final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		
		Bitmap map = decodedByte;

		// Rescaling happens only when the bitmap differs from the target size in either dimension.
		int desiredX = map.getWidth();
		int desiredY = map.getHeight();
		// Non-square images keep a height scale of twice the width-to-height ratio
		if (getBitmapDesiredWidth() != desiredX || getBitmapDesiredHeight() != desiredY) {
			// Square sources are scaled to exactly the target size; for non-square ones, e.g. a
			// 260 × 130 source at target 130, the x scale is 0.5, the ratio 2·130/260 is 1, so the
			// y scale is 0.5 and the result is 130 × 65.
			if (desiredX != desiredY) {
				Matrix mtx = new Matrix();
				float new_ratio = (float)(desiredY*2)/desiredX;
				float scale_x = (float) getBitmapDesiredWidth() / desiredX;
				float scale_y = scale_x * new_ratio;
				System.out.println(""+new_ratio+","+scale_x+","+scale_y+","+desiredY+","+desiredX);
				mtx.postScale(scale_x, scale_y);
				map = Bitmap.createBitmap(map, 0, 0, desiredX, desiredY, mtx, true);
				
			} else {
				Matrix mtx = new Matrix();
				float scale_y = (float) getBitmapDesiredHeight() / desiredY;
				float scale_x = (float) getBitmapDesiredWidth() / desiredX;
				mtx.postScale(scale_x, scale_y);
				map = Bitmap.createBitmap(map, 0, 0, desiredX, desiredY, mtx, true);
			}
		}

		// Reads target width × height pixels whatever the scaled bitmap's real size; a read
		// outside the bitmap ends the conversion early, leaving the remaining rows white.
		BitSet bits = convertArgbToGrayscale(map,getBitmapDesiredWidth(), getBitmapDesiredHeight());

		// Once we have the bits, we can try to print them out
		beforeImage(printout);

		// The width passed here includes the left padding, so it matches the row stride used when
		// the bits were set.
		writeBitsToPrinter(printout, bits, getBitmapDesiredWidth() + additionalFakeWidth(), getBitmapDesiredHeight());

		afterImage(printout);
		// Resets the shared custom size, so the next image uses the default unless it carries its
		// own width.
		CUSTOM_BITMAP_SIZE = 0;
	}


	/**
	 * Left padding in dots used instead of space characters, e.g. (476 − 200) / 2 = 138 for a
	 * 200-dot image; 0 when centring with spaces.
	 */
	private int additionalFakeWidth(){
		return useSpacesForCenteringImage() ? 0 : (dotsPerLine() - getBitmapDesiredWidth()) / 2;
	}

	/**
	 * Number of spaces written before each band; 0 unless centring with spaces is enabled.
	 */
	private int spacesBeforeImage(){
		return useSpacesForCenteringImage() ? numSpacesBeforeImage() : 0;
	}

	/**
	 * Thresholds each pixel's luminance and sets bit k for black ones. Each row first skips
	 * additionalFakeWidth indices, so pixel (x, y) lands at y·(width + padding) + padding + x,
	 * e.g. 303·y + 173 + x with the defaults.
	 */
	private BitSet convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {
		int pixel;
		int k = 0;
		int B = 0, G = 0, R = 0;
		BitSet dithered = new BitSet();
		try
		{

			double intensity;
			for (int someHeight = 0; someHeight < height; someHeight++) {
				k = k + additionalFakeWidth(); // Start at the padding
				for (int someWidth = 0; someWidth < width; someWidth++) {
					pixel = bmpOriginal.getPixel(someWidth, someHeight);
					// get color on each channel
					R = Color.red(pixel);
					G = Color.green(pixel);
					B = Color.blue(pixel);
					// convert to grayscale
					intensity = (R * 0.299) + (G * 0.587) + (B * 0.114);
					// The weights are the standard luma coefficients; the intensity is truncated
					// to an integer before the comparison.
					if ((int)intensity < blackLimit()) {
						dithered.set(k);
					}
					k++;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a pixel read outside the bitmap, stops the loop and returns
			// the bits set so far.
			Log.d("grayscale", e.toString());

		}
		return dithered;
	}


	/**
	 * Takes plain text or a JSON envelope whose "prefix" and "postfix" are Base64 and whose
	 * "content" is text or, when it begins with "{", an object with "textbefore", "image" and
	 * "textafter".
	 */
	public void printAll(OutputStream printout, String content, String encoding) throws IOException
	{
		Log.d("", "printAll----------------------");
		Log.d("", content);
		Log.d("", "encoding: " + encoding);
		Log.d("", "printAll----------------------");
		
		String prefix = null;
		String postfix = null;
		String textbefore = null;
		String textafter = null;
		String image = null;
		String payload = content;
		try {
			// Content that is not JSON leaves every part null and is printed as it is; an envelope
			// without "content" also lands in the catch but keeps any prefix and postfix already
			// decoded.
			JSONObject jObject = new JSONObject(content);
			if (jObject.has(Printer.PREFIX_NAME)) {
				prefix = jObject.getString(Printer.PREFIX_NAME);
				prefix = new String(Base64.decode(prefix, Base64.NO_WRAP));
			}
			if (jObject.has(Printer.POSTFIX_NAME)) {
				postfix = jObject.getString(Printer.POSTFIX_NAME);
				postfix = new String(Base64.decode(postfix, Base64.NO_WRAP));
			}
			payload = jObject.getString(Printer.CONTENT_NAME);
			if (payload != null && payload.length() > 0 && payload.indexOf("{") == 0) {
				jObject = new JSONObject(payload);
				if (jObject.has(Printer.TEXT_BEFORE_IMAGE)) {
					textbefore = jObject.getString(Printer.TEXT_BEFORE_IMAGE);
				}
				if (jObject.has(Printer.TEXT_AFTER_IMAGE)) {
					textafter = jObject.getString(Printer.TEXT_AFTER_IMAGE);
				}
				if (jObject.has(Printer.IMAGE_NAME)) {
					image = jObject.getString(Printer.IMAGE_NAME);
				}
				// With a nested object only textbefore is printed before the image; when it is
				// absent no text comes first.
				payload = textbefore;
			}
		} catch (JSONException e) {
			//not JSON - print the content as it is
			payload = content;
		}
		
		// prefix and postfix hold printer commands, one char a byte: written as Latin-1, not in the text's encoding
		if (prefix != null) {
			writeLineToPrinter(printout, prefix, "ISO-8859-1"); //write prefix
		}
		if(payload != null){
			writeLinesToPrinter(printout, payload, encoding); //write lines
		}
		
		if(image != null){
			writeImageToPrinter(printout, image); //write image
		}
		
		if(textafter != null){
			writeLinesToPrinter(printout, textafter, encoding); //write text after the image
		}
		
		if (postfix != null) {
			writeLineToPrinter(printout, postfix, "ISO-8859-1"); //write postfix
		}
	}



	/**
	 * Reads parameters.qr_size as "size [type]", e.g. "8 2" sets QR_SIZE 8 and QR_TYPE 2. Values
	 * outside 1–16 and 1–2 are ignored, and a non-numeric part throws NumberFormatException from
	 * parseInt.
	 */
	protected void setQrCodeSizeAndType(Map<String, Object> message){
		Log.d("", "setQrCodeSizeAndType setQrCodeSizeAndType: " + message);
		Map<String, Object> parameters = (Map<String, Object>) message.get("parameters");
		if ( parameters == null )
			return;
		String size = (String) parameters.get("qr_size");
		if(size == null || size.isEmpty())
			return;

		String[] split = size.split(" ");
		if(split[0] != null) {
			int s = Integer.parseInt(split[0]);
			if (s >= 1 && s <= 16) {
				QR_SIZE = s;
				Log.d("", "setQrCodeSizeAndType Setting QR_SIZE: " + s);
			}
		}

		if(split.length > 1 && split[1] != null) {
			int type = Integer.parseInt(split[1]);
			if (type == 1 || type == 2) {
				QR_TYPE = type;
				Log.d("", "setQrCodeSizeAndType Setting QR_TYPE: " + type);
			}
		}
	}

	/**
	 * Per-instance QR settings read by writeQrCode; the defaults are size 5 with the GS ( k
	 * sequence.
	 */
	public int QR_SIZE = 5;
	public int QR_TYPE = 1;

	protected	int blackLimit() {
		return BLACK_LIMIT;
	}

	protected	int dotsPerLine() {
		return DOTS_PER_LINE;
	}

	public String getTextEncoding() {
		return "NOT IMPLEMENTED7";
	}

	/**
	 * Band height in 8-dot bytes; changing it changes band height, which the 24-dot spacing before
	 * images is set to match.
	 */
	protected int imageNumRows() { 
		return IMAGE_NUM_ROWS; 
	}

	protected boolean useSpacesForCenteringImage(){
		return USE_SPACES_FOR_CENTERING_IMAGE;
	}

	protected	int numSpacesBeforeImage() {
		return NUM_SPACES_BEFORE_IMAGE;
	}

	/**
	 * The base version ignores its arguments and returns a marker string.
	 */
	public String parse(String _data, Map<String, Object> message) {
		return "NOT IMPLEMENTED6";
	}
}
