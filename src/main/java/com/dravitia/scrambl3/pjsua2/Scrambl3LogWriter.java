/*
 * Routes each PJSUA2 log entry's message text to standard output, one line per entry.
 */
package com.dravitia.scrambl3.pjsua2;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class Scrambl3LogWriter extends LogWriter
{

	@Override
	public void write(
			LogEntry entry)
	{
		System.out.println(entry.getMsg());
	}
}
