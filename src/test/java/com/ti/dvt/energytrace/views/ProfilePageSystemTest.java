/*
 * Feeds four energy-only records through ProfileFeed and builds a ProfilePage's System rows from
 * the analyzer's model without creating any widgets. It reads each row's name and value text, and
 * the battery-life row's colour, which depends on the shared battery's current limits.
 */
package com.ti.dvt.energytrace.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.ProfileFeed;
import com.ti.dvt.energytrace.core.RuntimeParameter.Battery;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.views.ProfilePage.DisplayType;
import com.ti.dvt.energytrace.views.ProfilePage.SystemSubNode;

import java.util.Locale;

import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

public class ProfilePageSystemTest {

	/**
	 * Follows a slash-separated path of row names down the children. When names repeat, the last
	 * match wins; a missing name leaves row null, so the next step fails.
	 */
	static String text(Object row, String path) {
		for (String name : path.split("/")) {
			Object found = null;
			for (Object child : ((ProfilePage.SystemSubNodeBase) row).getChildren())
				if (((ProfilePage.SystemSubNodeBase) child).getText(DisplayType.Name).equals(name))
					found = child;
			row = found;
		}
		return ((ProfilePage.SystemSubNodeBase) row).getText(DisplayType.Value);
	}

	/**
	 * Job 8: an energy-only capture gives the System rows Time, Energy, Power, Voltage and Current
	 * (mean, min, max) and the battery-life estimate of the chosen cell, red once the peak current
	 * passes the cell's limits (in mA, like the rows).
	 */
	@Test
	public void systemRowsAndBatteryLife() {
		Locale locale = Locale.getDefault();
		// The battery comes from the plug-in's runtime parameter, so its limits are reset to NaN
		// in finally for other tests.
		Battery cell = Activator.getDefault().getRuntimeParameter().getBattery();
		ProfileFeed feed = new ProfileFeed(false, null);
		try {
			// The ROOT locale keeps the decimal point a period in the formatted values.
			Locale.setDefault(Locale.ROOT);
			feed.feed(new long[] { 1000, 2000000, 3000, 0 }, new long[] { 1001000, 1000000, 3000, 60000 },
					new long[] { 2001000, 4000000, 3300, 90000 }, new long[] { 3001000, 4000000, 3300, 222000 });
			ProfilePage page = new ProfilePage();
			page.model = feed.analyzer.getModel();
			Object[] rows = page.getSystemNodeChildren(page.model.getRoot().findChild("System", false));
			String[] names = new String[rows.length];
			for (int i = 0; i < rows.length; i++)
				names[i] = ((SystemSubNode) rows[i]).getText(DisplayType.Name);
			assertArrayEquals(new String[] { "Time", "Energy", "Power", "Voltage", "Current", "Battery Life" }, names);
			assertEquals("2 sec", ((SystemSubNode) rows[0]).getText(DisplayType.Value));
			// The last record's energy counter, 222000, shows as 22.200 mJ.
			assertEquals("22.200 mJ", ((SystemSubNode) rows[1]).getText(DisplayType.Value));
			// The means match the first three records: powers 2x3, 1x3 and 4x3.3 mW average 7.4;
			// currents 2, 1 and 4 mA average 2.3333; voltages 3, 3 and 3.3 average 3.1.
			assertEquals("7.4000 mW", text(rows[2], "Mean"));
			assertEquals("3.0000 mW", text(rows[2], "Min"));
			assertEquals("13.2000 mW", text(rows[2], "Max"));
			assertEquals("3.1000 V", text(rows[3], "Mean"));
			assertEquals("2.3333 mA", text(rows[4], "Mean"));
			assertEquals("1.0000 mA", text(rows[4], "Min"));
			assertEquals("4.0000 mA", text(rows[4], "Max"));
			// CR2032, 220 mAh at 3 V: 2.376e9 uJ at 22200 uJ per 2 s lasts 2.48 days
			SystemSubNode life = (SystemSubNode) rows[5];
			// 2.376e9 / 22200 x 2 s is about 214,000 s, or 2 days and 11.5 hours.
			assertEquals("CR2032: 2 day 11 hour  (est.)", life.getText(DisplayType.Value));
			assertNull(life.getForeground(DisplayType.Value));
			// The 4 mA peak stays under a 4.5 mA pulse limit, so there is no colour. It passes the
			// 3 mA continuous limit and the 3.9 mA pulse limit set below, and each alone turns the
			// text red.
			cell.setPeakCurrentPulse(4.5);
			assertNull(life.getForeground(DisplayType.Value));
			cell.setPeakCurrentContinuous(3);
			assertEquals(new RGB(255, 0, 0), life.getForeground(DisplayType.Value).getRGB());
			cell.setPeakCurrentContinuous(Double.NaN);
			cell.setPeakCurrentPulse(3.9);
			assertEquals(new RGB(255, 0, 0), life.getForeground(DisplayType.Value).getRGB());
		} finally {
			Locale.setDefault(locale);
			cell.setPeakCurrentContinuous(Double.NaN);
			cell.setPeakCurrentPulse(Double.NaN);
			feed.close();
		}
	}
}
