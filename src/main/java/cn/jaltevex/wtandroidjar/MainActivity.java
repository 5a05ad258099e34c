/*
 * Activity whose buttons drive receipt printers and a contactless card reader. Each click on a
 * serial-printer button builds a new Printer on /dev/ttySAC1 at 38400 baud. The USB printer and
 * the card reader are fields that every click shares. Card reading is a Runnable that posts itself
 * again on a UI-thread Handler; button3 starts and stops it through the reading flag, and
 * onDestroy removes it. The AsyncTask lays out a receipt off the UI thread, using calculateSpace
 * to pad two-column lines to 48 characters.
 */
package cn.jaltevex.wtandroidjar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
	/**
	 * A single USB printer instance lives as long as the activity and is used by Button03, button4
	 * and button5.
	 */
	UsbPrinter usbPrinter = new UsbPrinter(4348, 5584);
	RFReader rfReader = new RFReader();
	/**
	 * The Handler is created with the activity, so runnable runs on the UI thread and can update
	 * views directly; any time spent inside the reader calls is spent on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Polls the card reader once a second while reading is on. Each run posts itself again at the
	 * end, so it keeps running until button3 or onDestroy removes it from the handler.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// 显示读卡结果
			EditText etText = (EditText) findViewById(R.id.editText1);

			// 读卡
			long cardNumber = rfReader.AntiCollision();
			// times++ is a post-increment, so the first message shows 0; when times is 3 the text
			// is "3寻卡失败" and times becomes 4.
			if(cardNumber==-1) //寻卡，找不到卡返回-1
				etText.setText(times++ + "寻卡失败");
			else {
				// User info is read only after a card was found. The empty string below keeps both
				// numbers as text: with times 2 and cardNumber 100 the field shows "2100", not the
				// sum 102.
				RFReader.CardUserInfo cardUserInfo = rfReader.readCardUserInfo();
				if(cardUserInfo != null)
					etText.setText(times++ + cardUserInfo.userName);
				else
					etText.setText(times++ + "" + cardNumber);
				Log.i("cardnumber",cardNumber+"");
			}
			// 1秒钟读一次卡
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * True while runnable is scheduled; only the button3 case changes it.
	 */
	boolean reading = false;
	int times = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback ends the repost loop, so no poll runs against the views
		// after the activity is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * One click handler for all buttons, dispatched by the clicked view's id; unknown ids fall
	 * through to default and do nothing.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			Printer printer = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
			// The bitmap is printed only when defining it from the file returned true.
			if (printer.PRN_DefineNVBmp("/sdcard/lion.bmp")) {
				printer.PRN_PrintNVBitmap(3);
			}
			break;
		case R.id.button2:
			// 读取status
			Printer printer2 = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
			boolean status = printer2.PRN_GetPaperStatus();
			// Status is read first and the port closed before logging, so the logged value is what
			// the printer reported before closing.
			printer2.PRN_Close();
			Log.i("printerstatue",status+"");
			break;
		case R.id.Button01:
			Printer printer3 = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
			printer3.PRN_PrintDotBitmap1("/sdcard/lion.bmp", 0, 0);
			break;
		case R.id.Button02:
			/**
			 * 越南语输出调试
			 */
			TextView et = (TextView) findViewById(R.id.editText1);
			String printStr = et.getText().toString();
			Printer printer4 = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
			printer4.PRN_DisableChinese();
			// Each line goes out with the "vietnam" charset name, after Chinese mode was switched
			// off; the rows cover lower case, upper case, ASCII punctuation, digits, box-drawing
			// and other symbols.
			printer4.PRN_Print("Chào các bạn Acme !", "vietnam");
			printer4.PRN_Print("điều đó có nghĩa rằng tất cả tiếng việt không thể được", "vietnam");
			printer4.PRN_Print("a ă â d e ê i o ô ó u ư y h p w", "vietnam");
			printer4.PRN_Print("á ắ ấ đ é ế í ó ố ớ ú ứ ý j q x", "vietnam");
			printer4.PRN_Print("à ằ ầ b è ề ì ò ồ ờ ù ừ ỳ k r z", "vietnam");
			printer4.PRN_Print("ả ẳ ẩ c ẻ ể ỉ ỏ ổ ở ủ ử ỷ l s  ", "vietnam");
			printer4.PRN_Print("ấ ẵ ẫ f ẽ ễ ĩ õ ỗ ỡ ũ ữ ỹ m t _", "vietnam");
			printer4.PRN_Print("ạ ặ ậ g ẹ ệ ị ọ ộ ợ ụ ự ỵ n v \\", "vietnam");

			printer4.PRN_Print("A Ă Â D E Ê I O Ô Ơ U  Ư Y H P W", "vietnam");
			printer4.PRN_Print("Á Ắ Ấ Đ É Ế Í Ó Ố Ớ Ú Ứ Ý J Q X", "vietnam");
			printer4.PRN_Print("À Ằ Ẩ B È Ề Ì Ò Ồ Ờ Ù Ừ Ỳ K R Z", "vietnam");
			printer4.PRN_Print("Ả Ẳ Ẩ C Ẻ Ể Ỉ Ỏ Ổ Ở Ủ Ử Ỷ L S ", "vietnam");
			printer4.PRN_Print("Ã Ẵ Ẫ F Ẽ Ễ Ĩ Õ Ỗ Ỡ Ũ Ữ Ỹ M T ^", "vietnam");
			printer4.PRN_Print("Ạ Ặ Ậ G Ẹ Ệ Ị Ọ Ộ Ợ Ụ Ự Ỵ N V ~", "vietnam");

			printer4.PRN_Print("! \" # $ % & ' ( ) * + , - . / @", "vietnam");
			printer4.PRN_Print("0 1 2 3 4 5 6 7 8 9 : ; < = > ?", "vietnam");

			printer4.PRN_Print("│┤ ┐ └ ┴ ┬ ├ ─ ┼ ┘┌⌐ ¬ { | }", "vietnam");
			printer4.PRN_Print("[ ± ≥ ≤ ] ∙ ° ≈ ÷ Φ Σ ½ ¾ ₫ © ® ", "vietnam");

			// Three line feeds follow the last test row.
			printer4.PRN_PrintAndFeedLine(3);
			break;
		case R.id.Button03:
			usbPrinter.PRN_Print("123abc测试", "gb2312");
			break;
		case R.id.button3:
			Button button3 = (Button) findViewById(R.id.button3);
			if (!reading) {
				// The first poll runs one second after the press, not immediately.
				handler.postDelayed(runnable, 1000);
				button3.setText("停止读卡");
			} else {
				handler.removeCallbacks(runnable);
				button3.setText("开始读卡");
			}
			// The flag is flipped after the branch, so the next press takes the opposite branch.
			reading = !reading;
			break;
		case R.id.button4:
			usbPrinter.PRN_EnableChinese();
			usbPrinter.PRN_Print("test1234", "gb2312");
			// 获取状态
			boolean status1 = usbPrinter.PRN_GetPaperStatus();
			Log.i("status", status1 + "");
			break;
		case R.id.button5:
			usbPrinter.PRN_Print("测试test1234", "gb2312");
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a full sample receipt on a background thread. Any exception is printed and the
	 * remaining steps are skipped; the task always returns null.
	 */
	private class InternalPrinterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String storageDir = Environment.getExternalStorageDirectory()
						.toString() + "/";
				ComIO.Baudrate baudrate = ComIO.Baudrate.valueOf("BAUD_38400");
				Printer printer = new Printer("/dev/ttySAC1", baudrate);
				printer.PRN_Init();
				boolean isPrinterActive = printer.PRN_GetPaperStatus();
				// Nothing is printed when the paper status check returns false.
				if (isPrinterActive) {
					printer.PRN_DisableChinese();
					SimpleDateFormat sdfDate = new SimpleDateFormat(
							"MM/dd/yyyy", Locale.getDefault());
					String currentDate = sdfDate.format(new Date());

					SimpleDateFormat sdfTime = new SimpleDateFormat(
							"hh:mm a", Locale.getDefault());
					String currentTime = sdfTime.format(new Date());

					printer.PRN_Alignment(0);
					printer.PRN_EnableBoldFont(0);
					printer.PRN_PrintAndFeedLine(0);

					// print receipt header
					printer.PRN_PrintDotBitmap1(storageDir + "facebook.bmp", 1,
							0);
					printer.PRN_Alignment(1);
					printer.PRN_PrintAndFeedLine(2);

					printer.PRN_Alignment(1);
					printer.PRN_Print("Example Shop Ltd", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("DemoTerminal", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("CA", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("Street No #13", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("1(555)010-0199".toUpperCase(Locale
							.getDefault()), "UTF-8", false);
					printer.PRN_PrintAndFeedLine(2);

					printer.PRN_Print("*** DUPLICATE RECEIPT ***", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);
					// print receipt details
					printer.PRN_Alignment(0);
					printer.PRN_PrintAndFeedLine(1);

					String user = "Host: " + "Alex B Sample";
					String space1 = user + currentDate;
					// space1 holds both parts of the line, so the padding pushes the date to end
					// at column 48.
					printer.PRN_Print(user
							+ calculateSpace(space1, 48)
							+ currentDate, "UTF-8", false);
					printer.PRN_PrintAndFeedLine(0);
					printer.PRN_EnableBoldFont(3);

					String receipt = "Receipt#0001";
					String space2 = receipt + currentTime;
					// The receipt number and the padded time are sent in two calls so the font
					// setting can change between them; the padding still counts both strings
					// together.
					printer.PRN_Print(receipt, "UTF-8", false);
					printer.PRN_EnableBoldFont(0);
					printer.PRN_Print(calculateSpace(space2,
							48) + currentTime, "UTF-8", false);
					printer.PRN_PrintAndFeedLine(2);

					for (int i = 0; i < 20; i++) {
						String productName = "Product " + i;
						String usdAmount = "$10.00";
						String lineTotal = "$50.00";
						String left = "1 " + productName + usdAmount;
						// Each row pads to 48 columns: "1 Product 0$10.00" is 17 characters plus 6
						// for "$50.00", so 25 spaces go between them.
						printer.PRN_Print(left
								+ calculateSpace(left + lineTotal,
								48)
								+ lineTotal, "UTF-8", false);
						printer.PRN_PrintAndFeedLine(0);
						printer.PRN_Print("   " + "Modifier 1", "UTF-8", false);
						printer.PRN_PrintAndFeedLine(0);
					}
					printer.PRN_Print("   " + "Ticket sample notes", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(0);

					printer.PRN_PrintAndFeedLine(1);
					String strSubtotal = "Subtotal";
					String totalAmount = "$50.00";
					// "Subtotal" (8) plus "$50.00" (6) is 14 characters, giving 34 spaces.
					printer.PRN_Print(strSubtotal
							+ calculateSpace(strSubtotal + totalAmount,
							48) + totalAmount, "UTF-8", false);

					printer.PRN_PrintAndFeedLine(0);
					printer.PRN_Alignment(1);
					String textTwitter = "Follow us on twitter";
					printer.PRN_Print(textTwitter, "UTF-8", false);

					printer.PRN_PrintAndFeedLine(1);

					String strNumber = "Call us at 555010199";
					printer.PRN_Print(strNumber, "UTF-8", false);

					printer.PRN_PrintAndFeedLine(1);

					// These bitmaps use a fixed path, while the header bitmap uses the external
					// storage directory.
					printer.PRN_PrintDotBitmap1("/mnt/sdcard/facebook.bmp", 1,
							0);

					printer.PRN_Alignment(1);
					printer.PRN_PrintAndFeedLine(1);
					printer.PRN_PrintDotBitmap1("/mnt/sdcard/facebook.bmp", 1,
							0);

					printer.PRN_Alignment(1);
					printer.PRN_PrintAndFeedLine(1);
					printer.PRN_PrintDotBitmap1("/mnt/sdcard/facebook.bmp", 1,
							0);

					printer.PRN_Alignment(1);
					printer.PRN_PrintAndFeedLine(1);
					printer.PRN_PrintDotBitmap1("/mnt/sdcard/facebook.bmp", 1,
							0);
					printer.PRN_Alignment(1);
					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("Thank You", "UTF-8", false);

					printer.PRN_PrintAndFeedLine(1);

					printer.PRN_Print("12345678", "UTF-8", false);
					printer.PRN_PrintAndFeedLine(1);
					printer.PRN_Alignment(0);
					// Five line feeds come before the half cut.
					printer.PRN_PrintAndFeedLine(5);
					printer.PRN_HalfCutPaper();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

	}

	/**
	 * Returns unitSpace minus text.length() spaces. When the text is already unitSpace characters
	 * or longer, the loop never runs and an empty string comes back, so the line is printed
	 * without padding. Length counts chars, not printed width.
	 */
	private String calculateSpace(String text, int unitSpace) {
		int valLen = text.length();
		String space = "";
		for (int i = 0; i < (unitSpace - valLen); i++) {
			space += " ";
		}
		return space;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added creates no menu entries.
		return true;
	}

}
