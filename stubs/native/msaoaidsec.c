/* Stand-in for the MSA device identifier SDK native library (not served): an empty library so that System.loadLibrary("msaoaidsec") succeeds. */
void msaoaidsec_stub(void) {}
