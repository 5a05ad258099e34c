/*
 * Groups three Serializable parameter holders that MSRProto's resolve methods return: one for the
 * layer 1 settings, one for the layer 2 scan code table choice, and one for layers 3 to 11. They
 * hold no logic apart from constructors and one equals; the bit packing lives in MSRProto.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import java.io.Serializable;

public class MSRLayerParams {

    public static class MSRLayer2Params implements Serializable {

        private static final long serialVersionUID = 2L;
        /**
         * Stored as data[0] of layer 2; in buildMSRLayer2Data it also selects the row of the
         * HID_SCANCODE table.
         */
        public int index;

        public MSRLayer2Params(int index) {
            super();
            this.index = index;
        }

        public MSRLayer2Params() {
            super();
        }

    }

    public static class MSRLayer1Params implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Stored, in this order, in entries 0 to 5 of the layer 1 data.
         */
        public char ch1ss;
        public char ch1es;
        public char ch2ss;
        public char ch2es;
        public char ch3ss;
        public char ch3es;
        /**
         * These five flags share entry 6 of the layer 1 data: beepFlag is bit 0, ibmFlag bit 2,
         * checkFormatFlag bit 3, usbModeFlag bit 4 and newFlag bit 5. Bit 1 is not used.
         */
        public boolean beepFlag;
        public boolean ibmFlag;
        public boolean checkFormatFlag;
        public boolean usbModeFlag;
        public boolean newFlag;
        /**
         * card1 to card3 sit in entries 7 to 9. Resolving keeps only the low two bits, so each
         * value ranges from 0 to 3, and each enter flag is bit 2 of the same entry.
         */
        public int card1;
        public boolean chard1EnterFlag;
        public int card2;
        public boolean chard2EnterFlag;
        public int card3;
        public boolean chard3EnterFlag;
        /**
         * Each start and type pair shares one entry: start is the low nibble and type is the high
         * nibble of entry 10 for on and entry 12 for off, so each ranges from 0 to 15.
         */
        public int iButtonOnOffsetStart;
        public int iButtonOnOffsetType;
        /**
         * The length is the low nibble and the beep flag is bit 4 of entry 11 for on and entry 13
         * for off.
         */
        public int iButtonOnOffsetLen;
        public boolean iButtonOnBeepFlag;
        public int iButtonOffOffsetStart;
        public int iButtonOffOffsetType;
        public int iButtonOffOffsetLen;
        public boolean iButtonOffBeepFlag;
        /**
         * Entries 14 to 17 hold these four chars as they are.
         */
        public char iButtonss;
        public char iButtones;
        public char jis2ss;
        public char jis2es;

        public MSRLayer1Params(char ch1ss, char ch1es, char ch2ss, char ch2es,
                char ch3ss, char ch3es, boolean beepFlag, boolean ibmFlag,
                boolean checkFormatFlag, boolean usbModeFlag, boolean newFlag,
                int card1, boolean chard1EnterFlag, int card2,
                boolean chard2EnterFlag, int card3, boolean chard3EnterFlag,
                int iButtonOnOffsetStart, int iButtonOnOffsetType,
                int iButtonOnOffsetLen, boolean iButtonOnBeepFlag,
                int iButtonOffOffsetStart, int iButtonOffOffsetType,
                int iButtonOffOffsetLen, boolean iButtonOffBeepFlag,
                char iButtonss, char iButtones, char jis2ss, char jis2es) {
            super();
            this.ch1ss = ch1ss;
            this.ch1es = ch1es;
            this.ch2ss = ch2ss;
            this.ch2es = ch2es;
            this.ch3ss = ch3ss;
            this.ch3es = ch3es;
            this.beepFlag = beepFlag;
            this.ibmFlag = ibmFlag;
            this.checkFormatFlag = checkFormatFlag;
            this.usbModeFlag = usbModeFlag;
            this.newFlag = newFlag;
            this.card1 = card1;
            this.chard1EnterFlag = chard1EnterFlag;
            this.card2 = card2;
            this.chard2EnterFlag = chard2EnterFlag;
            this.card3 = card3;
            this.chard3EnterFlag = chard3EnterFlag;
            this.iButtonOnOffsetStart = iButtonOnOffsetStart;
            this.iButtonOnOffsetType = iButtonOnOffsetType;
            this.iButtonOnOffsetLen = iButtonOnOffsetLen;
            this.iButtonOnBeepFlag = iButtonOnBeepFlag;
            this.iButtonOffOffsetStart = iButtonOffOffsetStart;
            this.iButtonOffOffsetType = iButtonOffOffsetType;
            this.iButtonOffOffsetLen = iButtonOffOffsetLen;
            this.iButtonOffBeepFlag = iButtonOffBeepFlag;
            this.iButtonss = iButtonss;
            this.iButtones = iButtones;
            this.jis2ss = jis2ss;
            this.jis2es = jis2es;
        }

        public MSRLayer1Params() {
            super();
        }

    }

    public static class MSRLayerNParam implements Serializable {

        private static final long serialVersionUID = 3L;
        public int n;
        /**
         * Kept in the stored layer number as bit 4 (0x10) by MSRProto.buildMSRLayerNData.
         */
        public boolean asciiMode;
        public int[] data;

        public MSRLayerNParam(int n, boolean asciiMode, int[] data) {
            super();
            this.n = n;
            this.asciiMode = asciiMode;
            this.data = data;
        }

        public MSRLayerNParam() {
            super();
        }

        /**
         * Equality looks only at n and asciiMode and ignores data, so two params for the same
         * layer and mode compare equal whatever they hold.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if (getClass() != obj.getClass())
                return false;

            MSRLayerNParam other = (MSRLayerNParam) obj;
            if (this.n == other.n && this.asciiMode == other.asciiMode)
                return true;

            return false;
        }

    }
}
