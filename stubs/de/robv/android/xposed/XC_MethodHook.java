// Stand-in for the Xposed API (the host framework, not served by any registry): the called members only.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        Throwable throwable;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set in a before hook, the original method is skipped and this is returned. */
        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }
    }
}
