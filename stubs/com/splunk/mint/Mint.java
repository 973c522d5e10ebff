// Stand-in for Splunk MINT (library not served here): crash reporting has no service to send to,
// so starting a session does nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
