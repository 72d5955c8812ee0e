package com.milerel.kclientlibv40;

/**
 * Work that CUtil.runOnUiThread runs on the UI thread.
 */
public interface UiAction
{
    /**
     * Runs on the UI thread, so long work here holds up the screen.
     */
    void run();
}
