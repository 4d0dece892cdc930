package app.vvs.com.util;

public class DebugLog {

	// Logging is disabled; messages are discarded.
	public static void log(String message){
	}
}
