/*
 * Stand-in for the reflection cache of AndroidX AppCompat's MenuPopupWindow, which no registry here
 * serves. AppCompat looks a hidden framework member up once and keeps it here; nothing needs it in
 * this stand-in, so the field stays null.
 */
package compat;

import java.lang.reflect.Field;

public final class ReflectionCache {
    public static Field cachedField;
}
