/*
 * Checks ObjectSet's rules on License rows: status 1 inserts, 2 updates and 3 deletes at save, and
 * a row left at status 0 after save is not written again. Both sets share one context. set makes
 * the changes, and stored, refilled from the table, shows what reached it. setUp saves licenses A
 * and B before each test.
 */
package com.rennera.ada.easy;

import static org.junit.Assert.*;

import net.teldalix.dsb.licensing.License;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ORM rules: statuses, fill, and remove/removeAll deleting only at save. */
@RunWith(RobolectricTestRunner.class)
public class ObjectSetTest {
	private ObjectSet<License> set, stored;

	@Before
	public void setUp() throws Exception {
		ObjectContext context = new ObjectContext(RuntimeEnvironment.getApplication(), "T", 1);
		set = new ObjectSet<>(License.class, context);
		stored = new ObjectSet<>(License.class, context);
		for (String lk : new String[] { "A", "B" }) {
			License l = new License();
			l.licenseKey = lk;
			l.setStatus(1);
			set.add(l);
		}
		set.save();
	}

	@Test
	public void statusesDecideWhatSaveWrites() throws Exception {
		License a = set.get(0);
		a.malware = true;
		a.licenseStatus = 7;
		a.status = "ok";
		// Status 2 writes all three changed fields. Status 3 on the second row drops it from both
		// the set and the table at save, leaving one row.
		a.setStatus(2);
		set.get(1).setStatus(3);
		set.save();
		assertEquals(1, set.size());
		stored.fill();
		assertEquals(1, stored.size());
		License s = stored.get(0);
		assertTrue(s.malware);
		assertEquals(7, s.licenseStatus);
		assertEquals("ok", s.status);
		a.licenseStatus = 8; // status 0 after save: not written
		set.save();
		stored.fill();
		assertEquals(7, stored.get(0).licenseStatus);
		a.setStatus(1); // already stored: updated, not copied
		set.save();
		stored.fill();
		assertEquals(1, stored.size());
		assertEquals(8, stored.get(0).licenseStatus);
		set.add(new License());
		set.fill(); // drops what is not stored; loaded rows are unchanged
		set.save();
		stored.fill();
		assertEquals(1, set.size());
		assertEquals(1, stored.size());
	}

	@Test
	public void removeDeletesOnlyAtSave() throws Exception {
		// remove returns true but only marks the row, so set and table both still hold two rows
		// until save.
		assertTrue(set.remove(set.get(0)));
		assertEquals(2, set.size());
		stored.fill();
		assertEquals(2, stored.size());
		set.save();
		stored.fill();
		assertEquals("B", stored.get(0).licenseKey);
		assertEquals(1, stored.size());
		// removeAll also waits for save: until then the set keeps one row and the table one, a
		// total of 2.
		set.removeAll();
		stored.fill();
		assertEquals(2, set.size() + stored.size());
		set.save();
		stored.fill();
		assertEquals(0, set.size() + stored.size());
	}
}
