/*
 * Keeps the reader configuration as eleven layers in the shared static array allLayers, where
 * layer k lives at index k - 1. Build methods encode parameters into a layer, and resolve methods
 * decode a stored layer back into parameters. constructMSRConfigData turns the whole array into a
 * flat int stream of number, length and data records, and deconstructMSRConfigData reads such a
 * stream back into the array. All state is static, so every caller shares one configuration.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MSRProto {
    /**
     * Starts as placeholders whose num is invalid and whose data is null, so a fresh array
     * serializes to nothing.
     */
    public static MSRLayer allLayers[] = new MSRLayer[11];
    static {
        for (int i = 0; i < allLayers.length; i++) {
            allLayers[i] = new MSRLayer();
        }
    }

    public static void clearLayerNDatas() {

        // Starts at index 2, so layers 1 and 2 are kept and only layers 3 to 11 are reset.
        for (int i = 2; i < allLayers.length; i++) {
            allLayers[i].num = MSRLayer.INVALIND_LAYER_NUM;
            allLayers[i].data = null;
            allLayers[i].dataLen = 0;
        }
    }

    public static int constructMSRConfigData(int[] datas) {

        if (datas == null) {
            return 0;
        }
        int i = 0;

        // Layers are written in array order, and each record is num, then dataLen, then dataLen
        // values. Example: layer 3 with data {7, 8} adds 3, 2, 7, 8. datas must be large enough
        // for every record, and the return value is the number of entries written.
        for (MSRLayer layer : allLayers) {
            if (layer == null || layer.num == MSRLayer.INVALIND_LAYER_NUM) {
                continue;
            }

            datas[i++] = layer.num;
            datas[i++] = layer.dataLen;
            System.arraycopy(layer.data, 0, datas, i, layer.dataLen);
            i += layer.dataLen;
        }

        return i;
    }

    public static int deconstructMSRConfigData(int[] datas) {
        if (datas == null) {
            return 0;
        }

        int i = 0;
        // A zero or negative entry ends the stream, and a record whose length would run past the
        // array stops the parse. The return value is the number of entries consumed.
        while (i < datas.length && datas[i] > 0) {
            int num = datas[i];
            if (i + 1 >= datas.length) {
                break;
            }
            int dataLen = datas[i + 1];
            if (dataLen < 0 || dataLen > datas.length - (i + 2)) {
                break;
            }
            i++;
            MSRLayer layer = new MSRLayer();
            layer.num = num;
            layer.dataLen = dataLen;
            i++;
            layer.data = new int[layer.dataLen];
            System.arraycopy(datas, i, layer.data, 0, layer.dataLen);
            i += layer.dataLen;

            // 层号高位0x10表示ASCII模式, 低4位为实际层号
            if (num > 0x10) {
                // Example: num 0x13 goes to index 2, the slot for layer 3, and keeps 0x13 as its
                // num. A num of exactly 0x10 takes the other branch, becomes 15 and is dropped.
                int index = (num & 0x0f) - 1;
                if (index >= 0 && index < allLayers.length) {
                    allLayers[index] = layer;
                }
            } else {
                // Plain layer numbers 1 to 11 map to indexes 0 to 10; any other number is skipped.
                num--;
                if (num >= 0 && num <= 10) {
                    allLayers[num] = layer;
                }
            }

        }

        return i;
    }

    /**
     * Layer 1 must first be built or parsed with at least 18 entries, or reading its data fails.
     * This method reverses the packing described on the fields of MSRLayer1Params.
     */
    public static MSRLayerParams.MSRLayer1Params resolveMSRLayer1() {
        MSRLayerParams.MSRLayer1Params params = new MSRLayerParams.MSRLayer1Params();
        MSRLayer layer1 = MSRProto.allLayers[0];

        int[] datas = layer1.data;
        params.ch1ss = (char) datas[0];
        params.ch1es = (char) datas[1];

        params.ch2ss = (char) datas[2];
        params.ch2es = (char) datas[3];

        params.ch3ss = (char) datas[4];
        params.ch3es = (char) datas[5];

        params.beepFlag = (((datas[6] >> 0) & 0x1) == 0x1);
        params.ibmFlag = (((datas[6] >> 2) & 0x1) == 0x1);
        params.checkFormatFlag = (((datas[6] >> 3) & 0x1) == 0x1);
        params.usbModeFlag = (((datas[6] >> 4) & 0x1) == 0x1);
        params.newFlag = (((datas[6] >> 5) & 0x1) == 0x1);

        params.card1 = ((datas[7] >> 0) & 0x3);
        params.chard1EnterFlag = (((datas[7] >> 2) & 0x1) == 0x1);

        params.card2 = ((datas[8] >> 0) & 0x3);
        params.chard2EnterFlag = (((datas[8] >> 2) & 0x1) == 0x1);

        params.card3 = ((datas[9] >> 0) & 0x3);
        params.chard3EnterFlag = (((datas[9] >> 2) & 0x1) == 0x1);

        params.iButtonOnOffsetStart = ((datas[10] >> 0) & 0x0f);
        params.iButtonOnOffsetType = ((datas[10] >> 4) & 0x0f);

        params.iButtonOnOffsetLen = ((datas[11] >> 0) & 0x0f);

        params.iButtonOnBeepFlag = (((datas[11] >> 4) & 0x1) == 0x1);

        params.iButtonOffOffsetStart = ((datas[12] >> 0) & 0x0f);
        params.iButtonOffOffsetType = ((datas[12] >> 4) & 0x0f);

        params.iButtonOffOffsetLen = ((datas[13] >> 0) & 0x0f);

        params.iButtonOffBeepFlag = (((datas[13] >> 4) & 0x1) == 0x1);

        params.iButtonss = (char) datas[14];
        params.iButtones = (char) datas[15];

        params.jis2ss = (char) datas[16];
        params.jis2es = (char) datas[17];

        System.arraycopy(layer1.data, 0, datas, 0, datas.length);
        return params;
    }

    public static void buildMSRLayer1Data(MSRLayerParams.MSRLayer1Params param) {

        // The layer is 30 entries long, but only entries 0 to 17 are filled; the rest stay 0.
        MSRLayer layer = new MSRLayer(0x01, 30);
        int[] datas = new int[30];

        datas[0] = param.ch1ss;
        datas[1] = param.ch1es;
        datas[2] = param.ch2ss;
        datas[3] = param.ch2es;
        datas[4] = param.ch3ss;
        datas[5] = param.ch3es;

        datas[6] = ((b2i(param.beepFlag) << 0) | (b2i(param.ibmFlag) << 2)
                | (b2i(param.checkFormatFlag) << 3)
                | (b2i(param.usbModeFlag) << 4) | (b2i(param.newFlag) << 5));

        // The char '0' is added to each card value, so 2 is stored as 0x32. Resolving keeps only
        // the low two bits, which still read back as 2, and bit 2 carries the enter flag.
        datas[7] = ((((param.card1 + '0') << 0) | (b2i(param.chard1EnterFlag) << 2)));

        datas[8] = ((((param.card2 + '0') << 0) | (b2i(param.chard2EnterFlag) << 2)));

        datas[9] = ((((param.card3 + '0') << 0) | (b2i(param.chard3EnterFlag) << 2)));

        datas[10] = ((((param.iButtonOnOffsetStart << 0) | (param.iButtonOnOffsetType << 4))));

        datas[11] = ((((param.iButtonOnOffsetLen << 0) | (b2i(param.iButtonOnBeepFlag) << 4))));

        datas[12] = ((((param.iButtonOffOffsetStart << 0) | (param.iButtonOffOffsetType << 4))));

        datas[13] = ((((param.iButtonOffOffsetLen << 0) | (b2i(param.iButtonOffBeepFlag) << 4))));

        datas[14] = param.iButtonss;
        datas[15] = param.iButtones;
        datas[16] = param.jis2ss;
        datas[17] = param.jis2es;

        // Clears bit 8 (0x100) in every entry, including the entries copied from chars.
        for (int i = 0; i < datas.length; i++) {
            datas[i] = datas[i] & (~0x100);
        }

        System.arraycopy(datas, 0, layer.data, 0, datas.length);
        allLayers[0] = layer;
    }

    /**
     * Flattens row by row, w rows of h values each: 96 by 2 gives 192 entries, with row i at
     * positions 2i and 2i + 1.
     */
    private static int[] arr2ToArr1(int[][] hidscanCode, int w, int h) {
        int datas[] = new int[w * h];

        int k = 0;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                datas[k++] = hidscanCode[i][j];
            }
        }

        return datas;
    }

    public static MSRLayerParams.MSRLayer2Params resolveMSRLayer2() {

        MSRLayerParams.MSRLayer2Params layer2 = new MSRLayerParams.MSRLayer2Params();
        // Reads data[0], where buildMSRLayer2Data stores the index, so layer 2 must be built or
        // parsed first.
        layer2.index = MSRProto.allLayers[1].data[0];
        return layer2;
    }

    public static void buildMSRLayer2Data(int index) {
        int datas2D[][] = MSRConstants.HID_SCANCODE[index];
        int outDatas[] = arr2ToArr1(datas2D, 96, 2);

        // 首位存放index, 扫描码表最后两项不写入
        MSRLayer layer = new MSRLayer(0x02, outDatas.length + 1 - 2);
        layer.data[0] = index;
        System.arraycopy(outDatas, 0, layer.data, 1, outDatas.length - 2);
        // The layer is 192 + 1 - 2 = 191 entries long and is stored at index 1.
        allLayers[0x02 - 1] = layer;

        Log.e("gary", "buildMSRLayer2Data " + (outDatas.length + 1 - 2));
    }

    public static void invalidateMSRLayerNData(int layerNum) {
        // layerNum is 1-based. Only num changes, so the data stays in place, but
        // constructMSRConfigData and resolveMSRLayerN now skip the layer.
        allLayers[layerNum - 1].num = MSRLayer.INVALIND_LAYER_NUM;
    }

    public static void buildMSRLayerNData(MSRLayerParams.MSRLayerNParam param) {
        int n = param.n;
        boolean asciiMode = param.asciiMode;
        int[] datas = param.data;
        if (n < 3 || n > 11) {
            return;
        }

        // In ascii mode bit 4 is set, so layer 5 is stored with num 0x15; the slot index still
        // comes from n.
        int num = n;
        if (asciiMode) {
            num = n | 0x10;
        }

        MSRLayer layer = new MSRLayer(num, datas.length);
        // An empty data array marks the layer invalid, which keeps it out of the stream.
        if (layer.dataLen == 0 || layer.data == null || layer.data.length < 1) {
            layer.num = MSRLayer.INVALIND_LAYER_NUM;
        } else {
            System.arraycopy(datas, 0, layer.data, 0, datas.length);
        }

        allLayers[n - 1] = layer;
    }

    public static MSRLayerParams.MSRLayerNParam resolveMSRLayerN(int n) {
        if (n < 3 || n > 11) {
            return null;
        }
        MSRLayer layer = allLayers[n - 1];
        if (layer.num == MSRLayer.INVALIND_LAYER_NUM) {
            return null;
        }

        MSRLayerParams.MSRLayerNParam param = new MSRLayerParams.MSRLayerNParam();
        param.n = n;
        // Recovers asciiMode from bit 4 of the stored num. The data goes into a new array, so the
        // caller cannot change the stored layer.
        param.asciiMode = ((((layer.num >> 4) & 0x1) == 0x01));
        param.data = new int[layer.dataLen];
        System.arraycopy(layer.data, 0, param.data, 0, layer.dataLen);

        return param;
    }

    public static List<MSRLayerParams.MSRLayerNParam> resolveMSRLayerNs() {
        List<MSRLayerParams.MSRLayerNParam> layers = new ArrayList<MSRLayerParams.MSRLayerNParam>();
        // Covers layers 3 to 11 and leaves out invalid ones, so the list may hold fewer than nine
        // entries.
        for (int i = 3; i < 12; i++) {
            MSRLayerParams.MSRLayerNParam layer = resolveMSRLayerN(i);
            if (layer != null) {
                layers.add(layer);
            }
        }
        return layers;
    }

    /**
     * Returns 0 or 1 for use as a single bit in the packing above.
     */
    private static byte b2i(boolean flag) {
        return (byte) (flag ? 1 : 0);
    }
}
