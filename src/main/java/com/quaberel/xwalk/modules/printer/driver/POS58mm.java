/*
 * Turns tagged receipt text into ESC/POS byte sequences for a 58 mm Bluetooth printer, and sends
 * them over a socket with optional status checks. parse() builds a JSON-like string: a Base64
 * "prefix" from the before-print codes, the code-page selection and the top text; the raw
 * "content"; and a Base64 "postfix" from line feeds, the cut code and the drawer code. Those
 * command strings come from a "parameters" map inside the caller's submethod_data, which parse
 * fills with defaults when it is absent. print() opens a socket, optionally calls actualCheck to
 * query real-time status, then writes the parsed output. The static command fields are overwritten
 * by each parse, so every instance shares the last values.
 */
package com.quaberel.xwalk.modules.printer.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;
import android.util.Log;

import com.quaberel.xwalk.modules.printer.PrintMod;
import com.quaberel.xwalk.modules.printer.Printer;
import com.quaberel.xwalk.modules.utils.PrintQRCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class POS58mm extends Printer {
	public static String BEFORE_PRINT_CODE = "";

	public static String ENCODING_CODEPAGE = "18";

	public final String CHAR_SIZE_H6 = "";
	public final String CHAR_SIZE_H5 = "";
	public final String CHAR_SIZE_H4 = "";
	public final String CHAR_SIZE_H3 = "";
	public final String CHAR_SIZE_H2 = "";
	public final String CHAR_SIZE_H1 = "";

	public final String DEFAULT_CHAR_SIZE = "";

	public final String CR_RETURN = "\r";

	public String CUT = "";

	public final String BOLDSTART = "";
	public final String BOLDEND = "";

	public String DRAWER_KICK_OUT = "";

	public final String SET_MARGIN = "";

	public final String RESET = "";

	public final String SMALL_START = "";
	public final String SMALL_END = "";
	public final String LINE_HEIGHT_SMALL = "";

	public final String BIG_START = "";
	public final String BIG_END = "";

	public String PRINT_FEED_LINES = "\u001Bd";
	public final String DELIMITER = "\r\n";

	public final String TEXT_SIZE = DEFAULT_CHAR_SIZE;

	public static String TEXT_ENCODING = "Cp852";

	@Override
	public String getTextEncoding() {
		return TEXT_ENCODING;
	}

	/**
	 * Sets the encoding and line delimiter before calling parse(), because parse reads the
	 * inherited text field and stores its output in retval.
	 */
	public POS58mm(String src) {
		super(src);
		this.encoding = TEXT_ENCODING;
		this.delim = DELIMITER;
		parse();
	}

	public void parse() {
		this.retval = parse(this.text);
	}

	/**
	 * Unlike the other constructor, this one does not parse anything, so retval stays unset until
	 * parse() is called.
	 */
	public POS58mm() {
		super();
	}

	public String parse(String str) {
		return parse(str, new HashMap<String, Object>());
	}

	/**
	 * Strips the markup tags the printer cannot render and turns each <br> into a carriage return;
	 * the step order matters only where one replacement could produce text another one matches.
	 */
	public String replaceTags(String str) {

		str = str.replace("<small>", "");
		str = str.replace("</small>", "");

		str = str.replace(CHAR_SIZE_H6, "");
		str = str.replace(CHAR_SIZE_H5, "");
		str = str.replace(CHAR_SIZE_H4, "");
		str = str.replace(CHAR_SIZE_H3, "");
		str = str.replace(CHAR_SIZE_H2, "");
		str = str.replace("<br>", "\r");

		str = str.replace(DEFAULT_CHAR_SIZE, "");

		str = str.replace(BOLDSTART, "");
		str = str.replace(BOLDEND, "");

		str = str.replace(SET_MARGIN, "");
		str = str.replace(RESET, "");

		str = str.replace(TEXT_SIZE, "");

		return str;
	}

	@Override
	public String parse(String str, Map<String, Object> submethod_data) {

		// A missing "parameters" entry makes get() return null, and the toString call then throws;
		// the catch block uses that to install defaults into the caller's own map.
		Log.w("PRINTDATA FIRST LEVEL:", submethod_data.toString());
		try {
			Log.w("PRINTDATA:", submethod_data.get("parameters").toString());
		} catch (NullPointerException e) {
			Map<String, Object> submethod_default_parameters = new HashMap<String, Object>();

			// The longest line decides the size flag: a longest line of 30 characters stores true,
			// one of 40 stores false.
			int longestChars = 0;
			for (String line : str.split("\n")) {
				if (longestChars < line.length()) {
					longestChars = line.length();
				}
			}

			submethod_default_parameters.put("", longestChars < 35);
			submethod_default_parameters.put("before_print_code", "");

			submethod_default_parameters.put("print_feed", "1");

			submethod_default_parameters.put("encoding_codepage", "18");

			submethod_default_parameters.put("text_encoding", "Cp852");

			submethod_data.put("parameters", submethod_default_parameters);
		}
		str = replaceTags(str);
		// QR-code markup is expanded after tag stripping, so the QR handling sees the text without
		// the removed size and style tags.
		str = PrintQRCode.parse(str, submethod_data);

		StringBuilder jsonBuild = new StringBuilder();
		// The footer always starts with two CRLFs and a feed command; the cut and drawer codes
		// come after the paper has moved on.
		String foot = DELIMITER + DELIMITER + getPrintFeedLines(submethod_data);
		String topText = "";
		if (printDataExists(submethod_data)) {

			foot += ""
					+ processParameters(submethod_data) + "";

			topText = getBigText(submethod_data);

		}

		String head = getDataBeforePrint(submethod_data)
				+ getEncodingCodepage(submethod_data) + "" +

				topText;

		// Prefix and postfix hold raw control bytes, so they are Base64-encoded with NO_WRAP to
		// stay on one line, while the content is passed as plain text.
		String base64Head = Base64
				.encodeToString(head.getBytes(), Base64.NO_WRAP);
		String base64Foot = Base64
				.encodeToString(foot.getBytes(), Base64.NO_WRAP);

		addToJson(jsonBuild, "prefix", base64Head, false);

		addToJson(jsonBuild, "content", str, false);

		addToJson(jsonBuild, "postfix", base64Foot, true);

		Log.d("Postfix: ", jsonBuild.toString());

		setQrCodeSizeAndType(submethod_data);

		return jsonBuild.toString();
	}

	private boolean printDataExists(Map<String, Object> submethod_data) {
		return submethod_data != null
				&& submethod_data.containsKey("parameters");
	}

	private String getBigText(Map<String, Object> submethod_data) {
		Object sizeText = ((Map<String, Object>) submethod_data
				.get("parameters")).get("");
		Log.d("", (null != sizeText) ? sizeText.toString() : "null");
		String topText = "";
		if (null == sizeText || sizeText.equals("")) {
			Log.d("TEXT IS", " SMALL SIZE");
		} else {
			if ((Boolean) sizeText) {
				Log.d("TEXT IS", " DEFAULT SIZE");
			} else {
				Log.d("TEXT IS", " ELSE SMALL SIZE");
				topText = "";
			}
		}
		return topText;
	}

	/**
	 * Values in before_print_code are space-separated hex bytes: "1B 40" becomes the two
	 * characters 0x1B and 0x40. Any token that is not hex makes Integer.parseInt throw.
	 */
	private String getDataBeforePrint(Map<String, Object> submethod_data) {
		String dataBeforePrint = "";

		Map<String, Object> parameters = (Map<String, Object>) submethod_data
				.get("parameters");
		Object beforePrintCode = "";

		try {
			beforePrintCode = parameters.get("before_print_code");
		} catch (NullPointerException e) {

		}

		if (null != beforePrintCode && !beforePrintCode.equals("")) {
			this.BEFORE_PRINT_CODE = "";

			for (String code : ((String) parameters.get("before_print_code"))
					.split(" ")) {
				Log.d("CHAR", code);

				this.BEFORE_PRINT_CODE += (char) Integer.parseInt(code, 16);
			}

			Log.d("CODES0", this.BEFORE_PRINT_CODE);

			dataBeforePrint += this.BEFORE_PRINT_CODE;
		}

		return dataBeforePrint;
	}

	/**
	 * Writes the chosen encoding into the static TEXT_ENCODING, so the no-argument
	 * getTextEncoding() afterwards returns whatever encoding was used last.
	 */
	private String getTextEncoding(Map<String, Object> submethod_data) {
		if (printDataExists(submethod_data)) {

			Map<String, Object> parameters = (Map<String, Object>) submethod_data
					.get("parameters");
			return this.TEXT_ENCODING = (String) parameters
					.get("text_encoding");
		}
		return this.TEXT_ENCODING;
	}

	private String getEncodingCodepage(Map<String, Object> submethod_data) {
		if (printDataExists(submethod_data)) {

			Map<String, Object> parameters = (Map<String, Object>) submethod_data
					.get("parameters");

			// A single value is a decimal code-page number sent as ESC t n, so "18" becomes ESC t
			// plus char 18. Several space-separated decimal values are sent as a complete raw
			// command instead, so "27 116 18" gives the same three bytes. Unlike the other codes,
			// these values are parsed as decimal, not hex.
			if (((String) parameters.get("encoding_codepage")).split(" ").length > 1) {
				this.ENCODING_CODEPAGE = "";
				for (String cp : ((String) parameters.get("encoding_codepage"))
						.split(" ")) {
					this.ENCODING_CODEPAGE += (char) Integer.parseInt(cp);
				}
			} else {
				this.ENCODING_CODEPAGE = "\u001Bt"
						+ (char) Integer.parseInt((String) parameters
								.get("encoding_codepage"));
			}
			return this.ENCODING_CODEPAGE;
		}
		return this.ENCODING_CODEPAGE;
	}

	/**
	 * ESC d n feeds n lines; print_feed is a decimal string, so "3" appends the character 3.
	 */
	private String getPrintFeedLines(Map<String, Object> submethod_data) {
		if (printDataExists(submethod_data)) {

			Map<String, Object> parameters = (Map<String, Object>) submethod_data
					.get("parameters");

			return this.PRINT_FEED_LINES
					+ (char) Integer.parseInt((String) parameters
							.get("print_feed"));
		}
		return this.PRINT_FEED_LINES;
	}

	/**
	 * The cut and drawer-kick codes are hex byte lists, parsed the same way as before_print_code;
	 * when both are set, the cut comes first in the footer.
	 */
	public String processParameters(Map<String, Object> submethod_data) {

		Map<String, Object> parameters = (Map<String, Object>) submethod_data
				.get("parameters");
		Object cutPrintCode = parameters.get("cut_print_code");
		Object drawerKickOutCode = parameters.get("drawer_kick_out_code");
		String foot = "";

		if (null != cutPrintCode && !cutPrintCode.equals("")) {
			this.CUT = "";

			for (String code : ((String) parameters.get("cut_print_code"))
					.split(" ")) {
				Log.d("CHAR", code);

				this.CUT += (char) Integer.parseInt(code, 16);
			}

			Log.d("CODES1", this.CUT);

			foot += this.CUT;
		}

		if (null != drawerKickOutCode && !drawerKickOutCode.equals("")) {

			this.DRAWER_KICK_OUT = "";

			for (String code : ((String) parameters.get("drawer_kick_out_code"))
					.split(" ")) {
				Log.d("CHAR", code);

				this.DRAWER_KICK_OUT += (char) Integer.parseInt(code, 16);
			}

			Log.d("CODES2", this.DRAWER_KICK_OUT);

			foot += this.DRAWER_KICK_OUT;
		}

		return foot;
	}

	@Override
	public List<String> getStatus(BluetoothDevice iface) {
		// When the device class string matches the compared values, the method returns a one-entry
		// list without opening a socket.
		if (iface.getBluetoothClass().toString().toLowerCase()
				.equals("")
				|| iface.getBluetoothClass().toString().toLowerCase()
						.equals("")) {
			List<String> list = new LinkedList<String>();
			list.add("");
			return list;
		}

		Set<String> set = new HashSet<String>();
		BluetoothSocket sock = null;

		try {
			Log.d("", "Creating socket...");
			sock = createAndOpenSocket(iface);
			Log.d("", "Status socket opened");

			OutputStream op = sock.getOutputStream();

			InputStream ip = sock.getInputStream();
			set = actualCheck(ip, op);

		} catch (Exception e) {

			Log.e("QuaberelMO", "Printer status error", e);
			set.add(e.getMessage());
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}

				try {

					// The pause after closing gives the link time to settle before the next
					// connection is opened.
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}

				Log.d("", "Print socket closed");

			} catch (IOException e) {
				Log.e("QuaberelMO", "Printer status error", e);
				set.add("UNKNOWN");
			}

		}
		List<String> list = new LinkedList<String>();

		list.addAll(set);

		return list;
	}

	/**
	 * Each query is a DLE EOT real-time status request, sent one after another on the same
	 * streams. After each write there is a 200 ms pause so the reply can arrive before the read.
	 * The first reply byte is a signed Java byte, so a value with the high bit set is negative and
	 * fails the status > 0 guard.
	 */
	private Set<String> actualCheck(InputStream ip, OutputStream op) {
		Set<String> set = new HashSet<String>();

		try {
			byte[] buffer = new byte[1024];
			// DLE EOT real-time status request
			byte[] query_status = new byte[] { 0x10, 0x04, 0x02 };
			int status = 0;
			op.write(query_status);

			Thread.sleep(200);

			if (ip.read(buffer) > 0) { status = buffer[0]; } else { status = 0; }

			Log.d("QuaberelMO", "Status = " + status);

			// For example, a reply of 0x0C gives 12 & 0x04 = 4, which adds COVER_OPEN.
			if (status > 0 && (status & 0x04) > 0) {
				set.add("COVER_OPEN");
			}

			op.write(new byte[] { 0x10, 0x04, 0x01 });

			Thread.sleep(200);

			if (ip.read(buffer) > 0) { status = buffer[0]; } else { status = 0; }

			Log.d("QuaberelMO", "Status = " + status);

			if (status > 0 && (status & 0x08) > 0) {
				set.add("OFFLINE");
			}

			op.write(new byte[] { 0x10, 0x04, 0x04 });

			Thread.sleep(200);

			if (ip.read(buffer) > 0) { status = buffer[0]; } else { status = 0; }

			Log.d("QuaberelMO", "Printer Paper Status= " + status);

			if (status > 0 && (((status & 0x20) + (status & 0x40))) > 0) {
				set.add("PAPER_ERROR");
			}
			// The "no fault" marker is added before the battery query, so battery warnings are
			// reported but do not count as faults that block printing.
			if (set.isEmpty()) {
				set.add("");
			}

			op.write(new byte[] { 0x1D, 0x49, 0x62 });

			Thread.sleep(200);

			// For this query the code reads the third reply byte; 50 is mapped to BATTERY_LOW and
			// 51 to BATTERY_CRITICAL.
			if (ip.read(buffer) > 0) { status = buffer[2]; } else { status = 0; }

			Log.d("QuaberelMO", "Printer Battery Status= " + status);

			if (status > 0) {
				if (status == 50) {
					set.add("BATTERY_LOW");
				} else if (status == 51) {
					set.add("BATTERY_CRITICAL");
				}
			}

		} catch (Exception e) {
			Log.e("QuaberelMO", "Printer status error", e);
			set.add("UNKNOWN");
		}
		return set;
	}

	@Override
	public List print(BluetoothDevice iface, String data,
			boolean checkStatus) {
		return print(iface, data, checkStatus, new HashMap<String, Object>());
	}

	/**
	 * The boolean argument is ignored, and a fresh empty map is used, so parse falls back to its
	 * default parameters.
	 */
	@Override
	public List print(BluetoothDevice iface, String data,
			boolean checkStatus, PrintMod module, boolean b) {
		this.context = module;
		return print(iface, data, checkStatus, new HashMap<String, Object>());
	}

	@Override
	public List print(BluetoothDevice iface, String data,
			boolean checkStatus, PrintMod module, Map<String, Object> dataMap) {
		this.context = module;
		return print(iface, data, checkStatus, dataMap);
	}

	public List print(BluetoothDevice iface, String data,
			boolean checkStatus, Map<String, Object> submethod_data) {
		Set<String> set = new HashSet<String>();
		BluetoothSocket sock = null;
		Set<String> statusSet = null;
		try {

			Log.d("", "Creating socket...");
			sock = createAndOpenSocket(iface);
			Log.d("", "Print socket opened");

			OutputStream op = sock.getOutputStream();
			final InputStream ip = sock.getInputStream();
			if (!iface.getBluetoothClass().toString().toLowerCase()
					.equals("")
					&& checkStatus) {

				// When the marker is missing, a fault was found. StatusException then skips
				// printing, and the fault flags become the result.
				statusSet = actualCheck(ip, op);
				if (!statusSet.contains("")) {
					throw new StatusException();
				}
			}

			// Arguments are evaluated left to right, so parse installs the default parameters
			// before getTextEncoding reads text_encoding from the same map.
			printAll(op, parse(data, submethod_data),
					getTextEncoding(submethod_data));

			Log.d("Encoding:", TEXT_ENCODING);
			Thread.sleep(1000);
		} catch (StatusException e) {
			Log.e("QuaberelMO", "StatusException error", e);

		} catch (IOException e) {

			Log.e("QuaberelMO", "Printer status error", e);
			set.add("UNKNOWN_PRINT_ERROR");
		} catch (Exception e) {

			Log.e("QuaberelMO", "Printer status error", e);
			set.add(e.getMessage());
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}

				try {

					Thread.sleep(2000);
				} catch (InterruptedException e) {

				}

				Log.d("", "Print socket closed");

			} catch (IOException e) {

				Log.e("QuaberelMO", "Printer status error", e);
				set.add("UNKNOWN_PRINT_ERROR");
			}
			// When no exception added an entry, the result is DONE. That includes the
			// StatusException path, but in that case the status set is returned instead.
			if (set.isEmpty()) {
				set.add("DONE");
			}

		}

		List<String> list = new LinkedList<String>();

		// The error set is returned when no status check ran or the check passed; otherwise the
		// status fault flags are returned.
		if (null == statusSet || statusSet.contains("")) {
			list.addAll(set);
		} else {
			list.addAll(statusSet);
		}
		return list;
	}

	/**
	 * Returns a constant, so the line width does not depend on the parameters or the connected
	 * device.
	 */
	@Override
	protected int dotsPerLine() {

		return 384;
	}

}
