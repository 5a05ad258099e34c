package com.quaberel.xwalk.modules.utils;

/**
 * A Runnable that is handed a String result before it runs.
 */
public abstract class RunnableString implements Runnable {
    protected String result;

    /**
     * Call before run(): run() takes no arguments, so the body reads the value from result, which
     * stays null if this was never called.
     */
    public void setResult(String result) {
        this.result = result;
    }
}
