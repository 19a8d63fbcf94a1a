// Stand-in for the Facebook Android SDK's FacebookActivity, where the user signs in, sends a game
// request or shares. It shows nothing: a test or a try plays the user, giving the host's
// onActivityResult (which passes it to CallbackManager) a result for the request code.
// Started, with extras:
//   login, for result, code 0xface, action "com.facebook.LOGIN": "permissions" (ArrayList<String>)
//   game request, for result, code 0xface + 2, action "com.facebook.GAME_REQUEST": "title",
//     "message", "data" (String), "recipients" (ArrayList<String>)
//   share, not for result, action "com.facebook.SHARE": "link" (Uri), "quote" (String)
// Result intents:
//   login, RESULT_OK: "access_token" (String), "user_id" (String), "permissions"
//     (ArrayList<String>, granted), "expires" (long, ms since the epoch; absent: never expires).
//     That token becomes current, then onSuccess; without "access_token", onError.
//   both: an "error" extra (String) gives onError with it, whatever the result code; otherwise a
//     code other than RESULT_OK gives onCancel.
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
}
