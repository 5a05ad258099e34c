/*
 * Holds one reader configuration layer: its number, length and values; num stays
 * INVALIND_LAYER_NUM until set.
 */
package cn.jaltevex.wtandroidjar.multiinone;

public class MSRLayer {
    public static final int INVALIND_LAYER_NUM = -1;
    public int num = INVALIND_LAYER_NUM;
    public int dataLen;
    public int data[];

    public MSRLayer(int num, int dataLen) {
        super();
        this.num = num;
        this.dataLen = dataLen;
        this.data = new int[dataLen];
    }

    public MSRLayer() {
        super();
    }

    /**
     * Copies only when the array has exactly dataLen entries; otherwise does nothing.
     */
    public void setData(int[] data) {
        if (data == null) {
            return;
        }

        if (data.length != this.dataLen) {
            return;
        }
        System.arraycopy(data, 0, this.data, 0, this.dataLen);
    }

}
