/*
 * Connects a Cocos2d-x game's native code to the Facebook Android SDK for login, Graph queries,
 * game requests, link sharing, app events and profile thumbnails. Public static entry points
 * forward to one shared instance, which reads the current AccessToken, starts SDK requests or
 * dialogs, and hands each result back to native code by posting a Runnable to the GL thread.
 * initFacebookImpl must run before anything that uses the activity, logger, callback manager or
 * request dialog. handleOnActivityResult must also be forwarded from the activity, because login
 * and request dialog outcomes arrive only through the callback manager. Several Graph callbacks
 * drop their result when the current token is no longer the one the request was started with.
 */
package ie.velnozo.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookImpl {

    protected static final String TAG = "FacebookImpl";

    private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
    private static final String kFacebookThumbnailURLFormatString = "https://graph.facebook.com/%s/picture?width=%d&height=%d";

    /**
     * Created when the class loads, with every instance field still null; only
     * instanceInitFacebookImpl fills mMainActivity, mLogger, mCallbackManager and mRequestDialog,
     * so calls that use them before init throw NullPointerException.
     */
    private static FacebookImpl sharedFacebookImpl = new FacebookImpl();

    /**
     * Held weakly so this static singleton does not keep the activity alive; get() returns null
     * once the activity has been collected.
     */
    private WeakReference<Cocos2dxActivity> mMainActivity;

    /**
     * One manager is shared by the login callback and the request dialog callback, so a single
     * onActivityResult call reaches whichever of them started the activity.
     */
    private CallbackManager mCallbackManager;
    private String dialogAction = null;

    private Bundle dialogParams = null;
    private AppEventsLogger mLogger;
    private boolean isResumed = false;

    /**
     * Built once in init and reused for every game request shown by instanceSendRequest.
     */
    private GameRequestDialog mRequestDialog;

//	The number of threads that should be running in order to download thumbnails
    private static final int mMaxThreads = 32;

    public static void batchDeleteRequests(String[] requestIdArray) {
        sharedFacebookImpl.instanceBatchDeleteRequests(requestIdArray);
    }

    public static void eventAchievedLevel(String levelNumberString) {
        sharedFacebookImpl.instanceEventAchievedLevel(levelNumberString);
    }

    public static void eventCompletedTutorial(String tutorialNameString, boolean isSuccess) {
        sharedFacebookImpl.instanceEventCompletedTutorial(tutorialNameString, isSuccess);
    }

    public static final String getAccessToken() {
        return sharedFacebookImpl.instanceGetAccessToken();
    }

    public static void getOwnId(String[] query) {
        sharedFacebookImpl.instanceGetOwnId(query);
    }

    public static void getThumbnails(String token, FacebookThumbnailContainer[] nodes, int size) {
        sharedFacebookImpl.instanceGetThumbnails(token, nodes, size);
    }

    /**
     * Logs the message, then posts it to the GL thread, because native callbacks are always
     * delivered there rather than on the SDK callback thread or a worker thread.
     */
    private static void handleError(final String msg){
        Log.d(FacebookImpl.TAG, msg);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeHandleError(msg);
            }
        });
    }

    public static void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sharedFacebookImpl.instanceHandleOnActivityResult(requestCode, resultCode, data);
    }

    public static void handleOnPause() {
        sharedFacebookImpl.instanceHandleOnPause();
    }

    public static void handleOnResume() {
        sharedFacebookImpl.instanceHandleOnResume();
    }

    public static boolean hasPermission(String permissionString) {
        return sharedFacebookImpl.instanceHasPermission(permissionString);
    }

    public static void initFacebookImpl(Bundle bundle, Cocos2dxActivity mainActivity) {
        sharedFacebookImpl.instanceInitFacebookImpl(bundle,mainActivity);
    }

    /**
     * Builds one delete request per ID and sends them together as a single asynchronous batch.
     * Without a current token nothing is sent and native code is not told. The per-request
     * callback only logs; native code hears about the batch once, through the batch callback.
     */
    private void instanceBatchDeleteRequests(String[] requestIdArray) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.d(TAG, "instanceBatchDeleteRequests: " + requestIdArray.toString());
            Log.d(TAG, "accessToken: " + accessToken.toString() );
            ArrayList<GraphRequest> requestsList = new ArrayList<GraphRequest>();
            for (int i = 0; i < requestIdArray.length; i++) {
                String requestID = requestIdArray[i];
                Log.d(TAG, "requestId: " + requestID);

                GraphRequest.Callback callBack = new GraphRequest.Callback(){
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "deleteObjectRequest - onCompleted: " + response.toString());
                    }

                    public void onError(FacebookException e) {
                        Log.d(TAG, "deleteObjectRequest - exception: " + e.toString());
                    }
                };

                GraphRequest deleteObjectRequest = GraphRequest.newDeleteObjectRequest(accessToken, requestID, callBack);
                requestsList.add(deleteObjectRequest);
            }
            // An empty ID array stops here before a batch is built, so native code gets no
            // callback for it.
            if (requestsList.size() == 0) {
                Log.d(TAG, "instanceBatchDeleteRequests: requestsList is empty");
                return;
            }
            GraphRequestBatch graphRequestBatch = new GraphRequestBatch(requestsList);
            graphRequestBatch.addCallback(new GraphRequestBatch.Callback() {
                    @Override
                    public void onBatchCompleted(GraphRequestBatch graphRequests) {
                        Log.d(TAG, "instanceBatchDeleteRequests:onBatchCompleted");
                        try {
                            // The paths come from the requests, not their responses, so every path
                            // the batch was built with is reported whether or not its delete
                            // succeeded. For example, IDs {"a","b"} give two paths even if one
                            // delete failed.
                            String[] paths = new String[graphRequests.size()];

//					get all of the graph paths
                            for (int i = 0; i < graphRequests.size(); i++) {
                                paths[i] = graphRequests.get(i).getGraphPath();
                            }

                            onBatchDeleteRequestConsumed(paths);
                        } catch (Exception ex) {
                            Log.e("instanceBatchDeleteRequests Exception", ex.toString());
                        }
                    }
                });
            graphRequestBatch.executeAsync();
        }
    }

    /**
     * Logs the standard achieved-level event with the level passed through as a string; mLogger
     * exists only after init.
     */
    private void instanceEventAchievedLevel(String levelNumberString) {
        Bundle levelData = new Bundle();
        levelData.putString(AppEventsConstants.EVENT_PARAM_LEVEL, levelNumberString);
        mLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, levelData);
    }

    private void instanceEventCompletedTutorial(String tutorialNameString, boolean isSuccess) {
        Bundle tutorialData = new Bundle();
        tutorialData.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, tutorialNameString);
        // The success flag goes into the event as the text "1" or "0", since the value is stored
        // with putString.
        tutorialData.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, isSuccess ? "1" : "0");
        mLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, tutorialData);
    }

    /**
     * Returns the current token's string, or an empty string instead of null when no one is logged
     * in, so native code always receives a String.
     */
    private final String instanceGetAccessToken() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getToken();
        }
        Log.e(FacebookImpl.TAG, "instanceGetAccessToken - AccessToken is null.");
        return "";
    }

    /**
     * Asks the Graph API for the user's own profile with the fixed fields plus any extra fields in
     * query. The callback pulls out name, id, email and the picture URL, and forwards those with
     * the leftover JSON as one native call. Without a current token no request is made and native
     * code is never called.
     */
    private void instanceGetOwnId(String[] query) {
        Log.d(TAG, "instanceGetOwnId: " + query);
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            GraphRequest.GraphJSONObjectCallback callBack = new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        FacebookImpl.handleError(error.toString());
                    } else if (accessToken == AccessToken.getCurrentAccessToken()) {
                        JSONObject nativeResponse = response.getJSONObject();

                        try {
                            // getString throws when a field is absent. Email is absent when it was
                            // not granted or the account has none, so it is read with optString and
                            // is then empty, like a missing thumbnail URL.
                            String name = nativeResponse.getString("name");
                            String id = nativeResponse.getString("id");
                            String email = nativeResponse.optString("email");

                            String thumbnailURL = "";
                            // getJSONObject throws when picture or its data is absent, which ends
                            // in the catch below and no native call for this response.
                            JSONObject picture = nativeResponse.getJSONObject("picture");

                            if (picture != null) {
                                JSONObject pictureData = picture.getJSONObject("data");
                                if (pictureData != null) {
                                    thumbnailURL = pictureData.getString("url");
                                }
                            }

                            //					remove the fields we just got from the response so we don't pass them twice
                            nativeResponse.remove("name");
                            nativeResponse.remove("id");
                            nativeResponse.remove("email");
                            nativeResponse.remove("picture");

                            Log.d(TAG, "LOGGING RESPONSE!");
                            Log.d(TAG, nativeResponse.toString());

                            // After the removals the JSON holds only the extra fields asked for
                            // through query; with query {"birthday"} the last argument is an
                            // object with just the birthday field, and with an empty query it is
                            // "{}".
                            onOwnIdReceived(id, name, email, thumbnailURL, nativeResponse.toString());

                        } catch (Exception ex) {
                            Log.e("Exception", ex.toString());
                        }
                    }
                }
            };

            // Extra fields are appended comma separated; query {"birthday","gender"} gives
            // "name,id,email,picture,birthday,gender".
            String fields = "name,id,email,picture";
            for (int i = 0; i < query.length; i++) {
                fields += "," + query[i];
            }

            Bundle params = new Bundle();
            params.putString("fields", fields);

            Log.d(TAG, "instanceGetOwnId  -  params: " + fields);

            GraphRequest request = GraphRequest.newMeRequest(accessToken, callBack);
            // The bundle is set after newMeRequest, so the fields parameter built above is the one
            // sent.
            request.setParameters(params);
            request.executeAsync();
        }
    }

    /**
     * Spreads the nodes round-robin over a fixed number of lists and starts one thread per list,
     * each downloading its nodes one after another. Threads are never joined, so thumbnails reach
     * native code in no fixed order, and a node whose download fails produces no callback at all.
     * The token and size are not used for the download; they only travel back to native code with
     * each image.
     */
    private void instanceGetThumbnails(final String token, FacebookThumbnailContainer[] nodes, final int size) {
        Log.i(FacebookImpl.TAG, "instanceGetThumbnails");

//		split nodes into at most [max threads] sections
        ArrayList<FacebookThumbnailContainer>[] processPools = new ArrayList[mMaxThreads];
        for (int i = 0; i < mMaxThreads; i++) {
            processPools[i] = new ArrayList<FacebookThumbnailContainer>();
        }

        int i = 0;
        for (FacebookThumbnailContainer node : nodes) {
            // Node k goes to list k % mMaxThreads; with 70 nodes and 32 lists, lists 0 to 5 get
            // three nodes (for example 0, 32 and 64) and lists 6 to 31 get two.
            processPools[i % mMaxThreads].add(node);
            i++;
        }

//		for each thread, execute a temporary thread that runs the loop
        for (int x = 0; x < mMaxThreads; x++) {
            final ArrayList<FacebookThumbnailContainer> requestList = processPools[x];


            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (FacebookThumbnailContainer req : requestList) {
                        HttpURLConnection conn = null;
                        try {
                            String urlString = req.getThumbnailURL();

                            URL url = new URL(urlString);
                            Log.d(FacebookImpl.TAG, "url: " + url);
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setDoInput(true);
                            conn.connect();


                            int response = conn.getResponseCode();
                            // Only a 200 response is decoded; any other code is logged and the
                            // node is skipped.
                            if (response == HttpURLConnection.HTTP_OK) {
                                Log.d(FacebookImpl.TAG, "got thumbnail");

                                InputStream in = conn.getInputStream();
                                BitmapFactory.Options options= new BitmapFactory.Options();
                                // ARGB_8888 keeps an alpha channel at 8 bits per channel, so
                                // transparency in the source survives the PNG re-encode.
                                options.inPreferredConfig= Bitmap.Config.ARGB_8888;

                                // decodeStream returns null when the body is not a decodable
                                // image; the compress call then throws, the catch logs it, and
                                // this node gets no callback.
                                Bitmap b = BitmapFactory.decodeStream(in, null, options);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The image is re-encoded as PNG, which is lossless, so native
                                // code always receives one format whatever the server sent.
                                b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                byte[] byteArray = bos.toByteArray();

                                // Runs on the worker thread; onThumbnailDataReceived moves the
                                // delivery onto the GL thread.
                                onThumbnailDataReceived(token, byteArray, size, req.getFacebookID());

                                in.close();

                            } else {
                                Log.d(FacebookImpl.TAG, "Error: response code" + response);
                            }

                        } catch (Exception ex) {
                            Log.e("Exception", ex.toString());
                        } finally {
                            // Releases the connection and its stream whatever the outcome.
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                }
            });

            t.start();
        }
    }

    /**
     * Every activity result is passed to the callback manager, which answers only the request codes
     * registered with it, and through it to the login and request dialog callbacks.
     */
    private void instanceHandleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // mCallbackManager is created in init, so results forwarded before init throw here.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void instanceHandleOnPause() {
    }

    private void instanceHandleOnResume() {
        // The intent that started the activity is read on every resume. Its URI is cleared once
        // forwarded, so a later resume does not forward the same URI to native code again.
        Uri urlData = mMainActivity.get().getIntent().getData();
        if(urlData != null) {
            String uriString = urlData.toString();
            // Forwards the URI text to native code on the GL thread through
            // nativeOnOpenURLHandled.
            processIncomingURL(uriString);
            mMainActivity.get().getIntent().setData(null);
            Log.d(FacebookImpl.TAG, "URL: " + uriString);
        }
    }

    /**
     * Checks the exact permission name, for example "email", against the permissions granted to
     * the current token; without a token the answer is false.
     */
    private boolean instanceHasPermission(String permissionString) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            return accessToken.getPermissions().contains(permissionString);
        }

        return false;
    }

    /**
     * The weak reference is set first because the logger and the request dialog are both built
     * from mMainActivity.get(). The login callback is registered on the shared LoginManager with
     * the same callback manager the request dialog uses.
     */
    private void instanceInitFacebookImpl(Bundle bundle, Cocos2dxActivity mainActivity) {
        mMainActivity = new WeakReference<Cocos2dxActivity>(mainActivity);
        mLogger = AppEventsLogger.newLogger(mMainActivity.get());
        mCallbackManager = CallbackManager.Factory.create();

        // Login success reaches native code as a logged-in event; cancel and error both reach it
        // as logged-out, so native code sees no separate failure state.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "onSuccess");
                        onLoggedIn();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled or failed login is reported to native code as a logout.
                        onLoggedOut();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "onError");
                        onLoggedOut();
                    }
                }
        );

        // Dialog outcomes map to (isSuccess, isCancel): success gives (true, false), cancel gives
        // (false, true), and an error gives (false, false).
        mRequestDialog = new GameRequestDialog(mMainActivity.get());
        mRequestDialog.registerCallback(mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.d(TAG, "requestDialog  -  onSuccess: ");
                        onInviteActionComplete(true, false);
                    }

                    public void onCancel() {
                        onInviteActionComplete(false, true);
                    }

                    public void onError(FacebookException error) {
                        onInviteActionComplete(false, false);
                    }
                });
    }

    private void instanceOnClickLogin() {
        // Opens the login flow asking for these four read permissions; the outcome arrives later
        // through handleOnActivityResult and the login callback registered in init.
        LoginManager.getInstance().logInWithReadPermissions(mMainActivity.get(), Arrays.asList("public_profile", "email","user_friends", "user_birthday"));
    }

    private void instanceOnClickLogout() {
        // logOut clears the current token without going through the login callback, so native code
        // is told about the logout directly on the next line.
        LoginManager.getInstance().logOut();
        onLoggedOut();
    }

    private void instanceOpenSession() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A session counts as open only with a token that has not expired; otherwise nothing at
        // all is sent to native code.
        boolean isLoggedIn = (accessToken != null && !accessToken.isExpired());

        if (isLoggedIn) {
            // Both posts go to the GL thread in this order, so native code sees the session-open
            // event before logged-in.
            onOpenSession();
            onLoggedIn();
        }
    }

    /**
     * Shares a link with the container's description as the quote; no callback is registered for
     * this share dialog, so native code learns nothing of its outcome.
     */
    private void instancePostMessage(FacebookShareContainer shareNode) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareNode.getLinkURL()))
                .setQuote(shareNode.getDescription())
                .build();

        // AUTOMATIC mode lets the SDK choose how to show the dialog on this device.
        new ShareDialog(mMainActivity.get()).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public static void processIncomingRequest(String queryString) {
        sharedFacebookImpl.instanceProcessIncomingRequest(queryString);
    }

    private void instanceProcessIncomingRequest(String queryString) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            // Formatting with "%s" gives the query string itself, used as the Graph path.
            final String URLString = String.format("%s", queryString);

            GraphRequest.Callback callBack = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null) {
                        Log.e(TAG, error.toString());
                    } else if(accessToken == AccessToken.getCurrentAccessToken() && response != null) {
                        Log.d(TAG, "instanceProcessIncomingRequest: " + response.toString());
                    }
                }
            };

            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, URLString, callBack);
            // executeAndWait blocks the calling thread until the response arrives and the callback
            // has run; the callback only logs, so nothing reaches native code.
            GraphRequest.executeAndWait(request);
        }
    }

    public static void queryFriendsList() {
        sharedFacebookImpl.instanceQueryFriendsList();
    }

    /**
     * Fetches the user's friends with name, id and picture and forwards them as one array of JSON
     * texts. An error response goes to native code as an error; a response for a token that is no
     * longer current is dropped.
     */
    private void instanceQueryFriendsList() {
        Log.d(TAG, "instanceQueryFriendsList");
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            GraphRequest.GraphJSONArrayCallback callBack = new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    Log.d(TAG, "instanceQueryFriendsList::onCompleted");
                    try {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.d(TAG, error.toString());
                            handleError(error.toString());
                        } else if (accessToken == AccessToken.getCurrentAccessToken()) {
                            Log.d(TAG, "instanceQueryFriendsList  -  responseArray: " + objects.toString());
                            // Each friend becomes its own JSON text, so three friends give a
                            // three-element array, each element holding that friend's name, id and
                            // picture object.
                            String[] graphNodes = new String[objects.length()];
                            for (int i = 0; i < objects.length(); i++) {
                                graphNodes[i] = objects.getJSONObject(i).toString();
                            }
                            onFriendsListReceived(graphNodes);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "instanceQueryFriendsList  -  Exception: " + ex.toString());
                        ex.printStackTrace();
                    }
                }
            };

            GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, callBack);
            Bundle params = new Bundle();
            params.putString("fields", "name,id,picture");

            request.setParameters(params);
            request.executeAsync();
        }
    }

    public static void queryOutstandingRequests() {
        sharedFacebookImpl.instanceQueryOutstandingRequests();
    }

    /**
     * Fetches the user's app requests and forwards the "data" array as one JSON text. An error
     * response is handed to native code as an error.
     */
    private void instanceQueryOutstandingRequests() {
        Log.d(TAG, "instanceQueryOutstandingRequests.");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            GraphRequest.Callback callBack = new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    try {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            handleError(error.toString());
                            return;
                        }
                        JSONObject rawResponse = response.getJSONObject();
                        // getJSONArray throws when the response has no data key, which the catch
                        // only logs, so native code is not called.
                        JSONArray array = rawResponse.getJSONArray("data");
                        String values = array.toString();

                        Log.d(TAG, "instanceQueryOutstandingRequests  -  values: " + values);

                        FacebookImpl.onOutstandingRequestsReceived(values);
                    }  catch (Exception ex) {
                        Log.e("Exception", ex.toString());
                    }
                }

                public void onError(FacebookException e){
                    Log.d(TAG, "instanceQueryOutstandingRequests::onError");
                }
            };

            // Requests the me/apprequests path with the current token, answered asynchronously.
            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/apprequests", callBack);
            request.executeAsync();
        }
    }

    public static void sendRequest(String jsonValues, String dialogTitle, String messageBody, String[] recipientIDArray) {
        sharedFacebookImpl.instanceSendRequest(jsonValues, dialogTitle, messageBody, recipientIDArray);
    }

    private void instanceSendRequest(String jsonValues, String dialogTitle, String messageBody, String[] recipientIDArray) {
        Bundle customData = new Bundle();
        // Arrays.asList gives a fixed-size list view of the recipient array for the builder.
        final List<String> recipientArray = Arrays.asList(recipientIDArray);

        // The dialog is built and shown on the UI thread; its outcome comes back through the
        // request dialog callback registered in init.
        mMainActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameRequestContent data = new GameRequestContent.Builder()
                        .setTitle(dialogTitle)
                        .setData(jsonValues)
                        .setRecipients(recipientArray)
                        .setMessage(messageBody)
                        .build();

                mRequestDialog.show(mMainActivity.get(), data);
            }
        });
    }

    /**
     * Declared native, so the loaded native library must supply matching JNI functions; calling
     * one without them throws UnsatisfiedLinkError.
     */
    private static native void nativeHandleError(String message);
    private static native void nativeOnBatchDeleteRequestConsumed(String[] paths);
    private static native void nativeOnFriendsListReceived(String[] friendArray);
    private static native void nativeOnInviteActionComplete(boolean isSuccess, boolean isCancel);
    private static native void nativeOnLoggedIn();
    private static native void nativeOnLoggedOut();
    private static native void nativeOnOpenSession();
    private static native void nativeOnOpenURLHandled(String URLstring);
    private static native void nativeOnOutstandingRequestsReceived(String rawString);
    private static native void nativeOnOwnIdReceived(String facebookID, String displayName, String emailAddress, String thumbnailURL, String extraValues);
    private static native void nativeOnThumbnailDataReceived(String token, byte[] thumbnailBytes, int thumbnailSize, String facebookID);
    private static native void nativeProcessIncomingURL(String URL);

    /**
     * Callback for when graph requests are finished.
     */
    private static void onBatchDeleteRequestConsumed(final String[] paths) {
        // Native code reads the paths on the GL thread, after the batch callback has returned.
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnBatchDeleteRequestConsumed(paths);
            }
        });
    }

    public static void onClickLogin() {
        sharedFacebookImpl.instanceOnClickLogin();
    }

    public static void onClickLogout() {
        sharedFacebookImpl.instanceOnClickLogout();
    }

    /**
     * Like the other on methods below, this only reposts its arguments to the GL thread, since the
     * callers run on SDK callback threads or worker threads.
     */
    private static void onFriendsListReceived(final String[] values) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnFriendsListReceived(values);
            }
        });
    }

    /**
     * Both flags false means the dialog ended with an error rather than a success or a cancel.
     */
    private static void onInviteActionComplete(final boolean isSuccess, final boolean isCancel) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnInviteActionComplete(isSuccess, isCancel);
            }
        });
    }

    /**
     * Reached from both a successful login and openSession when a valid token already exists.
     */
    private static void onLoggedIn() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnLoggedIn();
            }
        });
    }

    /**
     * Reached from an explicit logout as well as from a cancelled or failed login.
     */
    private static void onLoggedOut() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnLoggedOut();
            }
        });
    }

    private static void onOpenSession() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnOpenSession();
            }
        });
    }

    private static void onOutstandingRequestsReceived(final String rawString) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnOutstandingRequestsReceived(rawString);
            }
        });
    }

    private static void onOwnIdReceived(final String facebookId, final String displayName, final String emailAddress, final String thumbnailURL, final String otherValues) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnOwnIdReceived(facebookId, displayName, emailAddress, thumbnailURL, otherValues);
            }
        });
    }

    private static void onThumbnailDataReceived(final String token, final byte[] bytes, final int size, final String facebookID) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnThumbnailDataReceived(token, bytes, size, facebookID);
            }
        });
    }

    public static final void openSession() {
        sharedFacebookImpl.instanceOpenSession();
    }

    public static void postMessage(FacebookShareContainer shareNode) {
        sharedFacebookImpl.instancePostMessage(shareNode);
    }

    /**
     * For each signing certificate of the named package, computes a SHA digest, Base64-encodes it
     * and logs it under the KeyHash tag. A missing package or digest algorithm is logged instead
     * of thrown.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = mMainActivity.get().getPackageManager().getPackageInfo("ie.velnozo.matchthree", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded text with a newline, which appears in the log
                // line.
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
    }

    /**
     * Receives the URI text from instanceHandleOnResume and hands it to native code on the GL
     * thread.
     */
    private static void processIncomingURL(final String uriString) {

        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnOpenURLHandled(uriString);
            }
        });
    }

}
