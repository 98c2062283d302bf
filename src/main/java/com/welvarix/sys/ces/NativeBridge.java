package com.welvarix.sys.ces;

import android.content.Context;

public final class NativeBridge {
    static {
        try {
            // A failed load is only printed, so the class still initializes; a later call to meta
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("nms");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    // Each character is XORed with its index; the state switches only route to that step.
    public static String xorDecode(String str) {
        OUT:
        for (int state = 73, subState = 96; ; ) {
            switch (state) {
                case 72:
                    state = 74;
                    subState = 55;
                    break;
                case 73:
                    switch (subState) {
                        case 94:
                            state = 73;
                            subState = 96;
                            continue OUT;
                        case 95:
                        case 96:
                            state = 74;
                            subState = 55;
                            break;
                        default:
                            state = 72;
                    }
                    break;
                case 74:
                    switch (subState) {
                        case 55:
                            // A null str throws NullPointerException, and an empty string comes
                            // back empty.
                            char[] chars = str.toCharArray();
                            for (int i = 0; i < chars.length; i++) {
                                // The first character never changes, and applying this twice
                                // restores the input; for example "ab" becomes "ac".
                                chars[i] ^= i;
                            }
                            return new String(chars);
                        case 56:
                        case 57:
                            state = 74;
                            subState = 55;
                            break;
                        default:
                            state = 72;
                    }
            }
        }
    }

    public native static Object meta(int emd, Context context, Object arg0);

    public static Object njss(int emd, Object arg0) {
        Object result = null;
        try {
            // Any Throwable is swallowed, so callers get null both on failure and on a null
            // result.
            result = SecurityDispatcher.getInstance().dispatch(emd, arg0);
        } catch (Throwable ignored) {
        }
        return result;
    }
}
