/* Stand-in for PJSIP's native library libpjsua2.so: empty, so that System.loadLibrary("pjsua2")
 * loads; the Java binding in stubs/org/pjsip/pjsua2 does the work. */
