/*
 * Rewrites the Facebook SDK login request carried by the game's own FacebookActivity intent before
 * that activity reads it, and recognises intents the game sends to itself. beforeCreate filters
 * for a fresh creation of that screen and passes the intent to preferBrowser, which delegates to
 * preferRoute. preferRoute reaches the request Parcelable by reflection, swaps its loginBehavior
 * enum field and mirrors the new behavior name into the intent action. A failed swap is rolled
 * back, and beforeCreate turns reflective or linkage failures into a note instead of an exception.
 */
package com.altalin.cyber.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/* Scoped Facebook login route selector for the game's package.

   Switches the login behavior of a Facebook login request to a browser route
   before FacebookActivity is created, recognises the Facebook login screens
   started by the game itself, and keeps the fbconnect redirect inside the
   game's package. */
public final class FacebookBrowserLogin {
    private static final String GAME = "com.miniclip.eightballpool";
    private static final String SCREEN = "com.facebook.FacebookActivity";
    private static final String EXTRA = "com.facebook.LoginFragment:Request";
    private static final String REQUEST = "com.facebook.login.LoginClient$Request";
    private static final String BEHAVIOR = "com.facebook.login.LoginBehavior";

    /**
     * Only static methods are offered, so no instances are made.
     */
    private FacebookBrowserLogin() {
    }

    public static void beforeCreate(Activity screen, Bundle savedInstanceState,
            String target) {
        // Runs only on a fresh creation of the game's own FacebookActivity; a null savedInstanceState means no
        // saved state, so a restored screen keeps the route it already had.
        if (screen == null || savedInstanceState != null || !GAME.equals(target)
                || !SCREEN.equals(screen.getClass().getName())) {
            return;
        }
        try {
            Intent request = screen.getIntent();
            if (request == null) {
                return;
            }
            // The extras hold SDK Parcelables, so the intent must be unpacked with the activity's
            // class loader, where those classes live.
            request.setExtrasClassLoader(screen.getClassLoader());
            if (preferBrowser(request, screen.getClassLoader())) {
                GuestNote.note("browser route selected");
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError failure) {
            // On any failure the intent is left as preferRoute left it, restored if a write was
            // undone, so the activity starts with its own request.
            GuestNote.note("route selection unavailable; original login "
                    + "request retained");
        }
    }

    /**
     * True only for an intent with no option flags, sent by the game to one of its own components
     * that is FacebookActivity or one of the two custom tab screens. For example, options 0 with
     * component CustomTabActivity gives true, while options 1 gives false.
     */
    public static boolean needsCallerRecovery(Intent request, String source,
            String target, int options) {
        if (options != 0 || !GAME.equals(source) || !GAME.equals(target)
                || request == null || request.getComponent() == null
                || !GAME.equals(request.getComponent().getPackageName())) {
            return false;
        }
        String screen = request.getComponent().getClassName();
        return SCREEN.equals(screen)
                || "com.facebook.CustomTabMainActivity".equals(screen)
                || "com.facebook.CustomTabActivity".equals(screen);
    }

    public static boolean preferBrowser(Intent request, ClassLoader loader)
            throws IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        return preferRoute(request, loader, "WEB_ONLY");
    }

    public static boolean preferRoute(Intent request, ClassLoader loader,
            String behaviorName) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        // Only these two behavior names are accepted, and any other name returns false before the
        // intent is touched.
        if (!"WEB_ONLY".equals(behaviorName)
                && !"NATIVE_WITH_FALLBACK".equals(behaviorName)) {
            return false;
        }
        Bundle extra = request.getBundleExtra(EXTRA);
        if (extra == null) {
            return false;
        }
        extra.setClassLoader(loader);
        Parcelable carrier = extra.getParcelable("request");
        // The class is compared by name, so no SDK class has to be referenced here.
        if (carrier == null || !REQUEST.equals(carrier.getClass().getName())) {
            return false;
        }
        Field field = carrier.getClass().getDeclaredField("loginBehavior");
        // The field must be an instance field whose type is the SDK's LoginBehavior enum; anything
        // else leaves the request unchanged.
        if (!BEHAVIOR.equals(field.getType().getName())
                || !field.getType().isEnum()
                || Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        field.setAccessible(true);
        Object current = field.get(carrier);
        // The intent action must spell the current behavior name. For example, behavior
        // NATIVE_WITH_FALLBACK needs the action NATIVE_WITH_FALLBACK, and a successful switch
        // rewrites the action to the new name, so field and action stay in step.
        if (!(current instanceof Enum<?>)
                || !((Enum<?>) current).name().equals(request.getAction())) {
            return false;
        }
        String currentName = ((Enum<?>) current).name();
        // Device-auth requests are left alone, and a request already on the wanted behavior
        // returns false.
        if ("DEVICE_AUTH".equals(currentName)
                || behaviorName.equals(currentName)) {
            return false;
        }
        Object replacement = null;
        for (Object constant : field.getType().getEnumConstants()) {
            if (behaviorName.equals(((Enum<?>) constant).name())) {
                replacement = constant;
                break;
            }
        }
        if (replacement == null) {
            return false;
        }
        Method getBehavior = carrier.getClass().getMethod("getLoginBehavior");
        // The getter must return the very object held in the field, which shows it reads this
        // field; identity comparison is enough because enum constants are singletons.
        if (getBehavior.invoke(carrier) != current) {
            return false;
        }
        // The write is checked through the getter. If the getter does not show the new constant,
        // or the check throws, the old value is restored before the method returns false or
        // rethrows.
        field.set(carrier, replacement);
        try {
            if (getBehavior.invoke(carrier) != replacement) {
                field.set(carrier, current);
                return false;
            }
            request.setAction(behaviorName);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            field.set(carrier, current);
            throw failure;
        }
    }

    /**
     * Returns a new intent pinned to the game's package, or null. Only the game's own calls with
     * no option flags qualify, and the intent must be an implicit VIEW with no selector, the
     * fbconnect scheme and the listed authority, with its package unset or already the game. For
     * example, a package naming another app gives null.
     */
    public static Intent scopedRedirectQuery(Intent source, String caller,
            int options) {
        if (options != 0 || !GAME.equals(caller) || source == null
                || !Intent.ACTION_VIEW.equals(source.getAction())
                || source.getSelector() != null
                || source.getComponent() != null || source.getData() == null
                || !"fbconnect".equals(source.getData().getScheme())
                || !"cct.com.miniclip.eightballpool".equals(
                        source.getData().getAuthority())
                || source.getPackage() != null
                        && !GAME.equals(source.getPackage())) {
            return null;
        }
        return new Intent(source).setPackage(GAME);
    }
}
