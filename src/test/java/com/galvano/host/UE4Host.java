package com.galvano.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The UE4 engine's stand-in: runs a script (-Dscript=FILE) of lines "Target.Method [json args]"
 * against the SDK the way the engine calls it through JNI, plus ui.screen / ui.tap / ui.type /
 * ui.back for what a person does. ${server} is the backend stand-in's base URL, ${push_token} this
 * device's push token, ${user_key} the logged-in user's key and ${reply:NAME} the value of field NAME in
 * the latest engine message that holds one.
 */
@RunWith(RobolectricTestRunner.class)
public class UE4Host {
    private static final Pattern REPLY = Pattern.compile("\\$\\{reply:([^}]+)}");
    private final Map<Class<?>, Object> mPlugins = new HashMap<>();
    private UE4Stage mStage;

    @Test
    public void run() throws Exception {
        mStage = new UE4Stage();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                line = line.replace("${server}", mStage.backend.url())
                        .replace("${push_token}", String.valueOf(DeviceActions.pushToken()))
                        .replace("${user_key}", Profile.getLoginUserKey());
                line = replies(line);
                System.out.println("> " + line);
                try {
                    runLine(line);
                    mStage.settle();
                } catch (Throwable t) {
                    Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                    System.out.println("! " + cause);
                }
            }
        } finally {
            mStage.stop();
        }
    }

    /** ${reply:NAME}: the value of field NAME in the latest engine message that holds one. */
    private String replies(String line) {
        Matcher reply = REPLY.matcher(line);
        StringBuffer out = new StringBuffer();
        while (reply.find()) {
            reply.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(mStage.replied(reply.group(1)))));
        }
        return reply.appendTail(out).toString();
    }

    private void runLine(String line) throws Exception {
        int space = line.indexOf(' ');
        String call = space < 0 ? line : line.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : new JSONArray(line.substring(space + 1).trim());
        int dot = call.lastIndexOf('.');
        String target = call.substring(0, dot);
        String method = call.substring(dot + 1);
        if (target.equals("ui")) {
            ui(method, args);
            return;
        }
        Class<?> type = Class.forName(target.startsWith("tracker.")
                ? "com.galvano.tracker.ue4.plugin." + target.substring("tracker.".length())
                : target.startsWith("Joyple.") ? "com.galvano.platform.Joyple$" + target.substring("Joyple.".length())
                : "com.galvano.platform.ue4.plugin." + target);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && argCount(m) == args.length()) {
                Object self = Modifier.isStatic(m.getModifiers()) ? null : plugin(type);
                Object value = m.invoke(self, arguments(m, args));
                if (m.getReturnType() != void.class) {
                    System.out.println("= " + value);
                }
                return;
            }
        }
        throw new NoSuchMethodException(call + " with " + args.length() + " arguments");
    }

    private void ui(String action, JSONArray args) {
        switch (action) {
            case "screen":
                mStage.settle();
                System.out.print(mStage.screen());
                break;
            case "tap":
                mStage.tap(args.optString(0), args.optInt(1, 1));
                break;
            case "type":
                mStage.type(args.optString(0), args.optString(1));
                break;
            case "back":
                mStage.back();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(args.optLong(0)));
                mStage.settle();
                break;
            case "web":
                WebPage.navigate(mStage, args.optString(0));
                break;
            default:
                if (!DeviceActions.run(mStage, action, args)) throw new IllegalArgumentException("ui." + action);
        }
    }

    private Object plugin(Class<?> type) throws Exception {
        Object plugin = mPlugins.get(type);
        if (plugin == null) {
            plugin = type.getConstructor().newInstance();
            mPlugins.put(type, plugin);
        }
        return plugin;
    }

    private static boolean given(Class<?> type) {
        return Context.class.isAssignableFrom(type) || type == IJoypleResultCallback.class;
    }

    private static int argCount(Method m) {
        int count = 0;
        for (Class<?> type : m.getParameterTypes()) {
            count += given(type) ? 0 : 1;
        }
        return count;
    }

    private Object[] arguments(Method m, JSONArray args) throws Exception {
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (Context.class.isAssignableFrom(types[i])) {
                values[i] = mStage.game;
            } else if (types[i] == IJoypleResultCallback.class) {
                values[i] = printingCallback();
            } else {
                values[i] = convert(types[i], args.get(next++));
            }
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, Object arg) {
        if (arg == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return arg.toString();
        }
        if (type == int.class || type == Integer.class) {
            return arg instanceof Number ? ((Number) arg).intValue() : Integer.parseInt(arg.toString());
        }
        if (type == long.class || type == Long.class) {
            return arg instanceof Number ? ((Number) arg).longValue() : Long.parseLong(arg.toString());
        }
        if (type == double.class || type == Double.class) {
            return arg instanceof Number ? ((Number) arg).doubleValue() : Double.parseDouble(arg.toString());
        }
        if (type == float.class || type == Float.class) {
            return arg instanceof Number ? ((Number) arg).floatValue() : Float.parseFloat(arg.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return arg instanceof Boolean ? arg : Boolean.parseBoolean(arg.toString());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, arg.toString());
        }
        if (type == List.class && arg instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) arg).length(); i++) {
                list.add(((JSONArray) arg).opt(i));
            }
            return list;
        }
        throw new IllegalArgumentException("can't pass " + arg + " as " + type.getSimpleName());
    }

    private static IJoypleResultCallback<Object> printingCallback() {
        return new IJoypleResultCallback<Object>() {
            @Override
            public void onResult(JoypleResult<Object> result) {
                JSONObject out = new JSONObject();
                try {
                    out.put("success", result.isSuccess())
                            .put("errorCode", result.getErrorCode())
                            .put("errorMessage", result.getErrorMessage())
                            .put("content", result.getContent() == null ? JSONObject.NULL : String.valueOf(result.getContent()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                System.out.println("result <- " + out);
            }
        };
    }
}
