/*
 * Checks that CalcCalendar.sol2lun maps solar 2025-02-28 and 2025-03-01 to 2/1 and 2/2, and
 * 2023-02-21 to non-leap 2023, month 2, day 2.
 */
package com.selvodex.sbci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CalcCalendarTest {
	@Test
	public void daysAfterTheLunarNewYearInFebruaryStepByOneRegularDay() {
		CalcCalendar cc = new CalcCalendar();
		cc.sol2lun(2025, 2, 28);
		assertEquals(2, cc.mMon);
		assertEquals(1, cc.mDay);
		cc.sol2lun(2025, 3, 1);
		assertEquals(2, cc.mMon);
		assertEquals(2, cc.mDay);

		cc.sol2lun(2023, 2, 21);
		assertEquals(2023, cc.mYear);
		assertEquals(2, cc.mMon);
		assertEquals(2, cc.mDay);
		assertFalse(cc.mLeap);
	}
}
