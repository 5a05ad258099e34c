package cn.jaltevex.wtandroidjar.multiinone;

/**
 * Told by Msr's IC card commands what was sent, what came back (hex dumps) and the reply's command
 * byte (hex).
 */
public interface DataChangeListener {
    void dataSndChanged(String data);

    void dataRcvChanged(String data);

    /**
     * Only the reply's command byte as hex, not the whole reply.
     */
    void dataFlagChanged(String flag);
}
