package com.welviren.kcode.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a privacy choice does to a kcode's rows: 1 or 2 keeps or updates the item's row, 0 drops it for deletion. */
public class VisibilityClassTest {

	@Test
	public void choicesKeepUpdateOrDropTheItemsRow() {
		VisibilityClass kcode = new VisibilityClass();
		kcode.addOrDeleteRow(2, new VisibilityRow("ann1", 2, 7, "table_phones"));
		kcode.addOrDeleteRow(1, new VisibilityRow("ann1", 1, 7, "table_phones"));
		assertEquals(1, kcode.getVisibilityRows().size());
		assertEquals(1, kcode.getVisibilityRows().get(0).getValue());

		// the same id in another table is another item
		kcode.addOrDeleteRow(2, new VisibilityRow("ann1", 2, 7, "table_emails"));
		kcode.addOrDeleteRow(0, new VisibilityRow("ann1", 0, 7, "table_phones"));
		assertEquals(1, kcode.getVisibilityRows().size());
		assertEquals("table_emails", kcode.getVisibilityRows().get(0).getTable());
		assertEquals(1, kcode.getUncheckeds().size());

		// made visible again, it is no longer to be deleted
		kcode.addOrDeleteRow(1, new VisibilityRow("ann1", 1, 7, "table_phones"));
		assertTrue(kcode.getUncheckeds().isEmpty());
		assertEquals(2, kcode.getVisibilityRows().size());
	}
}
