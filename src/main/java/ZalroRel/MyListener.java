package ZalroRel;

/**
 * Same callbacks as LordeBex's listener, but readData also gets a Mac string.
 */
public	interface MyListener {
	 void onSendStatus(Boolean status);
	 void readData(byte[] result,String Mac);
	 }
