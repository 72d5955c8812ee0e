// Stand-in for the native library that loads project DLLs and calls their functions. The calling
// convention of those functions is the device maker's and no served package speaks it, so no
// library loads here: each call fails with the reason, as a library that can't be loaded does.
package com.milerel.kclientlibv40;

class NativeDll {

    static final String NOT_AVAILABLE = "Native libraries can't be loaded on this host";

    static long LoadLibrary(String path) {
        return 0L;
    }

    static boolean FreeLibrary(long handle) {
        return false;
    }

    static String GetLastError() {
        return NOT_AVAILABLE;
    }

    static String DllRun(CMyFormDlg form, TempVars vars, long handle, String function, String parameters,
                         int compat, int order, int type, String returnFormat) {
        return "0:" + NOT_AVAILABLE;
    }
}
