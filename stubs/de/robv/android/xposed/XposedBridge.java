// Stand-in for the Xposed API (the host framework, not served by any registry): the called members
// only, plus handleHookedMethod, the host's dispatch of a call to a hooked method. On a phone the
// framework routes every call of a hooked method there; here the Xposed host's caller does it.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
        hooks.computeIfAbsent(hookMethod, key -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        Method original = (Method) method;
        original.setAccessible(true);
        return original.invoke(thisObject, args);
    }

    /** Before hooks, the original unless one set a result, after hooks in reverse order. */
    public static Object handleHookedMethod(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = hooks.getOrDefault(method, List.of());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook callback : callbacks) {
            callback.beforeHookedMethod(param);
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(method, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.throwable = e.getCause();
            }
        }
        for (int i = callbacks.size() - 1; i >= 0; i--) callbacks.get(i).afterHookedMethod(param);
        if (param.throwable != null) throw param.throwable;
        return param.getResult();
    }
}
