/*
 * Tests BoxRepository on a Robolectric application by inserting a phone row and a box row, then
 * reading both back through the repository's LiveData lists. LiveDataAwait.await polls those lists
 * until its predicate holds. The @After step closes BoxDatabase's static singleton and clears it,
 * so each test opens a fresh database.
 */
package com.alverio.qicoDirect.database;

import static com.alverio.qicoDirect.database.LiveDataAwait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxRepositoryTest {
    @After
    public void closeDatabase() throws Exception {
        // The field is named "instance" here, in lower case. closeSingleton looks it up by
        // reflection, so renaming the field makes this teardown throw NoSuchFieldException.
        LiveDataAwait.closeSingleton(BoxDatabase.class, "instance");
    }

    @Test
    public void storesPhoneAndBoxRowsAndReadsThemBack() throws Exception {
        BoxRepository repository = new BoxRepository(RuntimeEnvironment.getApplication());

        // As LeService does on a first scan: no phone row yet, so one is inserted with the name.
        PhoneDataEntity phone = new PhoneDataEntity();
        phone.setName("Pixel");
        repository.insert(phone);
        // Waits for a non-empty list because the first value the LiveData emits may still be the
        // empty table.
        List<PhoneDataEntity> phones = await(repository.getPhoneDataEntityListLiveData(), list -> !list.isEmpty());
        assertEquals(1, phones.size());
        assertEquals("Pixel", phones.get(0).getName());
        // No contacts hash was set on the entity, so the stored column stays null.
        assertNull(phones.get(0).getContactsMd5());
        // The id was never set before the insert, so a positive value shows the database assigned
        // it.
        assertTrue(phones.get(0).getId() > 0);

        // Later scans rename the stored row.
        repository.updatePhoneName("Pixel 2");
        // updatePhoneName takes no id. The predicate waits for the first row to carry the new
        // name, and the size check then shows the row was renamed, not added.
        phones = await(repository.getPhoneDataEntityListLiveData(), list -> "Pixel 2".equals(list.get(0).getName()));
        assertEquals(1, phones.size());

        BoxDataEntity box = new BoxDataEntity();
        box.setBoxName("qico");
        box.setMacAddress("00:11:22:33:44:55");
        box.setModelQi(true);
        repository.insert(box);
        // The name, MAC address and Qi-model flag are each checked, so every field set above must
        // survive storage.
        List<BoxDataEntity> boxes = await(repository.getBoxListLiveData(), list -> !list.isEmpty());
        assertEquals("qico", boxes.get(0).getBoxName());
        assertEquals("00:11:22:33:44:55", boxes.get(0).getMacAddress());
        assertTrue(boxes.get(0).isModelQi());
    }
}
