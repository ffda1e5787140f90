/*
 * Drives the app like a scripted user: after PRMainActivity boots, each line of the file named by
 * the script property runs as a verb, skipping blanks and lines starting with #. Activities
 * started on the way are stacked in open, whose last entry is the top screen, and results of
 * finished ones go back to their requester through requests. After every line settle() pumps the
 * main looper and prints and saves a PNG of each new screen or dialog. An error on one line is
 * printed and the script goes on.
 */
package com.callalin.pr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: creates the app as Android does (the application from the manifest, then
 * PRMainActivity), then runs a script of Unity-side calls, one a line (see README). Run with
 * {@code mvn test -Pstart -Dscript=FILE -Dshots=DIR}; not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScript {
    /**
     * Upper bound in milliseconds that settle() may spend after one line before moving on even if
     * work is still pending.
     */
    private static final long LINE_BOUND_MS = 20000;

    /**
     * Stack of live activity controllers; index 0 is PRMainActivity and the last entry is what
     * top() returns.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /**
     * Maps an activity started for a result to {requestCode, index of its requester in open}, so
     * step() can deliver its result once it finishes.
     */
    private final Map<Activity, int[]> requests = new HashMap<>();
    /**
     * Values stored by set lines, read back by $name arguments.
     */
    private final Map<String, Object> kept = new HashMap<>();
    private File shots;
    private int shotCount;
    /**
     * Last dialog already shown, so step() prints and saves each dialog only once.
     */
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Android grants the manifest's normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // StatFs knows the machine's disk: "/" (the nearest registered parent of every path).
        File root = new File("/");
        // Byte counts are divided by the shadow block size because registerStats takes block
        // counts for total, free and usable space.
        ShadowStatFs.registerStats("/", (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();
        // PRMainActivity opens first with no request, so it sits at index 0 and has no requester.
        open(Robolectric.buildActivity(PRMainActivity.class), null);
        settle();
        String script = System.getProperty("script");
        // The script property must be set; without it new File(null) throws before any line runs.
        for (String line : Files.readAllLines(new File(script).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                runLine(line);
            } catch (Throwable e) {
                // Reflection wraps an exception thrown by the called method in
                // InvocationTargetException, so its cause is printed to show the app's own error.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("!! " + cause);
            }
            // Settling after every line, including a failed one, lets posted work finish before
            // the next line runs.
            settle();
        }
    }

    private void runLine(String line) throws Exception {
        List<String> words = split(line);
        String verb = words.get(0);
        if (verb.equals("set")) {
            // Words from index 3 form the call and the word at index 2 is skipped, so "set k = a.B
            // make 1" prints make(1)'s result and keeps it as k.
            kept.put(words.get(1), print(call(words.subList(3, words.size()))));
        } else if (verb.equals("call")) {
            print(call(words.subList(1, words.size())));
        } else if (verb.equals("type")) {
            // Typing always goes to PRMainActivity at index 0, whatever screen is on top.
            UnityPlayer player = ((PRMainActivity) open.get(0).get()).getUnityPlayer();
            // The third word is parsed as the integer passed to reportSoftInput, and the final
            // false keeps the report from closing the input.
            player.reportSoftInput(unquote(words.get(1)), Integer.parseInt(words.get(2)), false);
            settle();
            System.out.println("=> input \"" + player.getInputString() + "\" closed " + player.isSoftInputClosed());
        } else if (verb.equals("start")) {
            Intent intent = new Intent();
            // The second word is an activity class inside the app; each later word is key=value,
            // and a value in brackets becomes a string ArrayList extra, so names=[a,"b c"] gives
            // the list a and b c. A word with no = makes substring throw.
            intent.setClassName(RuntimeEnvironment.getApplication(), words.get(1));
            for (String extra : words.subList(2, words.size())) {
                int eq = extra.indexOf('=');
                String key = extra.substring(0, eq);
                String value = extra.substring(eq + 1);
                if (value.startsWith("[")) {
                    ArrayList<String> list = new ArrayList<>();
                    for (String item : split(value.substring(1, value.length() - 1).replace(',', ' '))) {
                        list.add(unquote(item));
                    }
                    intent.putStringArrayListExtra(key, list);
                } else {
                    intent.putExtra(key, unquote(value));
                }
            }
            // -1 marks a plain start, so no result is routed back when it finishes.
            openIntent(intent, -1);
        } else if (verb.equals("click")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched first, so a label shared with the screen below clicks
            // the dialog's view; otherwise the top activity's views are searched.
            View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), unquote(words.get(1))) : null;
            view = view != null ? view : find(top().getWindow().getDecorView(), unquote(words.get(1)));
            if (view == null) {
                throw new IllegalArgumentException("no view shows " + words.get(1));
            }
            view.performClick();
        } else if (verb.equals("back")) {
            top().onBackPressed();
        } else if (verb.equals("wait")) {
            // wait N keeps stepping for at least N milliseconds whether or not the app is quiet,
            // each step sleeping and idling 60 ms.
            long until = System.currentTimeMillis() + Long.parseLong(words.get(1));
            while (System.currentTimeMillis() < until) {
                step();
            }
        } else {
            throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    /** Calls a public static method, or a method of the object in a public static field. */
    private Object call(List<String> words) throws Exception {
        // The target is first loaded as a class; if that fails, its last dotted part is read as a
        // public static field of the class before it and methods run on that field's value, so
        // a.b.C.f resolves class a.b.C and field f.
        String target = words.get(0);
        String name = words.get(1);
        List<String> args = words.subList(2, words.size());
        ClassLoader loader = getClass().getClassLoader();
        Class<?> type;
        Object receiver = null;
        try {
            type = Class.forName(target, true, loader);
        } catch (ClassNotFoundException e) {
            int dot = target.lastIndexOf('.');
            Field field = Class.forName(target.substring(0, dot), true, loader).getField(target.substring(dot + 1));
            receiver = field.get(null);
            type = receiver.getClass();
        }
        // The first public method with this name and argument count whose arguments all convert is
        // invoked; with no receiver only static methods qualify, and getMethods gives no fixed
        // order among overloads of equal count.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()
                    || (receiver == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Object[] values = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                Class<?> param = method.getParameterTypes()[i];
                values[i] = value(args.get(i), param);
                // Conversion stops at the first argument that does not fit, and the loop moves to
                // the next candidate.
                fits = values[i] != NO_FIT;
            }
            if (fits) {
                // setAccessible lets a public method declared in a non-public class, such as a
                // field's anonymous value, be invoked by reflection.
                method.setAccessible(true);
                Object result = method.invoke(receiver, values);
                // A void method returns the VOID marker so print() skips it, while a real null
                // result still prints as null.
                return method.getReturnType() == void.class ? VOID : result;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " for " + args);
    }

    /**
     * NO_FIT is an identity marker for an argument that cannot take the parameter type, kept apart
     * from null, which is a valid argument.
     */
    private static final Object NO_FIT = new Object();
    private static final Object VOID = new Object() {
        @Override
        public String toString() {
            return "(void)";
        }
    };

    /**
     * Turns one script word into an argument for param or NO_FIT, reading quoted text, null, true
     * and false, activity as the top screen, app, $name as a kept value, proxy as a logging
     * interface object, and otherwise a number.
     */
    private Object value(String word, Class<?> param) {
        Object value;
        if (word.startsWith("\"")) {
            value = unquote(word);
        } else if (word.equals("null")) {
            return param.isPrimitive() ? NO_FIT : null;
        } else if (word.equals("true") || word.equals("false")) {
            value = Boolean.valueOf(word);
        } else if (word.equals("activity")) {
            value = top();
        } else if (word.equals("app")) {
            value = RuntimeEnvironment.getApplication();
        } else if (word.startsWith("$")) {
            // A name never stored yields null.
            value = kept.get(word.substring(1));
        } else if (word.equals("proxy")) {
            if (!param.isInterface()) {
                return NO_FIT;
            }
            // The proxy answers toString, hashCode and equals itself by name and identity; every
            // other call is printed with its arguments and returns false for boolean, 0 for other
            // primitives and null otherwise.
            return Proxy.newProxyInstance(param.getClassLoader(), new Class<?>[] {param}, (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("toString") ? "proxy " + param.getSimpleName()
                            : m.getName().equals("hashCode") ? System.identityHashCode(p) : p == a[0];
                }
                System.out.println("proxy " + param.getSimpleName() + "." + m.getName()
                        + (a == null ? "()" : Arrays.deepToString(a)));
                Class<?> r = m.getReturnType();
                return r == boolean.class ? false : r.isPrimitive() && r != void.class ? 0 : null;
            });
        } else {
            // A word with a dot parses as Double, otherwise as Long, and numeric parameters get it
            // narrowed, so 3.7 for an int becomes 3; a word that is no number throws
            // NumberFormatException and ends the line.
            Number number = word.contains(".") ? (Number) Double.valueOf(word) : (Number) Long.valueOf(word);
            if (param == int.class || param == Integer.class) {
                return number.intValue();
            } else if (param == long.class || param == Long.class) {
                return number.longValue();
            } else if (param == double.class || param == Double.class) {
                return number.doubleValue();
            } else if (param == float.class || param == Float.class) {
                return number.floatValue();
            }
            value = number;
        }
        // Boolean values are checked against the boxed type so they fit a boolean parameter; other
        // values are checked with isInstance against the declared type.
        Class<?> boxed = param == boolean.class ? Boolean.class : param;
        return value == null || boxed.isInstance(value) ? value : NO_FIT;
    }

    private static Object print(Object result) {
        if (result != VOID) {
            System.out.println("=> " + result);
        }
        return result;
    }

    /**
     * open is never empty here, because step() never removes index 0.
     */
    private Activity top() {
        return open.get(open.size() - 1).get();
    }

    private void openIntent(Intent intent, int requestCode) throws ClassNotFoundException {
        // An intent with no component names no activity to build, so it is only printed.
        if (intent.getComponent() == null) {
            System.out.println("intent " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
                getClass().getClassLoader()).asSubclass(Activity.class);
        // The requester is the top screen, the one just below the new one.
        int requester = open.size() - 1;
        open(Robolectric.buildActivity(type, intent), requestCode >= 0 ? new int[] {requestCode, requester} : null);
    }

    /**
     * setup() takes the activity through its start-up callbacks before it is pushed, so its screen
     * is built when show() prints and saves it.
     */
    private void open(ActivityController<? extends Activity> controller, int[] request) {
        controller.setup();
        open.add(controller);
        if (request != null) {
            requests.put(controller.get(), request);
        }
        show(controller.get().getClass().getName(), controller.get().getWindow().getDecorView());
    }

    /** Runs the main looper and background work until quiet, within a bound. */
    private void settle() throws Exception {
        // quiet counts idle steps in a row and any busy step resets it, so settling ends after
        // five idle steps, about 300 ms, or at the bound.
        long end = System.currentTimeMillis() + LINE_BOUND_MS;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    private boolean step() throws Exception {
        // The real sleep gives background threads time to post work, and idleFor advances the main
        // looper's clock by the same 60 ms so delayed messages run.
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        boolean busy = false;
        // Only the top activity's started intents are taken, one per step; Activity.startActivity
        // passes request code -1, so plain starts get no result routing.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            openIntent(started.intent, started.requestCode);
            busy = true;
        }
        // Scanning from the top down to index 1 removes finished activities without shifting
        // indexes still to visit, and index 0 is never removed.
        for (int i = open.size() - 1; i > 0; i--) {
            Activity activity = open.get(i).get();
            if (activity.isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                System.out.println("finished " + activity.getClass().getName() + " result " + shadow.getResultCode());
                open.remove(i).pause().stop().destroy();
                int[] request = requests.remove(activity);
                // The requester index is checked against the shrunken list, since an earlier
                // removal may have dropped it; a requester that is gone gets no result.
                if (request != null && request[1] >= 0 && request[1] < open.size()) {
                    shadowOf(open.get(request[1]).get()).callOnActivityResult(request[0], shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                busy = true;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog not seen before is printed and saved, so a dialog that stays open
        // is reported once.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            show("dialog", dialog.getWindow().getDecorView());
            busy = true;
        }
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Prints a screen's class and visible texts, and saves a PNG of it. */
    private void show(String name, View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen " + name + " " + texts);
        try {
            // A view that has not been laid out reports zero size, so 480 by 800 is used instead.
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Files are numbered in show order with the simple class name, as in
            // 01-PRMainActivity.png, so they sort in order up to 99.
            File file = new File(shots, String.format("%02d-%s.png", ++shotCount, name.substring(name.lastIndexOf('.') + 1)));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        } catch (Exception e) {
            // A failed screenshot is printed and does not stop the script.
            System.out.println("!! screenshot: " + e);
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares the text as a CharSequence; the search is depth-first, returns
        // the first match and does not check visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Splits a line into words; a double-quoted word keeps its spaces (\" escapes a quote). */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes a backslash is kept together with the next character, so an escaped
            // quote does not end the quoted word; unquote later removes the escape.
            if (c == '\\' && quoted && i + 1 < line.length()) {
                word.append(c).append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                word.append(c);
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    private static String unquote(String word) {
        // Only a word that both starts and ends with a quote loses them, and then \" becomes a
        // quote and \\ a single backslash.
        if (word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"")) {
            return word.substring(1, word.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return word;
    }
}
