/*
 * Callbacks that report advertising start results and matching scan payloads.
 */
package LordeBex;

public	interface MyListener {
	 void onSendStatus(Boolean status);
	 void readData(byte[] result);
	 }
