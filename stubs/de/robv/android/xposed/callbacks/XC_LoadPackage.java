// Stand-in for the Xposed API (the host framework, not served by any registry): the called members only.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    /** What the host hands a module for each package it loads into. */
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
