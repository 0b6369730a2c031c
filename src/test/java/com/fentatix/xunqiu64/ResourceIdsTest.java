/*
 * Walks every nested class of R by reflection and checks that each field's int id resolves through
 * the application's Resources to the type named by its class and the entry named by the field.
 * Assertion messages carry the field name. The final count pins how many fields were checked
 * across all classes, so adding or removing a resource changes it and fails the test.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyIdInRResolvesToItsOwnTypeAndName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                checked++;
            }
        }
        assertEquals(63, checked);
    }
}
