package com.lanvelor.fnsdk.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the FN host framework class SsjjFNLang, written for this project.
 * The texts the host shows. setLang copies the same-named public static String fields that the
 * given class declares over these.
 */
public class SsjjFNLang {
    public static String ok = "OK";
    public static String cancel = "Cancel";
    public static String loading = "Loading...";

    public static void setLang(Class<? extends SsjjFNLang> langClass) {
        for (Field from : langClass.getDeclaredFields()) {
            int mod = from.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || from.getType() != String.class) {
                continue;
            }
            try {
                Field to = SsjjFNLang.class.getDeclaredField(from.getName());
                if (Modifier.isStatic(to.getModifiers()) && to.getType() == String.class) {
                    to.set(null, from.get(null));
                }
            } catch (NoSuchFieldException e) {
                // a text this table does not have
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
