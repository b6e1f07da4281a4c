package ru.zenvotia.callrecorder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Android starts each run of the app in a new process; Robolectric keeps the classes of one test
 * for the next. This drops the static holders of the app's databases, so that each test opens
 * its own application's databases, as a new process would.
 */
public class NewProcess {
    private static final String[] HOLDERS = {"DBRecordsManager", "RecordsDBHelper",
            "DBRecordsManagerFav", "RecordsDBHelperFav", "FiltersManager", "FiltersDBHelper"};

    public static void start() throws Exception {
        for (String holder : HOLDERS) {
            for (Field field : Class.forName("ru.zenvotia.callrecorder.databases." + holder).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
