/*
 * Drives a serial-attached printer by turning each call into a short command byte sequence and
 * writing it through one shared ComIO port. Most methods build their bytes locally and hand them
 * to OutPutSerialPort, which gives true on success and turns an IOException into false. No method
 * waits for or reads a reply except PRN_GetPaperStatus. Bitmaps go out in one of three ways:
 * streamed as 24-dot column bands, sent as one raster block, or uploaded column-major for a later
 * PRN_PrintNVBitmap call. Text goes through PRN_Print, which picks a byte mapping from its charset
 * argument. Many methods only send a setting and print nothing, so they must be called before the
 * output they are meant to affect.
 */
package cn.jaltevex.wtandroidjar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Holds no state except comio, so a choice made inside one call is not remembered by the next,
 * such as the code page picked in PRN_Print's vietnam branch.
 */
public class Printer {
    /**
     * Port used for every write and for the single status read; set once by a constructor and
     * never replaced.
     */
    private ComIO comio;		//端口

    /**
     * //构造函数
     * @param ComID
     * @param BaudRate
     */
    public Printer(String ComID, ComIO.Baudrate BaudRate) {
        // Built from the port identifier, and the baud rate is applied on the next line; the
        // one-argument constructor below skips that step and keeps whatever rate ComIO starts
        // with.
        comio = new ComIO(ComID);
        comio.setSerialBaudrate(BaudRate);
    }

    public Printer(String ComID) {
        comio = new ComIO(ComID);
    }

    /**
     * //输出到串口
     * @param buffer
     * @return
     */
    private boolean OutPutSerialPort(byte[] buffer) {

        try {
            // The whole buffer goes out in one call. An IOException is printed and becomes false,
            // but any other exception type passes through to the caller.
            comio.write(buffer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * //开启RTS/CTS硬件流控
     */
    public void EnableRTSCTS() {
        // Only delegates to ComIO; no bytes are written to the printer.
        comio.enableRTS_CTS();
    }

    /**
     * //关闭RTS/CTS硬件流控
     */
    public void DisableRTSCTS() {
        comio.disableRTS_CTS();
    }

    /**
     * 关闭打印机端口
     */
    public void PRN_Close() {
        // Only asks ComIO to finish reading; no command bytes are sent to the printer before it.
        comio.readFinish();
    }

    /**
     * //初始化打印机
     * @return
     */
    public boolean PRN_Init() {
        // Sends the two-byte initialise sequence; the result is exactly the result of the write.
        byte seData[] = { 0x1B, 0x40 };
        if (OutPutSerialPort(seData)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置水平制表符
     * @param ht  长度为32
     * @return
     */
    public boolean PRN_SetHT(byte ht[]) {
        // The prefix 0x1B 0x44 is followed by ht copied unchanged, with no terminator and no
        // length check. The caller must supply the full stop list; an empty array sends only the
        // prefix and a null array throws NullPointerException.
        byte buffer[] = new byte[ht.length + 2];
        buffer[0] = 0x1B;
        buffer[1] = 0x44;
        for (int i = 0; i < ht.length; i++) {
            buffer[i + 2] = ht[i];
        }
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * //打印机执行水平制表符
     * @return
     */
    public boolean PRN_HT() {
        // A single 0x09 byte, the ASCII tab character; the stops it uses come from an earlier
        // PRN_SetHT call.
        byte tBuffer[] = { 0x09 };

        if (OutPutSerialPort(tBuffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //打印打印缓冲区数据
     * @return
     */
    public boolean PRN_PrintBuffer() {
        // A single 0x0A line-feed byte. The same byte ends each band in PRN_PrintDotBitmap and
        // ends text in PRN_Print when a wrap is asked for.
        byte data[] = { 0x0A };

        if (OutPutSerialPort(data)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //打印并进纸N点行
     * @param num  0-255
     * @return
     */
    public boolean PRN_PrintAndFeedDot(int num) {
        // Integer.parseInt(Integer.toHexString(num), 16) returns num unchanged for any
        // non-negative int, and the byte cast keeps only the low 8 bits: 20 is sent as 0x14 and
        // 300 as 44 (0x2C). A negative num gives eight hex digits above Integer.MAX_VALUE, so
        // parseInt throws a NumberFormatException that is not caught here.
        byte data[] = { 0x1B, 0x4A, (byte)Integer.parseInt(Integer.toHexString(num), 16) };

        if (OutPutSerialPort(data)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * //打印并进纸N行
     * @param num  0-255
     * @return
     */
    public boolean PRN_PrintAndFeedLine(int num) {
        // Same three-byte shape as PRN_PrintAndFeedDot with 0x64 as the second byte. The parameter
        // goes through the same hex round trip and the same low-8-bit truncation.
        byte data[] = { 0x1B, 0x64, (byte)Integer.parseInt(Integer.toHexString(num), 16) };

        if (OutPutSerialPort(data)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置字符右间距N点
     * @param num    0-255
     * @return
     */
    public boolean PRN_SetCharRightSpace(int num) {
        // The third byte is num truncated to 8 bits as in PRN_PrintAndFeedDot; a negative value
        // throws before anything is written.
        byte buffer[] = { 0x1B, 0x20, (byte)Integer.parseInt(Integer.toHexString(num), 16) };

        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //选择打印模式
     * @param num
     * @return
     */
    public boolean PRN_SelectPrintMode(int num) {
        // The fixed-value font methods below send this same 0x1B 0x21 prefix with constant third
        // bytes. Calling one of them writes exactly what this method writes for 0x10, 0x20, 0x80
        // or 0.
        byte buffer[] = { 0x1B, 0x21, (byte)Integer.parseInt(Integer.toHexString(num), 16) };

        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打印位图
     * 参数：
     * bmpName ：打印的Bmp图像文件名
     * mode     ：对齐方式
     * 返回值： 是否打印成功
     */

    public boolean PRN_PrintDotBitmap(String bmpName, int mode) {
        // First sends alignment, the same bytes as PRN_Alignment, then line spacing 0, the same
        // bytes as PRN_SetLineSpace(0). The finally block puts the default spacing back. The
        // results of both writes are ignored.
        OutPutSerialPort(new byte[] { 0x1B, 0x61, (byte) mode });
        byte[] buffer0 = new byte[] { 0x1B, 0x33, 0x00 };
        OutPutSerialPort(buffer0);

        try {
            File bmpFile = new File(bmpName);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // The first decode only fills option.outWidth and outHeight, and decodeFile returns
            // null in this mode. The pixels come from a second, full decode of a new stream on the
            // same file.
            option.inJustDecodeBounds = true;
            Bitmap bt;
            bt = BitmapFactory.decodeFile(bmpName, option);
            int width = option.outWidth;
            int height = option.outHeight;
            FileInputStream fis = new FileInputStream(bmpFile);
            bt = BitmapFactory.decodeStream(fis);
            // The band count is height/24 + 1, always one more than the number of full bands.
            // Height 50 gives 3 bands covering rows 0-71, with rows 50-71 blank; height 48 also
            // gives 3, and the last band is all blank.
            for (int i = 0; i < height / 24 + 1; i++) {
                // Each band is 5 header bytes, 3 data bytes per column and 3 trailing bytes. The
                // header is 0x1B 0x2A, the mode byte 0x21, then width split into low and high
                // bytes: width 300 gives 44 and 1.
                byte[] buffer = new byte[8 + width * 3];
                buffer[0] = 0x1B;
                buffer[1] = 0x2A;
                buffer[2] = 0x21;
                buffer[3] = (byte) (width % 256);
                buffer[4] = (byte) (width / 256);
                for (int k = 0; k < width; k++) {
                    // Row j of the band in column k goes into data byte j/8 of that column, with
                    // the top row as the most significant bit. Row 10 therefore goes to the
                    // column's second byte as 0x80>>2 = 0x20.
                    for (int j = 0; j < 24; j++) {
                        byte mybyte = 0;
                        if ((i * 24 + j) < height) {
                            // Only pixels exactly equal to Color.BLACK (opaque 0xFF000000) set a
                            // bit. Dark grey, anti-aliased edges and partly transparent black all
                            // print as blank.
                            if (bt.getPixel(k, i * 24 + j) == Color.BLACK)
                                mybyte = (byte) (0x80 >> (j % 8));
                        }
                        // Each bit is added once to a zeroed byte at a distinct position, so +=
                        // behaves like a bitwise OR. Rows past the image height add 0.
                        buffer[5 + k * 3 + j / 8] += mybyte;
                    }
                }

                // Each band ends with 0x0A 0x0D 0x0A. The result of each band's write is ignored,
                // so a failed write still lets the method return true.
                buffer[5 + width * 3] = 0x0A;
                buffer[5 + width * 3 + 1] = 0x0D;
                buffer[5 + width * 3 + 2] = 0x0A;
                OutPutSerialPort(buffer);
            }
            // The bitmap is decoded in this method, so it is recycled here. The Bitmap overload
            // below leaves its argument to the caller.
            fis.close();
            bt.recycle();
        } catch (Exception e) {
            // Any exception returns false, including a NullPointerException from getPixel when the
            // file cannot be decoded. Bands written before the failure have already been sent.
            return false;
        } finally {
            // Runs on both success and failure and sends the same bytes as PRN_SetDefaultSpace,
            // undoing the zero line spacing set at the top.
            OutPutSerialPort(new byte[] { 0x1B, 0x32 });
        }
        return true;
    }

    /**
     * Same band encoding as the file overload, but pixels are read straight from the caller's
     * bitmap, which is not recycled. A null bt throws inside the try, so the result is false after
     * the finally block has still sent 0x1B 0x32.
     */
    public boolean PRN_PrintDotBitmap(Bitmap bt, int mode) {
        OutPutSerialPort(new byte[] { 0x1B, 0x61, (byte) mode });
        byte[] buffer0 = new byte[] { 0x1B, 0x33, 0x00 };
        OutPutSerialPort(buffer0);
        try {
            int width = bt.getWidth();
            int height = bt.getHeight();
            for (int i = 0; i < height / 24 + 1; i++) {
                byte[] buffer = new byte[8 + width * 3];
                buffer[0] = 0x1B;
                buffer[1] = 0x2A;
                buffer[2] = 0x21;
                buffer[3] = (byte) (width % 256);
                buffer[4] = (byte) (width / 256);
                for (int k = 0; k < width; k++) {
                    for (int j = 0; j < 24; j++) {
                        byte mybyte = 0;
                        if ((i * 24 + j) < height) {
                            if (bt.getPixel(k, i * 24 + j) == Color.BLACK)
                                mybyte = (byte) (0x80 >> (j % 8));
                        }
                        buffer[5 + k * 3 + j / 8] += mybyte;
                    }
                }

                buffer[5 + width * 3] = 0x0A;
                buffer[5 + width * 3 + 1] = 0x0D;
                buffer[5 + width * 3 + 2] = 0x0A;
                OutPutSerialPort(buffer);
            }
        } catch (Exception e) {
            return false;
        } finally {
            OutPutSerialPort(new byte[] { 0x1B, 0x32 });
        }
        return true;
    }

    /**
     * //打印位图
     *
     *参数：
     *
     *bmpName ：打印的Bmp图像文件名
     *
     *m        ：对齐方式
     *
     *mode     ：光栅位图模式
     * @return 是否打印成功
     */
    public boolean PRN_PrintDotBitmap1(String bmpName, int m,int mode) {
        // Alignment comes from m and spacing is set to 0 as in PRN_PrintDotBitmap. The finally
        // block here sends only 0x0A 0x0D, so line spacing stays at 0 after this call.
        OutPutSerialPort(new byte[]{0x1B, 0x61, (byte) m});
        byte[] buffer0 = new byte[] { 0x1B, 0x33, 0x00 };
        OutPutSerialPort(buffer0);
        byte[] buffer = null;

        try
        {
            File bmpFile = new File(bmpName);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            Bitmap bt;

            bt = BitmapFactory.decodeFile(bmpName, option);
            int width = option.outWidth;
            int height = option.outHeight;

            FileInputStream fis = new FileInputStream(bmpFile);
            bt = BitmapFactory.decodeStream(fis);

            // Bytes per row are width/8 + 1, always one more than the floor: width 10 gives 2
            // bytes (16 dots), and width 16 gives 3 with the third all zero. The whole image goes
            // into one buffer of 8 + height times that count.
            buffer = new byte[8 + height * (width / 8 + 1)];
            // Header is 0x1D 0x76 0x30, the mode byte, bytes-per-row low and high, then the row
            // count low and high; height 300 gives 44 and 1.
            buffer[0] = 0x1D;
            buffer[1] = 0x76;
            buffer[2] = 0x30;
            buffer[3] = (byte) mode;            //0正常模式 1横向像素放大一倍
            buffer[4] = (byte) ((width/8 + 1) % 256);    //水平方向字节数(横像素/8)
            buffer[5] = (byte) ((width/8 + 1) / 256);    //水平方向字节数(横像素/8)
            buffer[6] = (byte) (height % 256);    //垂直方向的点数
            buffer[7] = (byte) (height / 256);    //垂直方向的点数

            // Packed row by row: each row fills its bytes left to right, with the leftmost dot as
            // bit 0x80.
            for (int nHeight = 0 ; nHeight < height ; nHeight++ )   //逐行填充
            {
                for( int nWidth = 0 ; nWidth < width/8+1 ; nWidth++ )   //水平方向字节数,逐字节填充
                {
                    for (int j = 0; j < 8; j++)
                    {
                        byte mybyte = 0;
                        // Dots at or past width add nothing, which leaves the padding bits of each
                        // row's last byte at zero.
                        if ((nWidth * 8 + j) < width)    //掐头去尾
                        {
                            if (bt.getPixel(nWidth*8+j, nHeight) == Color.BLACK)
                            {
                                mybyte = (byte) (0x80 >> j);
                                // Index is 8 + row * bytesPerRow + byteIndex. For width 10, row 2
                                // and x 9, that is 8 + 2*2 + 1 = 13, and the bit is 0x80>>1 =
                                // 0x40.
                                buffer[8  + nHeight*(width/8+1)+nWidth] += mybyte;
                            }
                        }
                    }
                }
            }
            // The whole image goes out in a single write whose result is ignored, so true only
            // means packing finished without an exception.
            OutPutSerialPort(buffer);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            OutPutSerialPort(new byte[]{ 0x0A, 0x0D });
        }
        return true;
    }

    /**
     * Bitmap overload with the same raster layout; the caller's bitmap is only read, never
     * recycled.
     */
    public boolean PRN_PrintDotBitmap1(Bitmap bt ,int m, int mode) {
        OutPutSerialPort(new byte[]{0x1B, 0x61, (byte) m});
        byte[] buffer0 = new byte[]{0x1B, 0x33, 0x00};
        OutPutSerialPort(buffer0);
        byte[] buffer = null;
        try {
            int width = bt.getWidth();
            int height = bt.getHeight();
            buffer = new byte[8 + height * (width / 8 + 1)];
            buffer[0] = 0x1D;
            buffer[1] = 0x76;
            buffer[2] = 0x30;
            buffer[3] = (byte) mode;            //0正常模式 1横向像素放大一倍
            buffer[4] = (byte) ((width / 8 + 1) % 256);    //水平方向字节数(横像素/8)
            buffer[5] = (byte) ((width / 8 + 1) / 256);    //水平方向字节数(横像素/8)
            buffer[6] = (byte) (height % 256);    //垂直方向的点数
            buffer[7] = (byte) (height / 256);    //垂直方向的点数

            for (int nHeight = 0; nHeight < height; nHeight++)   //逐行填充
            {
                for (int nWidth = 0; nWidth < width / 8 + 1; nWidth++)   //水平方向字节数,逐字节填充
                {
                    for (int j = 0; j < 8; j++) {
                        byte mybyte = 0;
                        if ((nWidth * 8 + j) < width)    //掐头去尾
                        {
                            if (bt.getPixel(nWidth * 8 + j, nHeight) == Color.BLACK) {
                                mybyte = (byte) (0x80 >> j);
                                buffer[8 + nHeight * (width / 8 + 1) + nWidth] += mybyte;
                            }
                        }
                    }
                }
            }
            OutPutSerialPort(buffer);
        } catch (Exception e) {
            return false;
        } finally {
            OutPutSerialPort(new byte[]{ 0x0A, 0x0D });
        }
        return true;
    }

    /**
     * 定义非易失点阵图像
     * @param bmpName 非易失点阵图像的位图名
     * @return 是否定义成功
     */
    public boolean PRN_DefineNVBmp(String bmpName) {
        try {
            File bmpFile = new File(bmpName);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            Bitmap bt;

            bt = BitmapFactory.decodeFile(bmpName, option);
            int width = option.outWidth;
            int height = option.outHeight;

            int heightBytes = (height +7)/8 ;		//(除数 + 被除数  - 1) / 被除数向上取整

            FileInputStream fis = new FileInputStream(bmpFile);
            bt = BitmapFactory.decodeStream(fis);

            // The buffer holds heightBytes bytes for every column of the width rounded up to a
            // multiple of 8; the extra columns are never visited and stay zero. Width 10 and
            // height 20 give heightBytes 3, 16 columns, and 7 + 48 = 55 bytes.
            byte[] buffer = new byte[7 + heightBytes * ((width+7)/8*8)];

            // Header is 0x1C 0x71 0x01, then the width in bytes and the height in bytes, each as
            // low and high. This method only sends the definition; PRN_PrintNVBitmap sends the
            // command that prints it.
            buffer[0] = 0x1C;
            buffer[1] = 0x71;
            buffer[2] = 0x01;
            buffer[3] = (byte) ((width+7)/8% 256);		//横像素/8,向上取整
            buffer[4] = (byte) ((width+7)/8/ 256);
            buffer[5] = (byte) (heightBytes % 256);		//纵像素/8,向上取整
            buffer[6] = (byte) (heightBytes/ 256);

            // Column-major: each column takes heightBytes consecutive bytes, with its top row in
            // bit 0x80 of the first byte.
            for(int nWidth=0; nWidth < width; nWidth++) {
                for(int nHeight=0; nHeight < heightBytes; nHeight++) {

                    for(int nBit=0; nBit < 8; nBit++) {
                        int y = nHeight * 8 + nBit;
                        if (y < height) {
                            if(bt.getPixel(nWidth, nHeight * 8 + nBit) == Color.BLACK) {
                                // Width 10, height 20, pixel (9,17): nHeight is 2 and nBit is 1,
                                // so index 9*3 + 7 + 2 = 36 gets 0x40.
                                buffer[nWidth * heightBytes + 7  + nHeight] += (byte)(0x80>>nBit);
                            }
                        }
                    }
                }
            }
            // No alignment or spacing bytes are sent before or after the definition, and the
            // result of the write is ignored.
            OutPutSerialPort(buffer);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same column-major encoding, taken from an in-memory bitmap. Because the buffer is sent only
     * after packing ends, a null bt or a failed pixel read returns false with nothing written.
     */
    public boolean PRN_DefineNVBmp(Bitmap bt) {
        try {
            int width = bt.getWidth();
            int height = bt.getHeight();

            int heightBytes = (height +7)/8 ;		//(除数 + 被除数  - 1) / 被除数向上取整

            byte[] buffer = new byte[7 + heightBytes * ((width+7)/8*8)];

            buffer[0] = 0x1C;
            buffer[1] = 0x71;
            buffer[2] = 0x01;
            buffer[3] = (byte) ((width+7)/8% 256);		//横像素/8,向上取整
            buffer[4] = (byte) ((width+7)/8/ 256);
            buffer[5] = (byte) (heightBytes % 256);		//纵像素/8,向上取整
            buffer[6] = (byte) (heightBytes/ 256);

            for(int nWidth=0; nWidth < width; nWidth++) {
                for(int nHeight=0; nHeight < heightBytes; nHeight++) {

                    for(int nBit=0; nBit < 8; nBit++) {
                        int y = nHeight * 8 + nBit;
                        if (y < height) {
                            if(bt.getPixel(nWidth, nHeight * 8 + nBit) == Color.BLACK) {
                                buffer[nWidth * heightBytes + 7  + nHeight] += (byte)(0x80>>nBit);
                            }
                        }
                    }
                }
            }
            OutPutSerialPort(buffer);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 打印非易失位图
     * @param ScanName 0-7V, 1-24V
     * @return 是否成功
     */
    public boolean PRN_PrintNVBitmap(int ScanName) {
        // The third byte 0x01 matches the third byte of the definition header in PRN_DefineNVBmp.
        // ScanName is cast straight to a byte without the hex round trip, so values outside 0-255
        // are truncated rather than rejected.
        byte[] ptrdata = new byte[]{0x1C, 0x70, 0x01, (byte)ScanName};
        if(OutPutSerialPort(ptrdata))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置默认行间距
     * @return 是否设置成功
     */
    public boolean PRN_SetDefaultSpace() {
        // Same two bytes that PRN_PrintDotBitmap sends in its finally block.
        byte[] buffer = new byte[] { 0x1B, 0x32 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置行间距为N点行
     * @param num 0-255
     * @return 是否设置成功
     */
    public boolean PRN_SetLineSpace(int num) {
        // PRN_SetLineSpace(0) sends the same bytes the bitmap methods send before their image
        // data. A negative num throws NumberFormatException as in PRN_PrintAndFeedDot.
        byte buffer[] = { 0x1B, 0x33, (byte)Integer.parseInt(Integer.toHexString(num), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //选择/取消加粗模式
     * @param num  0未选择，不为零则选择, 0-255
     * @return 是否设置成功
     */
    public boolean PRN_EnableBoldFont(int num) {
        // The value is sent truncated to 8 bits, so 256 is sent as 0.
        byte buffer[] = { 0x1B, 0x45, (byte)Integer.parseInt(Integer.toHexString(num), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置/取消重叠打印
     * @param num 0-255
     * @return 是否设置成功
     */
    public boolean PRN_EnableOverlap(int num) {
        byte buffer[] = { 0x1B, 0x47, (byte)Integer.parseInt(Integer.toHexString(num), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //选择Unicode字符集合 在国际代码页前提下
     * @param num  0-> 9d, << 178d?
     * @return 是否设置成功
     */
    public boolean PRN_SelectUnicode(int num) {
        // num is truncated to 8 bits like the other one-parameter commands and is not compared
        // with the range in the Javadoc.
        byte buffer[] = { 0x1B, 0x52, (byte)Integer.parseInt(Integer.toHexString(num), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //开启走纸按键
     * @return 是否设置成功
     */
    public boolean PRN_EnableFeedKey() {

        // The fourth byte is the only difference from PRN_DisableFeedKey: 0x00 here, 0x01 there.
        byte buffer[] = { 0x1b, 0x63, 0x35, 0x00 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //关闭走纸按键
     * @return 是否设置成功
     */
    public boolean PRN_DisableFeedKey() {
        byte buffer[] = { 0x1B, 0x63, 0x35, 0x01 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /********** 条 码 操 作 ***********/

    public boolean PRN_SetBarCodeAera(byte first, byte second) {

        return false;
    }

    /**
     * //选择条形码HRI字体的打印位置
     * @param m  0,1,2,3
     * @return 是否成功
     */
    public boolean PRN_SetBarCodeHRI(int m) {
        // m is not range-checked: values above 255 wrap to their low 8 bits, and negative values
        // throw NumberFormatException.
        byte buffer[] = { 0x1D, 0x48, (byte)Integer.parseInt(Integer.toHexString(m), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置条形码的高度
     * @param h 0-255d,默认80
     * @return 是否成功
     */
    public boolean PRN_SetBarCodeHeight(int h) {
        // Same truncation and negative-value exception as PRN_SetBarCodeHRI; the default in the
        // Javadoc is not sent by any method.
        byte buffer[] = { 0x1D, 0x68, (byte)Integer.parseInt(Integer.toHexString(h), 16) };
        if(OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置条形码宽度
     * @param w 2-6,默认3
     * @return 是否成功
     */
    public boolean PRN_SetBarCodeWidth(int w) {
        byte buffer[] = { 0x1D, 0x77, (byte)Integer.parseInt(Integer.toHexString(w), 16) };
        if(OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //打印条形码
     * @param type
     * @param strbar
     * @return 是否成功
     */

    public boolean PRN_PrintBarCode(int type, String strbar){
        // getBytes() uses the platform default charset, so the lengths checked below count bytes,
        // not characters.
        byte []strdata = strbar.getBytes();
        int datalen = strdata.length ;
        byte []buffer;

        // Types 0-6 use a NUL-terminated form: 0x1D 0x6B, the type, the data, then 0. Any type
        // outside 0-6 and 65-73 returns false before anything is sent.
        if(type >= 0 && type <= 6){
            buffer = new byte[strdata.length + 4];
            buffer[0] = 0x1D;
            buffer[1] = 0x6B;
            buffer[2] = (byte) Integer.parseInt(Integer.toHexString(type), 16);
            for(int i = 0; i < strdata.length ; i++){
                buffer[i + 3] = strdata[i];
            }
            buffer[strdata.length + 3] = 0;
        }else if(type >= 65 && type <= 73){			//65<->73
            // Types 65-73 use a length-prefixed form with no terminator. Type 67 with 12 digits
            // gives 1D 6B 43 0C followed by the 12 bytes, 16 bytes in all.
            buffer = new byte[strdata.length + 4];
            buffer[0] = 0x1D;
            buffer[1] = 0x6B;
            buffer[2] = (byte)Integer.parseInt(Integer.toHexString(type),16);
            buffer[3] = (byte)strdata.length;
            for(int i = 0; i < strdata.length; i++){
                buffer[i + 4] = strdata[i];
            }
        }else
            return false;

        // Length checks run after the buffer is built but before the write, so a rejected length
        // sends nothing. For example, type 0 accepts only 11 or 12 bytes, and type 70 only an even
        // count from 2 to 254.
        switch(type){
            case 0:
            case 1:        // Range: 11 - 12
            {
                if(datalen < 11 || datalen > 12){
                    return false;
                }
            }
            break;
            case 2:
            case 7:         // Range: 12 - 13
            {
                if(datalen < 12 || datalen > 13){
                    return false;
                }
            }
            break;
            case 3:
            case 8:         // Range: 7 - 8
            {
                if(datalen < 7 || datalen > 8){
                    return false;
                }
            }
            break;
            case 4:
            case 6:         // Range: >= 1
            {
                if(datalen < 1){
                    return false;
                }
            }
            break;
            case 5:            // Range: >= 1, 偶数
            {
                // Type 5 has no upper bound here; it only requires at least one byte and an even
                // count.
                if(datalen < 1 || datalen % 2 != 0){
                    return false;
                }
            }
            break;
            case 65:
            case 66:        // Range: 11 - 12
            {
                if(datalen < 11 || datalen > 12){
                    return false;
                }
            }
            break;
            case 67:
            case 74:         // Range: 12 - 13
            {
                if(datalen < 12 || datalen > 13){
                    return false;
                }
            }
            break;
            case 68:
            case 75:         // Range: 7 - 8
            {
                if(datalen < 7 || datalen > 8){
                    return false;
                }
            }
            break;
            case 69:        // Range: 1 - 255
            {
                if(datalen < 1 || datalen > 255){
                    return false;
                }
            }
            break;
            case 70:        // Range: 1 - 255, 偶数
            {
                // The empty statement after the if lets a valid length fall through to break;
                // every other length returns false.
                if(datalen >= 1 && datalen <= 255 && datalen % 2 == 0);
                else
                    return false;
            }
            break;
            case 71:
            case 72:
            case 73:        // Range: 1 - 255
            {
                if(datalen >= 1 && datalen <= 255);
                else
                    return false;
            }
            break;
            default:
                break;
        }

        if(OutPutSerialPort(buffer)){
            return true;
        }else{
            return false;
        }
    }

    /********** 字 符 操 作 ***********/

    /**
     * 允许字符放大双倍高度
     * @return 是否允许字符放大双倍高度
     */
    public boolean PRN_EnableFontDoubleHeight() {
        // Sends the whole mode byte as 0x10, the same write as PRN_SelectPrintMode(0x10). The
        // disable methods for height, width and underline all send the identical bytes 0x1B 0x21
        // 0x00.
        byte buffer[] = { 0x1B, 0x21, 0x10 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 禁止字符放大双倍高度
     * @return 是否禁止字符放大双倍高度
     */
    public boolean PRN_DisableFontDoubleHeight() {
        byte buffer[] = { 0x1B, 0x21, 0x00 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 允许字符放大双倍宽度
     * @return 是否允许字符放大双倍宽度
     */
    public boolean PRN_EnableFontDoubleWidth() {
        // Sends 0x20 alone, so it does not include the 0x10 sent by PRN_EnableFontDoubleHeight.
        byte buffer[] = { 0x1B, 0x21, 0x20 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 禁止字符放大双倍宽度
     * @return 是否禁止字符放大双倍宽度
     */
    public boolean PRN_DisableFontDoubleWidth() {
        byte buffer[] = { 0x1B, 0x21, 0x00 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 允许字符放大双倍宽度和高度
     * @return 是否允许字符放大双倍宽度和高度
     */
    public boolean PRN_EnableDoubleWidthandHeight() {
        // Uses the 0x1D 0x21 prefix instead of 0x1B 0x21. These bytes equal PRN_FontMultiple(1),
        // and the disable variant equals PRN_FontMultiple called with any value outside 1-5.
        byte buffer[] = { 0x1D, 0x21, 0x11 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 禁止字符放大双倍宽度和高度
     * @return 是否禁止字符放大双倍宽度和高度
     */
    public boolean PRN_DisableDoubleWidthandHeight() {
        byte buffer[] = { 0x1D, 0x21, 0x00 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置字符下划线
     * @return 是否成功
     */
    public boolean PRN_EnableFontUnderline() {
        // Sends 0x80 alone as the 0x1B 0x21 mode byte, like the other fixed-value font methods.
        byte buffer[] = { 0x1B, 0x21, (byte) 0x80 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 取消字符下划线
     * @return 是否成功
     */
    public boolean PRN_DisableFontUnderline() {
        byte buffer[] = { 0x1B, 0x21, 0x00 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /************* 汉 字 操 作 **************/

    /**
     * 选择汉字模式
     * @return 是否成功
     */
    public boolean PRN_EnableChinese() {
        // Two-byte command with no parameter; PRN_DisableChinese sends 0x1C 0x2E as its
        // counterpart.
        byte buffer[] = { 0x1C, 0x26 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //取消汉字模式
     * @return 是否成功
     */
    public boolean PRN_DisableChinese() {
        byte buffer[] = { 0x1C, 0x2E };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * //设置汉字间距
     * @param leftSpace
     * @param rightSpace
     * @return 是否成功
     */
    public boolean PRN_SetChineseSpace(int leftSpace, int rightSpace) {
        // Left and right spacing are sent in that order as two truncated bytes. A negative value
        // in either throws NumberFormatException before anything is written.
        byte buffer[] = { 0x1C, 0x53, (byte)Integer.parseInt(Integer.toHexString(leftSpace), 16),
                (byte)Integer.parseInt(Integer.toHexString(rightSpace), 16) };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }

    }

    /************** 走 纸 切 纸 操 作 ***************/

    /**
     * 切纸
     * @return 是否成功
     */
    public boolean PRN_CutPaper() {
        // Sends only the two command bytes; no paper is fed by this method before them.
        byte buffer[] = { 0x1B, 0x69 };
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 半切切纸
     * @return 是否成功
     */
    public boolean PRN_HalfCutPaper() {
        byte buffer[] = { 0x1B, 0x6D };

        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 缺纸传感器状态查询
     * @return 状态字节为0x12时返回true
     */
    public boolean PRN_GetPaperStatus() {
        byte data = 0;
        // Called before the query is written, with no buffer and zero length; its return value is
        // discarded.
        comio.read(null, 0, 0);	//初始化串口读，不使用返回值
        try {
            // Writes the query 0x10 0x04 0x02, waits a fixed 100 ms, then reads one reply byte
            // with a 100 ms limit, so each call blocks for at least 100 ms.
            comio.write(new byte[] { 0x10, 0x04, 0x02 });
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] in = new byte[1];
            comio.read(in, 0, 1, 100L);
            // in[0] starts as 0, so unless the read stores 0x12 the method returns false.
            data = in[0];
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The whole status byte is compared with 0x12 with no masking, so any other bit that is
        // set also gives false.
        return data == 0x12;
    }

    /************** 初 始 化 操 作 ***************/

    /**
     * //设置对齐方式
     * @param m
     * @return 是否成功
     *
     */
    public boolean PRN_Alignment(int m)
    {
        // m is cast directly with no range check; the bitmap methods send this same command with
        // their alignment argument.
        byte buffer[] = { 0x1B, 0x61, (byte) m };
        if (OutPutSerialPort(buffer))
        {
            return true;
        } else {
            return false;
        }
    }

    /*************** 打 印 数 据 ******************/

    /**
     * 打印数据,默认换行
     * @param strPrn 需要打印的字符
     * @param charset 指定字符集
     * @return 是否成功
     */
    public boolean PRN_Print(String strPrn, String charset) {
        // Delegates with isPrintWrap set to true. The line end then depends on the charset branch:
        // 0x0A for the vietnam and empty branches, carriage return plus line feed otherwise.
        return PRN_Print(strPrn,charset,true);
    }

    /**
     * 打印数据
     * @param strPrn 需要打印的字符
     * @param charset 指定字符集
     * @param isPrintWrap 是否换行
     * @return 是否成功
     */
    public boolean PRN_Print(String strPrn, String charset,boolean isPrintWrap) {
        byte[] data=null;
        // Charset names are compared case-insensitively, so "Vietnam" also takes this branch; a
        // null charset throws NullPointerException.
        if(charset.equalsIgnoreCase("vietnam")){		//越南语特殊处理
            byte []buffer=new byte[strPrn.length()*4+1];	//at most 4 bytes a character (3 switch the code page), 1 for the line end
            // code_page records which of the two pages was last selected in this call and starts
            // at 0. The first mapped character therefore always emits a switch, and a run from the
            // same table emits only one.
            int index=0, code_page = 0;
            for(int i=0; i<strPrn.length(); i++)
            {
                char cSrcData=strPrn.charAt(i);
                // An unmapped X, then Y and Z from vietnam_1, then W from vietnam_2 give X's byte,
                // 1B 74 5D, Y', Z', 1B 74 5E, W', then 0A: 11 of the 17 bytes reserved.
                if(CharsetMap.vietnam_1.containsKey(String.valueOf(cSrcData)) == true) {
                    if(code_page != 0x5D)//93
                    {
                        buffer[index]=0x1B; index++;
                        buffer[index]=0x74; index++;
                        buffer[index]=0x5D; index++;
                        code_page = 0x5D;
                    }
                    buffer[index] = CharsetMap.vietnam_1.get(String.valueOf(cSrcData)); index++;
                }
                else if (CharsetMap.vietnam_2.containsKey(String.valueOf(cSrcData))) {
                    if(code_page != 0x5E)//94
                    {
                        buffer[index]=0x1B; index++;
                        buffer[index]=0x74; index++;
                        buffer[index]=0x5E; index++;
                        code_page = 0x5E;
                    }
                    buffer[index] = CharsetMap.vietnam_2.get(String.valueOf(cSrcData)); index++;
                }
                else {
                    // Unmapped characters keep only the first byte of their platform-default
                    // encoding, so a character that encodes to several bytes is sent as its first
                    // byte alone.
                    buffer[index]= String.valueOf(cSrcData).getBytes()[0];index++;
                }
            }
            if(isPrintWrap)
            {
                buffer[index]=0x0A; index++;
            }
            // Trims the worst-case buffer to the bytes actually filled.
            data=new byte[index];
            System.arraycopy(buffer, 0, data, 0, index);
        } else if(charset.equalsIgnoreCase("")) {
            // When charset is empty, each char yields exactly one byte, looked up in cp866Map
            // first with the same first-byte fallback as above, and the line end is only 0x0A.
            if(isPrintWrap)
            {
                data=new byte[strPrn.length()+1];
                data[strPrn.length()]=0x0A;
            } else {
                data=new byte[strPrn.length()];
            }
            //CP866映射处理
            for(int i=0; i<strPrn.length(); i++)
            {
                char cSrcData=strPrn.charAt(i);
                if(CharsetMap.cp866Map.containsKey(String.valueOf(cSrcData)) == true) {
                    data[i] = CharsetMap.cp866Map.get(String.valueOf(cSrcData));
                } else {
                    data[i]= String.valueOf(cSrcData).getBytes()[0];
                }
            }
        }
        else {
            try {
                if(isPrintWrap) {
                    // Other charsets are encoded with String.getBytes(charset) and end with
                    // carriage return plus line feed. An unknown charset name returns false before
                    // any write.
                    data=(strPrn+"\r\n").getBytes(charset);
                } else {
                    data=strPrn.getBytes(charset);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
        if(OutPutSerialPort(data)){
            return true;
        }else{
            return false;
        }
    }

    /************** 扩 展 功 能 区 操 作 ****************/

    public boolean PRN_FontMultiple(int Multiple) {
        // Both nibbles of the third byte get the same factor, Multiple * 0x11 (3 gives 0x33). Any
        // value outside 1-5, including 0, sends 0x00.
        byte buffer[] = { 0x1D, 0x21, 0x00 };
        switch (Multiple) {
            case 1:
                buffer[2] = 0x11;
                break;
            case 2:
                buffer[2] = 0x22;
                break;
            case 3:
                buffer[2] = 0x33;
                break;
            case 4:
                buffer[2] = 0x44;
                break;
            case 5:
                buffer[2] = 0x55;
                break;
            default:
                break;
        }
        if (OutPutSerialPort(buffer)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置代码页
     * @param Code
     * @return 是否设置成功
     */
    public boolean PRN_SetCodePage(int Code)
    {
        // Code is cast straight to a byte with no range check. PRN_Print's vietnam branch sends
        // this same command with 0x5D and 0x5E, so such a call can leave a different page selected
        // afterwards.
        byte buffer[] = { 0x1B, 0x74, (byte) Code };
        if (OutPutSerialPort(buffer))
        {
            return true;
        } else {
            return false;
        }
    }
}
