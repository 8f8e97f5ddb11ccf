package com.obrarix.gr.connect;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;

public class GrlibResourcesTest extends AppTest {

    /** The engine reads its texts through the fixed ids of grlib's R: each names its resource. */
    @Test
    public void everyGrlibIdNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : new Class<?>[] {com.obrarix.gr.grlib.R.string.class, com.obrarix.gr.grlib.R.style.class}) {
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue; // Robolectric's own field in an instrumented class
                }
                assertEquals(field.getName(), resources.getResourceEntryName(field.getInt(null)));
            }
        }
    }
}
