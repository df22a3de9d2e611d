/*
 * Wraps one shared OkHttp client that sends JSON, query-string, multipart and file-download
 * requests to the server and reports every outcome as a Pair whose first value is success and
 * whose second is the parsed body, a saved file or an Error. The singleton constructor settles the
 * static base URL, timeouts and certificate pins, then restores stored credentials, SSO data and
 * auth data. Every request built here passes through addAuthInfoToHeader, so the credential fields
 * set by the saveCredential family decide which auth headers go out on later calls. The lookup
 * helpers cancel their own previous call before making a new one.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.BuildConfig;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.ImageUploadRequestBody;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.text.StringsKt;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object represents the instance that interacts with the tas api.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class GardafenAPI {
    // Media type for every JSON body sent from this class, including the consult-status request.
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    // Read only in the constructor, so it has to be set before the first getInstance call to have
    // any effect.
    public static boolean useProductionEndpoint = false;
    // Static and shared by every request. The constructor may overwrite it, and formUrlString
    // prefixes relative paths with it.
    public static String tasBaseUrl;
    // Set from the constructor argument and sent in the api-token header on every request,
    // multipart uploads included.
    public static String gardafenApiToken;
    // makeApiCall compares the raw apiURL with this exact string so that token refreshes do not
    // update ApiInstance.lastRequestTime.
    public static final String TOKEN_REFRESH_URL =  "authentication/token_refresh";
    public final static String HEADER_NAME_AUTH = "Authorization";
    public static final String HEADER_NAME_API_TOKEN = "Gardafen-API-Request-Token";
    public final static String HEADER_NAME_DEVICE_INFO = "Mobile-APP-Request";

    // POST has no case in makeApiCall's switch; it falls through to the branch that builds a JSON
    // body.
    public enum HTTPMethod {
        GET, POST, HEAD, DELETE
    }

    // Replaced in the constructor by a copy that has timeouts and optional pinning, so only that
    // built client handles requests.
    private OkHttpClient client = new OkHttpClient();
    // Basic auth header value built by Credentials.basic. hasCredentials treats a non-null value
    // as being logged in.
    public String credentials = null;
    public String accessToken = null;

    // Sent as the oauth-refresh-token header whenever it is non-null, whichever login style set
    // it.
    public String refreshToken = null;
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;
    private static GardafenAPI instance;
    // Holds the call started with showHUD set to true; this class only assigns it.
    public Call hudTask;
    // Updated on every makeApiCall so that cancelLastRequest can stop whatever request was started
    // most recently.
    private Call lastRequest;
    // Each of these three holds the latest call to one search endpoint. The lookup methods cancel
    // it before they start a new search.
    private Call lastCompanyLookupRequest;
    private Call lastAllergyLookupRequest;
    private Call lastMedicatonLookupRequest;
    // When its token is set, it counts as a credential in hasCredentials and is sent as a Bearer
    // header.
    public JWT jwt;
    public JSONObject ssoAuthJson;
    public JSONObject authData;

    // Private because getInstance creates the single instance; later getInstance calls ignore
    // their arguments.
    private GardafenAPI(Context context, String apiToken) {
        this.context = context;
        GardafenAPI.gardafenApiToken = apiToken;
        // On production, the value "eu" in tasBaseUrl picks the EU resource URL and any other
        // value picks the default production URL. Off production, a preset URL is kept and the
        // resource is used only when tasBaseUrl is null.
        if (useProductionEndpoint) {
            if (GardafenAPI.tasBaseUrl != null && GardafenAPI.tasBaseUrl.equals("eu")) {
                GardafenAPI.tasBaseUrl = context.getResources().getString(R.string.production_eu_tas_base_url);
            }
            else {
                GardafenAPI.tasBaseUrl = context.getResources().getString(R.string.production_tas_base_url);
            }
        }
        else {
            if (GardafenAPI.tasBaseUrl == null)
                GardafenAPI.tasBaseUrl = context.getResources().getString(R.string.tas_base_url);
        }

        // A server URL stored in preferences wins over every choice made above.
        String url = GardafenSdkPreferences.Companion.getInstance().getServerUrl();
        if (url != null) {
            GardafenAPI.tasBaseUrl = url;
        }

        // Example: when isProduction is true, connect, read and write timeouts are each 60
        // seconds; otherwise each is 120.
        int timeout = context.getResources().getBoolean(R.bool.isProduction)? 60 : 120;

        OkHttpClient.Builder builder = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        // Each entry of SHA_KEYS_ARRAY is passed to CertificatePinner.Builder.add. If building the
        // pinner throws, the exception is swallowed and the client is built without pinning.
        if (context.getResources().getBoolean(R.bool.enableSSLPinning)) {
            try {
                GardafenAPI.tasBaseUrl.replace("https://", "");
                CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();
                for (String key : BuildConfig.SHA_KEYS_ARRAY) {
                    certificatePinner.add(key);
                }

                builder.certificatePinner(certificatePinner.build());
            } catch (Exception ex) {
                // IllegalArgumentException     if the pattern is invalid.
                // NullPointerException         if any argument is null.
            }
        }

        // All later calls use this built client, so the timeouts and pins apply to every request.
        client = builder.build();

        // load stored auth credentials

        if (!Misc.isSdk()) {
            // Stored credentials are loaded only outside SDK mode. A complete basic-auth record is
            // preferred, and OAuth parameters are the fallback when it is missing or incomplete.
            HTTPCredential authCred = new Select().from(HTTPCredential.class).executeSingle();

            if (authCred != null && authCred.user != null && authCred.password != null) {
                credentials = Credentials.basic(authCred.user, authCred.password);
                if (authCred.refreshToken != null && !authCred.refreshToken.isEmpty()) {
                    this.refreshToken = authCred.refreshToken;
                }
            } else {
                OauthParams params = new Select().from(OauthParams.class).executeSingle();
                if (params != null) {
                    accessToken = params.accessToken;
                    this.refreshToken = params.refreshToken;
                }
            }
        }

        // SSO data and auth data are restored in every mode, because these lines sit outside the
        // isSdk check.
        setSSOCredentials();
        setAuthData();
    }

    // A stored string that fails to parse as JSON leaves authData null, and the
    // authentication-data header is then left off requests.
    private void setAuthData(){
        AuthData authDataObj = ApiInstance.data.getAuthData();
        if (authDataObj != null && authDataObj.authData != null){
            try{
                authData = new JSONObject(authDataObj.authData);
            }
            catch (JSONException e){
                authData = null;
            }
        }
    }

    // Same pattern as setAuthData: unparsable stored text results in no authentication-sso header.
    private void setSSOCredentials() {
        SSOAuth ssoAuth = ApiInstance.data.getSSOCredentials();
        if (ssoAuth != null && ssoAuth.authentication != null) {
            try {
                ssoAuthJson = new JSONObject(ssoAuth.authentication);
            }
            catch (JSONException e) {
                ssoAuthJson = null;
            }
        }
    }

    // Synchronized so that two threads cannot both build an instance. Context and token only
    // matter on the first call.
    public static synchronized GardafenAPI getInstance(Context context, String apToken) {
        if (instance == null) {
            instance = new GardafenAPI(context, apToken);
        }

        return instance;
    }

    // Blocking POST of {"consultation_id": id} to the consult_status path. Returns the parsed JSON
    // only on HTTP 200, and null on an empty id, any other status or any exception.
    public JSONObject getConsultStatus(String consultationID) {
        Logger.TDLogI(this, " getConsultStatus: " +  consultationID);
        if (consultationID.isEmpty()) {
            return null;
        }

        try {
            Request.Builder builder = buildRequest();
            JSONObject params = new JSONObject();
            params.put("consultation_id", consultationID);

            builder.post(RequestBody.create(JSON_MEDIA_TYPE, params.toString()));
            builder.addHeader("Content-Type", "application/json");
            builder.url(tasBaseUrl + "/consult_status");

            Request request = builder.build();
            Response response = this.client.newCall(request).execute();

            if (response.code() == 200) {
                return new JSONObject(response.body().string());
            }

            Logger.TDLogE(this, " getConsultStatus Code: " + response.code());
        } catch (Exception e) {
            Logger.TDLogE(this, " getConsultStatus Exception: " + e.getMessage());
        }

        return null;
    }

    public static String formUrlString(String urlStr) {

        if (!urlStr.toLowerCase().startsWith("https") && !urlStr.toLowerCase().startsWith("http")) {

            if (!tasBaseUrl.endsWith("/") && !urlStr.startsWith("/")) {
                urlStr = tasBaseUrl + "/" + urlStr;
            } else {
                if (tasBaseUrl.endsWith("/") && urlStr.startsWith("/")) {
                    urlStr = StringsKt.removeSuffix(tasBaseUrl, "/") + urlStr;
                } else {
                    urlStr = tasBaseUrl + urlStr;
                }
            }
        }

        return urlStr;
    }

    // Cancels only the most recent makeApiCall call; an earlier call keeps running.
    public void cancelLastRequest() {
        if (lastRequest != null) {
            lastRequest.cancel();
        }
    }

    // Blocking call that must not run on the main thread. It returns (true, JSONObject, JSONArray
    // or ResponseFile) on HTTP 200, and otherwise (false, Error) holding the status code or 500.
    public Pair<Boolean, Object> makeApiCall(HTTPMethod verb, String apiURL, HashMap<String, Object> parameters, boolean showHUD) {
        if (!apiURL.equals(TOKEN_REFRESH_URL))
            ApiInstance.lastRequestTime = System.currentTimeMillis();

        if (ApiInstance.activityHelper != null) {
            // Only logs a missing or empty member_id for a consult request; the request is still
            // sent.
            if (apiURL.contains("screens/request_consult/new") && parameters != null) {
                Object memberId = parameters.get("member_id");
                if (memberId == null) {
                    ApiInstance.activityHelper.logException(new Exception("makeApiCall: no member_id"));
                }
                else {
                    if (memberId.toString().isEmpty())
                        ApiInstance.activityHelper.logException(new Exception("makeApiCall, member_id empty"));
                }
            }
        }

        Call task = null;
        try {
            String url = formUrlString(apiURL);
            Request.Builder builder = buildRequest();

            switch (verb) {
                case GET:
                    builder.get();
                    break;
                case HEAD:
                    builder.head();
                    break;
                case DELETE:
                    builder.delete();
                    break;
            }

            // GET, HEAD and DELETE send their parameters as a query string, and serializeParams
            // empties the caller's map while doing so.
            if (verb == HTTPMethod.GET || verb == HTTPMethod.HEAD || verb == HTTPMethod.DELETE) {
                if (parameters != null) {
                    url = url + "?" + serializeParams(parameters);
                }
            } else {
                // For POST, user_data from the current user is put into the caller's map, which is
                // then serialized as the JSON body.
                if (parameters == null) {
                    parameters = new HashMap<>();
                }

                User user = ApiInstance.data.currentUser();
                if (user != null && user.data != null) {
                    parameters.put("user_data", user.data);
                }

                String body = JSON.toJSON(parameters).toString();
                RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
                Logger.TDLogI(this, " POST body: " + body);
                builder.post(requestBody);
                builder.addHeader("Content-Type", "application/json");
            }

            Logger.TDLogI(this, " url: " + url);

            builder.url(url);
            Request request = builder.build();
            Logger.TDLogI(this, "headers: " + request.headers().names());

            task = this.client.newCall(request);

            // These exact strings must match the ones the lookup methods use, including the
            // leading slash on the allergy path, or cancelling will miss the call.
            if (apiURL.equals("registrations_search")) {
                lastCompanyLookupRequest = task;
            }
            else if (apiURL.equals("ehr/drug_search")) {
                lastMedicatonLookupRequest = task;
            }
            else if (apiURL.equals("/ehr/allergy_search_v2")) {
                lastAllergyLookupRequest = task;
            }

            if (showHUD) {
                hudTask = task;
            }

            lastRequest = task;
            final Response response = task.execute();
            Logger.TDLogI(this, " code: " + response.code());

            String errorMessage = null;
            if (response.code() == 200) {

                try {
                    // A body with no content type throws here, and the catch below turns that into
                    // a 500 Error.
                    String contentType = response.body().contentType().toString();

                    // Content types listed in ResponseFile.Extensions are written to disk rather
                    // than read as text.
                    if (ResponseFile.Extensions.containsType(contentType)) {
                        return saveStreamToFile(response.body());
                    }
                    else {
                        String respStr = response.body().string();
                        Logger.TDLogI(this, " response: " + respStr );

                        // The body is parsed as an object first and as an array second. If both
                        // fail, the array exception reaches the catch below and gives a 500 Error.
                        try {
                            return new Pair<>(true, new JSONObject(respStr));
                        } catch (JSONException e) {
                            return new Pair<>(true, new JSONArray(respStr));
                        }
                    }
                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    return new Pair<>(false, new Error(500, Localization.defaultNetworkError() ));
                }
            } else {

                // This default message stays if the error body cannot be read or parsed.
                errorMessage = Localization.defaultNetworkError();

                try {
                    String responseString = response.body().string();
                    Logger.TDLogI(this, " response: " + responseString);
                    ApiInstance.activityHelper.logEvent(AnalyticsEventType.NETWORK, "makeApiCall for url: " + apiURL + " error code: " + response.code() + ", response: " + responseString);

                    JSONObject responseObj = new JSONObject(responseString);

                    // optString falls back to the default message when there is no "error" key,
                    // so a parsable body without one keeps the default text.
                    errorMessage = responseObj.optString("error", errorMessage);
                } catch (Exception ex) {
                    // No message , handled well below
                }

                return new Pair<>(false, new Error(response.code(), errorMessage));
            }
        } catch (final SSLPeerUnverifiedException sslE) {
            // A pin mismatch shows the invalid-SSL screen when a MainActivity is live, then
            // returns the usual network error.
            MainActivity instance = MainActivity.mainActivity;
            if (instance != null) {
                instance.showInvalidSSLScreen();
            }
            Logger.TDLogE(this, " api call exception: " + sslE.getClass() + " : " + sslE.getMessage());
            return new Pair<>(false, new Error(500, Localization.defaultNetworkError() ));
        } catch (Exception ex) {
            Logger.TDLogE(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            // A call cancelled through cancelLastRequest or a lookup gives an empty message, so
            // callers can tell a cancellation apart from a real failure.
            return new Pair<>(false, new Error(500, task != null && task.isCanceled()? "": Localization.defaultNetworkError() ));
        }
    }

    // Every download goes to the same file, "gardafen.<ext>", so each new file replaces the
    // previous one. A file of zero bytes counts as a failure.
    private Pair<Boolean, Object> saveStreamToFile(ResponseBody body) {
        try {
            // The extension comes from the content type. A type without a mapping is logged and
            // reported as a failed download.
            String contentType = body.contentType().toString();
            String ext = ResponseFile.fileNameForType(contentType);
            if (ext == null) {
                ApiInstance.activityHelper.logException(new Exception("Unsupported file type downloaded: " + contentType ));
                return new Pair<>(false, new Error(500, "Failed to download file"));
            }

            File file = new File(Misc.getSharedDocumentsDir(context), "gardafen." + ext );
            // Okio copies the whole body source into the file before the size check below reads
            // it.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(body.source());
            sink.close();

            if (file != null && file.exists()) {
                long size = file.length();
                if (size == 0L) {
                    return new Pair<>(false, new Error(500, "Failed to download file"));
                }
            }
            else {
                return new Pair<>(false, new Error(500, "Failed to download file"));
            }

            // On success the caller gets the file together with its content type.
            return new Pair<>(true, new ResponseFile(file, contentType));
        }
        catch (Exception ex) {
            return new Pair<>(false, new Error(500, "Failed to write file to disk"));
        }
    }

    // Shared by consult status and makeApiCall. FORCE_NETWORK skips any cached response, and auth
    // headers are added last from the current credential fields.
    private Request.Builder buildRequest() {
        Request.Builder builder = new Request.Builder();
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        builder.addHeader("Accept", "application/json");
        builder.addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken);
        builder.addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context));
        addAuthInfoToHeader(builder);
        return builder;
    }

    // Only basic credentials, a JWT token or an OAuth access token count here. A refresh token,
    // SSO data or auth data alone give false.
    public boolean hasCredentials() {

        if (credentials != null) {
            return true;
        } else if (this.jwt != null && this.jwt.token != null) {
            return true;
        } else if (accessToken != null) {
            return true;
        }

        return false;
    }

    // addHeader appends rather than replaces, so when basic credentials, an access token and a JWT
    // are all set, the request carries one Authorization header for each, in that order.
    private void addAuthInfoToHeader(Request.Builder builder) {

        if (credentials != null) {
            Logger.TDLogI(this, " http auth set");
            builder.addHeader(HEADER_NAME_AUTH, credentials);
        }

        if (accessToken != null) {
            Logger.TDLogI(this, " oauth access token set");
            Logger.TDLogI(this, " oauth refresh token set: " + (refreshToken != null));
            builder.addHeader(HEADER_NAME_AUTH, "Bearer " + accessToken);
        }

        // Sent whenever it is non-null, whether it came from OAuth or from the basic-auth login.
        if (refreshToken != null) {
            builder.addHeader("oauth-refresh-token", refreshToken);
        }

        if (this.jwt != null && this.jwt.token != null) {
            Logger.TDLogI(this, " jwt auth set");
            builder.addHeader(HEADER_NAME_AUTH, "Bearer " + this.jwt.token);
        }

        if (ssoAuthJson != null) {
            builder.addHeader("authentication-sso", ssoAuthJson.toString());
        }

        if (authData != null) {
            builder.addHeader("authentication-data", authData.toString());
        }
    }

    // Blocking upload of one photo as a single form part. It returns (success, JSONObject) on HTTP
    // 200 and (false, Error) otherwise, and it removes keys from the caller's parameter map.
    public Pair<Boolean, ?> makeMultiPartApiCall(String apiURL, Photo photo, HashMap<String, ?> parameters, ImageUploadRequestBody.ProgressListener progressListener) {
        try {
            String url = formUrlString(apiURL);
            Logger.TDLogI(this, " makeMultiPartApiCall, url: " + apiURL + " ,params: " + parameters);

            // The fixed boundary string is passed to MultipartBody.Builder and separates the form
            // parts.
            MultipartBody.Builder mBuilder =  new MultipartBody.Builder("GardafenMultiPartBoundary")
                    .setType(MultipartBody.FORM);

            // The ":nopm:" marker is removed from the name before it is sent.
            String filename = photo.uploadFilename.replace(":nopm:", "");

            // Example: "IMG.PNG" is lowercased and becomes "img.jpg"; names that do not end in
            // .png keep their case.
            if (filename.toLowerCase().endsWith(".png")){
                filename = replaceLast("png", "jpg", filename.toLowerCase());
            }

            StringBuilder contentDisposition = new StringBuilder();
            contentDisposition
                    .append("form-data")
                    .append("; name=")
                    .append(photo.title)
                    .append("; filename=\"")
                    .append(filename)
                    .append("\"");
            // These two keys are written first, in this order, and then taken out of the map so
            // the loop below does not write them again.
            String[] keys = {"attachment_type_cd", "member_id"};
            // move member_id and attachment_type_cd to filename

            if (parameters != null) {
                for (String key: keys)  {
                    if (parameters.containsKey(key)) {
                        contentDisposition.append("; ")
                                .append(key)
                                .append("=")
                                .append(parameters.get(key));
                    }
                    parameters.remove(key);
                }
            }

            // Every remaining parameter is added to the Content-Disposition header as key=value,
            // with the value's toString and no quoting.
            if (parameters != null) {
                for (Map.Entry<String, ?> item: parameters.entrySet()) {
                    contentDisposition
                            .append("; ")
                            .append(item.getKey())
                            .append("=")
                            .append(item.getValue());
                }
            }

            // addUnsafeNonAscii lets a title, file name or parameter value with non-ASCII
            // characters pass into the header without being rejected.
            Headers headers = (new Headers.Builder())
                    .addUnsafeNonAscii("Content-Disposition", contentDisposition.toString())
                    .build();

            RequestBody requestBody = new ImageUploadRequestBody(context, photo,  progressListener);
            mBuilder.addPart(headers, requestBody);
            // Built separately from buildRequest, so this request has its own Accept value and no
            // FORCE_NETWORK cache control. The tag is the photo uuid.
            Request.Builder builder = new Request.Builder()
                    .addHeader("Accept", "application/json,text/plain")
                    .addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken)
                    .addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context))
                    .tag(photo.uuid)
                    .url(url)
                    .post(mBuilder.build());

            // Auth headers are added the same way as for makeApiCall requests.
            addAuthInfoToHeader(builder);

            Request request = builder.build();

            Logger.TDLogI(this, " url: " + url);
            final Response response = this.client.newCall(request).execute();
            Logger.TDLogI(this, " code: "+ response.code());
            String errorMessage = null;

            if (response.code() == 200) {

                try {
                    String respStr = response.body().string();
                    Logger.TDLogI(this, " response: " + respStr );
                    JSONObject resp = new JSONObject(respStr);

                    boolean success = true;

                    try {
                        // An HTTP 200 can still be a failure. A status of "error" gives false, and
                        // any other status value gives true.
                        success = !("error").equals(resp.getString("status"));
                    }
                    catch (JSONException ignore) {
                        // no status field, check the errors field instead
                        try {
                            String errors = resp.getString("errors");
                            // Example: "errors": [] becomes the string "[]" and counts as success,
                            // while "errors": ["bad"] counts as failure.
                            success = "null".equals(errors) || "[]".equals(errors);
                        }
                        catch (JSONException ignore2) {
                            try {
                                String error = resp.getString("error");
                                // A JSON null is read as the string "null", which counts as
                                // success; any other error text counts as failure.
                                success = "null".equals(error);
                            }
                            catch (JSONException ignore3) {
                                // neither status, nor errors fields were there. go ahead, give him a thumbs up!
                            }
                        }
                    }

                    // The parsed object is returned even when success is false, so callers can
                    // read the error fields.
                    return new Pair<>(success, resp);
                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    return new Pair<>(false, new Error(500, Localization.defaultNetworkError() ));
                }

            } else {

                errorMessage = Localization.defaultNetworkError();

                try {
                    String responseString = response.body().string();
                    Logger.TDLogI(this, " response: " + responseString);
                    JSONObject responseObj = new JSONObject(responseString);
                    // optString with no fallback returns an empty string when the key is missing,
                    // which replaces the default message set above.
                    errorMessage = responseObj.optString("error");
                } catch (Exception ex) {
                    // No message , handled well below
                }

                return new Pair<>(false, new Error(response.code(), errorMessage));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.TDLogE(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair<>(false, new Error(500, Localization.defaultNetworkError() ));
        }
    }

    // Example: {a: "x y"} gives "a=x+y". Only values are URL-encoded, keys are used as they are,
    // and a null value throws, which becomes a 500 Error in makeApiCall.
    private String serializeParams(HashMap<String, ?> parameters) throws Exception {
        String response = "";

        Iterator it = parameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> pair = (Map.Entry) it.next();

            String encodedKV = pair.getKey() + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8");
            if (response.isEmpty()) {
                response += encodedKV;
            } else {
                response += "&" + encodedKV;
            }
            // Removing each entry through the iterator leaves the caller's map empty once
            // serialization finishes.
            it.remove();
        }
        return response;
    }

    // Cancels the previous company search before starting a new one, so only the latest term can
    // succeed. The lookup runs with showHUD false.
    public Pair<Boolean, JSONObject> lookupCompanyByTag(final MainActivity mainAct, final String tag) {

        if (lastCompanyLookupRequest != null && !lastCompanyLookupRequest.isCanceled()) {
            lastCompanyLookupRequest.cancel();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("term", tag);

        final Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, "registrations_search", params, false);

        if (response.first) {
            // handleResponse returns -1 when there is no error. Any other code shows the message
            // on the UI thread and turns user interaction back on.
            final Pair<Integer, String> errorCheck = handleResponse((JSONObject)response.second);
            if (errorCheck.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorCheck.second);
                        ApiInstance.userInteractionEnabled = true;
                    }
                });

                return new Pair<>(false, null);
            }
        }
        else {
            return new Pair<>(false, null);
        }

        return new Pair<>(true, (JSONObject)response.second);
    }

    // Cancels the previous search for the same endpoint only; other endpoints do not cancel
    // anything. A null term in the result means failure, and on success the term comes back with
    // the response so callers can match replies to queries.
    public Pair<String, JSONObject> searchEHRItem(final MainActivity mainAct, final String term, String endPoint) {

        if (endPoint.equals("/ehr/allergy_search_v2") && lastAllergyLookupRequest != null && !lastAllergyLookupRequest.isCanceled()) {
            lastAllergyLookupRequest.cancel();
        }
        else if (endPoint.equals("ehr/drug_search") && lastMedicatonLookupRequest != null && !lastMedicatonLookupRequest.isCanceled()) {
            lastMedicatonLookupRequest.cancel();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("term", term);

        final Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, endPoint, params, false);

        if (response.first) {
            final Pair<Integer, String> errorCheck = handleResponse((JSONObject)response.second);
            if (errorCheck.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorCheck.second);
                    }
                });

                return new Pair<>(null, null);
            }
        }
        else {
            return new Pair<>(null, null);
        }
        return new Pair<>(term, (JSONObject) response.second);
    }

    // Maps error_code, or response_code when error_code is missing, to a code and message. When
    // neither key is present the code stays 0. An empty message always comes back as code -1,
    // meaning no error.
    public static Pair<Integer, String> handleResponse(JSONObject response) {
        int result = 0;
        try {
            result = response.getInt("error_code");
        }
        catch (JSONException err) {
            // fall back to response_code
            try {
                result = response.getInt("response_code");
            } catch (Exception ignore) {}
        }

        String message = "";
        switch (result) {
            case -1:
                break;

            // Example: with no sdk_error_message the message is empty, so the code 9 set here is
            // replaced by -1.
            case 100:
                message = response.has("sdk_error_message")? response.optString("sdk_error_message") : "";
                result = response.has("sdk_error_code")? response.optInt("sdk_error_code") : 9;
                break;

            // Example: {"valid": true, "registered": false} gives (1, "Member not registered"),
            // and {"valid": false} gives (7, "Member Not Valid"). Without these keys the result is
            // -1.
            case 0:
                message = "";
                if (response.has("valid") && response.optBoolean("valid") == false) {
                    message = "Member Not Valid";
                    result = 7;
                } else if (response.has("valid") && response.optBoolean("valid") != false && response.has("registered") && response.optBoolean("registered") == false) {
                    message = "Member not registered";
                    result = 1;
                }
                break;

            case 1:
                message = "The authentication token passed is not valid.";
                break;

            case 2:
                message = "Some required fields were not passed.";
                try {
                    message = response.getString("message");
                } catch (Exception e) {
                    // if message is missing, keep default message
                }
                break;

            case 3:
                message = "Invalid username and/or password.";
                break;

            case 4:
                message = "Can't Register Minor.";
                break;

            case 5:
                message = "Record not found.";
                break;

            case 6:
                // Reads the display phone from ApiInstance.activityHelper, which must be non-null
                // when code 6, 23 or 24 is handled.
                message = "Account Locked." + "\n\n " + "Maximum login attempts exceeded. Your account has been locked for 30 minutes." + "\n\n " + "If you need your account unlocked, please call " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;

            case 7:
                message = "WARNING." + "\n\n " + "Invalid username and/or password.You will have one more chance to log in before account is locked. " + "\n\n " + "If you have forgotten your password, use the Reset Password button.";
                break;

            case 20:
                message = "Access Denied.";
                break;
            case 21:
                message = "Login Expired.";
                break;
            case 22:
                message = "Not Eligible for Registration.";
                try {
                    message = response.getString("message");
                } catch (Exception e) {
                    // if message is missing, keep default message
                }
                break;
            case 23:
                message = "We were unable to process your registration. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 24:
                message = "We were unable to process your unregister request. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 25:
                message = "Action Failed.";
                break;

            case 500:
                message = "Uncaught Exception - internal error.";
                break;
            // Any code not listed, such as 8, gives "No Response" with the original code.
            default:
                message = "No Response";
        }

        return new Pair<>(message.isEmpty()? -1 : result, message);
    }

    // Only one credential style is saved: JWT plus refresh token means OAuth, a JWT alone means
    // JWT, and person_id or a client id and token pair means basic auth. SSO data and auth data
    // are checked after that in every case.
    public void saveCredential(JSONObject response) {

        // save authentication depending on the keys present in the response data
        if (response.has("jwt_token") && response.has("refresh_token")) {
            saveCredentialWithOauth(response);
        } else if (response.has("jwt_token")) {
            saveCredentialWithJWT(response);
        } else if (response.has("person_id") || (response.has("client_id") && response.has("client_token"))) {
            saveCredentialWithAuth(response);
        }

        //Save Single Sign On Authentication Credentials
        saveSSOCredentials(response);
        //Save Auth Data
        saveAuthData(response);
    }

    // optJSONObject returns null when "data" is missing, which clears the in-memory value while
    // the stored copy stays. Only a present object replaces the stored record.
    private void saveAuthData(JSONObject response) {
        authData = response.optJSONObject("data");
        if (authData != null) {
            ApiInstance.data.deleteAuthData();
            ApiInstance.data.saveAuthData(authData);
        }
    }

    // Works the same way as saveAuthData, for the authentication_sso object.
    private void saveSSOCredentials(JSONObject response) {
        ssoAuthJson = response.optJSONObject("authentication_sso");
        if(ssoAuthJson != null) {
            ApiInstance.data.deleteSSOCredentials();
            ApiInstance.data.saveSSOCredentials(ssoAuthJson);
        }
    }

    // Clears every earlier credential first, so the OAuth token becomes the only Authorization
    // source. Missing keys become empty strings through optString.
    public void saveCredentialWithOauth(JSONObject result) {
        deleteExistingCredentials();

        accessToken = result.optString("jwt_token");
        refreshToken = result.optString("refresh_token");

        OauthParams params = new OauthParams();
        params.accessToken = accessToken;
        params.refreshToken = refreshToken;

        if (!Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
            params.save();
        }
    }

    // Resets all four in-memory credential fields. Stored credentials are deleted only outside SDK
    // mode.
    public void deleteExistingCredentials() {
        jwt = null;
        accessToken = null;
        refreshToken = null;
        credentials = null;

        if (!Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
        }
    }

    // A JWT login keeps nothing on disk here; the token is held in memory only.
    private void saveCredentialWithJWT(JSONObject result) {
        deleteExistingCredentials();
        this.jwt = new JWT(result);
    }

    public void saveCredentialWithAuth(JSONObject result) {
        deleteExistingCredentials();

        // optString turns each missing key into an empty string, so the isEmpty checks below
        // detect absent values.
        String user = result.optString("person_id");
        String password = result.optString("authentication_token");
        String twoFactorToken = result.optString("two_factor_token");
        String refreshToken = result.optString("client_refresh_token");
        String clientId = result.optString("client_id");
        String clientToken = result.optString("client_token");

        // A non-empty client id and token pair replaces person_id and authentication_token as the
        // basic-auth pair.
        if (!clientId.isEmpty() && !clientToken.isEmpty()) {
            user = clientId;
            password = clientToken;
        }

        HTTPCredential authCredential = null;

        if (!Misc.isSdk()) {
            // Outside SDK mode the first stored row is reused, so saving updates that row instead
            // of adding another.
            List<HTTPCredential> existingCredential = new Select().from(HTTPCredential.class).execute();
            if (existingCredential != null && existingCredential.size() != 0) {
                authCredential = existingCredential.get(0);
            } else {
                authCredential = new HTTPCredential();
            }
        }
        else {
            authCredential = new HTTPCredential();
        }

        credentials = Credentials.basic(user, password);

        // The in-memory refresh token is set only when one came back, but the stored record below
        // always gets the value, even an empty one.
        if (!refreshToken.isEmpty()) {
            this.refreshToken = refreshToken;
        }

        // store auth credential
        authCredential.user = user;
        authCredential.password = password;
        authCredential.refreshToken = refreshToken;

        if (!twoFactorToken.isEmpty()) {
            authCredential.twoFactorToken = twoFactorToken;
        }

        if (!Misc.isSdk()) {
            authCredential.save();
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    // Returns the response's "error" text, or null when the second value is not a JSONObject or
    // the text is missing or empty.
    public static String getResponseErrorString(Pair<Boolean, ?> resp) {
        String errorString = null;

        if (resp.second != null && (resp.second instanceof JSONObject)) {
            JSONObject respObj = (JSONObject) resp.second;
            errorString = respObj.optString("error");

            if (errorString.isEmpty()) {
                errorString = null;
            }
        }

        return errorString;
    }

    // Example: replaceLast("png", "jpg", "a.png.png") gives "a.png.jpg". When the search text is
    // not found, the source is returned unchanged.
    public static String replaceLast(String masonString, String replacementString,  String sourceString) {
        int start = sourceString.lastIndexOf(masonString);

        if (start == -1) {
            return sourceString;
        }

        sourceString = sourceString.substring(0, start) + replacementString + sourceString.substring(start + masonString.length());

        return sourceString;
    }
}
