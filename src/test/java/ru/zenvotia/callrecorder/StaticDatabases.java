package ru.zenvotia.callrecorder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Android starts each run of the app in a new process; Robolectric keeps the classes of one test
 * for the next, so the app's static database holders would still hold the databases (and the
 * application) of the test before. Dropping them before and after a test lets each test open its
 * own application's databases, as a new process would.
 */
public class StaticDatabases {
    private static final String[] HOLDERS = {"DBRecordsManager", "RecordsDBHelper",
            "DBRecordsManagerFav", "RecordsDBHelperFav", "FiltersManager", "FiltersDBHelper"};

    public static void drop() throws Exception {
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
