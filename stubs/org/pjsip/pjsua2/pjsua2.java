// Stands in for PJSIP's Java binding: library constants.
package org.pjsip.pjsua2;

public class pjsua2 {
	public static final int INVALID_ID = -1;
}
