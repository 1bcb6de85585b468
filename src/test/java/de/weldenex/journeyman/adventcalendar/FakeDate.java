package de.weldenex.journeyman.adventcalendar;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sets the clock of the tests that run under libfaketime (surefire execution at-fixed-dates) by
 * writing the file named by the faketime.file property, which libfaketime reads once a second.
 */
public class FakeDate {

	/** @param date "yyyy-MM-dd HH:mm:ss", from which the clock runs on */
	public static void set(String date) throws Exception {
		Files.write(Paths.get(System.getProperty("faketime.file")), ("@" + date + "\n").getBytes());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		for (int i = 0; i < 30 && !date.startsWith(format.format(new Date())); i++) {
			Thread.sleep(100);
		}
		assertEquals(date.substring(0, 16), format.format(new Date()));
	}
}
