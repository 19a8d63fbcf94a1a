package com.amazonaws.mobile.user;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer-authenticated Cognito provider that gets its identity id and token from a backend over
 * HTTP GET.
 */
public class BoonAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {


    private static final String authenticationEndpoint =
            "https://auth.example/cognito-auth/cognito.php?identity_id=%s&identity_pool_id=%s";

    private static final String TOKEN = "Token";
    private static final String IDENTITY_ID = "IdentityId";

    /**
     * @param accountId         Your AWS account id
     * @param identityPoolId    An identity pool id configured in Amazon Cognito
     * @param region            A region this provider is authenticating against
     */
    public BoonAuthenticationProvider(String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
    }

    @Override
    public String getIdentityId() {
        // The first call fetches an id from the backend; later calls reuse the stored one.
        if (identityId == null){
            refresh();
        }
        return identityId;
    }

    /**
     * Gets a token for Amazon Cognito from the developer backend.
     */
    @Override
    public String refresh() {


        String identityId = "";
        String token = "";

        // If no login is stored under this key, String.format writes "null" into the URL.
        String identityIdFromDeviceStorage = getLogins().get(developerProvider);

        String identityPoolId = getIdentityPoolId();
        setToken(null);

        // Format our URL to the developers backend to obtain a token for Amazon Cognito
        String urlForBackend = String.format(authenticationEndpoint, identityIdFromDeviceStorage, identityPoolId);
        try {
            JSONObject json = getJSONObjectFromURL(urlForBackend);
            token = (String) json.get(TOKEN);
            identityId = (String) json.get(IDENTITY_ID);
        } catch (IOException e) {
            throw new AmazonClientException("Could not get a token from the developer backend", e);
        } catch (JSONException e) {
            throw new AmazonClientException("Could not read the developer backend's answer", e);
        }
        // Reached only when the backend answered with both values, so a failed fetch stores nothing.
        update(identityId, token);
        return token;
    }

    /**
     * Serves both as the logins map key and as the provider name.
     */
    public static final String developerProvider = "auth.bfg.puzzlegods";

    /**
     * Get a JSON object given a URL to a backend
     */
    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        // A GET sends no body; with output on, Android would send this request as a POST.
        urlConnection.setDoOutput(false);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String next;
        StringBuilder sb = new StringBuilder();
        try {
            while ((next = br.readLine()) != null) {
                // readLine strips line breaks, so one is added back after each line.
                sb.append(next + "\n");
            }
        } finally {
            br.close();
            urlConnection.disconnect();
        }
        return new JSONObject(sb.toString());
    }

    @Override
    public String getProviderName() {
        return developerProvider;
    }

}
