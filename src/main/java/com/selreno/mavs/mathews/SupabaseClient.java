/*
 * Talks to a Supabase backend over plain HttpURLConnection: password sign-in and token refresh,
 * reads of the project, its parcels and related status tables, inserts of submissions, and file
 * uploads to storage. Tokens live in the SecureTokenStore, and the signed-in user's id and email
 * are cached in fields that are filled from the auth response or decoded from the access token.
 * The loaders, the submission insert and the upload each refresh the session first. They then pass
 * through requestArrayPaged, requestArray or requestJson down to requestText, requestRaw and
 * requestRawOnce, where retries, linear backoff and a single token refresh on 401/403 happen. Both
 * network entry points check the online provider first and throw OfflineException without opening
 * a connection when it reports offline.
 */
package com.selreno.mavs.mathews;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupabaseClient {
    /**
     * Backoff grows linearly with the attempt number: the first retry waits 750 ms and the second
     * waits 1500 ms.
     */
    private static final long RETRY_BASE_DELAY_MS = 750L;
    /**
     * Counts every attempt, including one spent on refreshing the token after a 401/403, so a
     * request that needed a refresh gets at most two more network tries.
     */
    private static final int MAX_REQUEST_ATTEMPTS = 3;
    private static final int MAX_UPLOAD_ATTEMPTS = 3;
    private static final String SUPABASE_URL = AppConfig.SUPABASE_URL;
    private static final String SUPABASE_PUBLISHABLE_KEY = AppConfig.SUPABASE_PUBLISHABLE_KEY;

    interface OnlineProvider {
        boolean isOnline();
    }

    private final SecureTokenStore tokenStore;
    /**
     * Defaults to always-online so the client works before a provider is installed;
     * setOnlineProvider restores this default when passed null.
     */
    private OnlineProvider onlineProvider = () -> true;
    /**
     * Cached identity, empty until sign-in, a refresh, or decoding the stored access token fills
     * it; callers read it through currentUserId and currentUserEmail.
     */
    private String userId = "";
    private String userEmail = "";

    SupabaseClient(SecureTokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    void setOnlineProvider(OnlineProvider provider) {
        this.onlineProvider = provider == null ? () -> true : provider;
    }

    String currentUserId() {
        return userId;
    }

    String currentUserEmail() {
        return userEmail;
    }

    /**
     * Only checks that an access token is stored, not whether it is expired or valid on the
     * server.
     */
    boolean hasSession() {
        return !tokenStore.accessToken().isEmpty();
    }

    /**
     * Decodes the token only when no id is cached yet, so an id from the auth response is never
     * overwritten here.
     */
    void ensureUserLoaded() {
        if (!userId.isEmpty()) {
            return;
        }
        setUserFromAccessToken();
    }

    void signIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        // Sent without an Authorization header, since no session exists yet; a failed login
        // surfaces as the IllegalStateException thrown by requestText.
        JSONObject json = requestJson("POST", "/auth/v1/token?grant_type=password", body, false);
        tokenStore.save(json.optString("access_token"), json.optString("refresh_token"));
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            userId = user.optString("id");
            // Falls back to the email that was typed when the response user has none.
            userEmail = user.optString("email", email);
        } else {
            // Without a user object in the response, the identity comes from the just-saved access
            // token's claims.
            setUserFromAccessToken();
        }
    }

    void refreshSession() throws Exception {
        String refreshToken = tokenStore.refreshToken();
        // With no refresh token or no connection, the stored access token is reused as is and only
        // its claims are decoded, so offline callers can still read the user id.
        if (refreshToken.isEmpty()) {
            setUserFromAccessToken();
            return;
        }
        if (!isOnline()) {
            setUserFromAccessToken();
            return;
        }
        JSONObject body = new JSONObject();
        body.put("refresh_token", refreshToken);
        JSONObject json = requestJson("POST", "/auth/v1/token?grant_type=refresh_token", body, false);
        // Keeps the old refresh token when the response does not return a new one.
        tokenStore.save(json.optString("access_token"), json.optString("refresh_token", refreshToken));
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            // Unlike signIn, missing fields keep the previously cached values instead of becoming
            // empty.
            userId = user.optString("id", userId);
            userEmail = user.optString("email", userEmail);
        } else {
            setUserFromAccessToken();
        }
    }

    Models.Project loadMathewsProject() throws Exception {
        // The list is sorted by name ascending, so this returns the alphabetically first visible
        // project.
        List<Models.Project> projects = loadMathewsProjects();
        if (projects.isEmpty()) {
            throw new IllegalStateException("No Prince George project is visible to this user.");
        }
        return projects.get(0);
    }

    List<Models.Project> loadMathewsProjects() throws Exception {
        refreshSession();
        // Tries an exact county match first; the encoded value becomes Prince%20George in the
        // query.
        JSONArray array = requestArray("GET",
                "/rest/v1/projects?county=eq." + enc("Prince George") + "&select=id,name,county&order=name.asc&limit=50",
                null,
                true);
        if (array.length() == 0) {
            // Fallback when no project has that county: a case-insensitive match of the name
            // containing the text anywhere, using wildcards on both sides.
            array = requestArray("GET",
                    "/rest/v1/projects?name=ilike.*" + enc("Prince George") + "*&select=id,name,county&order=name.asc&limit=50",
                    null,
                    true);
        }
        // Makes sure the cached user id is set even if the refresh took the offline or
        // no-refresh-token path.
        ensureUserLoaded();
        List<Models.Project> projects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            projects.add(new Models.Project(obj.optString("id"), obj.optString("name"), obj.optString("county")));
        }
        return projects;
    }

    List<Models.ParcelRecord> loadParcels(Models.Project project) throws Exception {
        refreshSession();
        String query = "/rest/v1/parcels?project_id=eq." + enc(project.id)
                + "&select=" + enc("id,parcel_id,address,owner,centroid_lat,centroid_lng,geometry,admin_field_note")
                + "&order=parcel_id.asc";
        JSONArray array;
        try {
            array = requestArrayPaged(query, true);
        } catch (Exception e) {
            // Retries without admin_field_note only when the failure message names that column;
            // any other error propagates unchanged.
            if (!safeMessage(e).toLowerCase(Locale.US).contains("admin_field_note")) {
                throw e;
            }
            query = "/rest/v1/parcels?project_id=eq." + enc(project.id)
                    + "&select=" + enc("id,parcel_id,address,owner,centroid_lat,centroid_lng,geometry")
                    + "&order=parcel_id.asc";
            array = requestArrayPaged(query, true);
        }
        List<Models.ParcelRecord> parcels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            parcels.add(Models.ParcelRecord.fromJson(array.getJSONObject(i)));
        }
        // Each enrichment step runs its own request and swallows its own errors, so a failure
        // there leaves those fields at their defaults while the parcel list is still returned.
        applyParcelRegions(project, parcels);
        applyParcelClassifications(project, parcels);
        applyPermitStatus(project, parcels);
        applyCompletedStatus(project, parcels);
        return parcels;
    }

    /**
     * Builds a per-parcel status map keyed by id from the same tables as loadParcels, but without
     * geometry. Unlike the apply methods, a failed query for regions, classifications, permits or
     * submissions here propagates to the caller.
     */
    Models.ProjectStatusOverlay loadProjectStatusOverlay(Models.Project project) throws Exception {
        refreshSession();
        Models.ProjectStatusOverlay overlay = new Models.ProjectStatusOverlay();

        String parcelQuery = "/rest/v1/parcels?project_id=eq." + enc(project.id)
                + "&select=" + enc("id,parcel_id,address,owner,admin_field_note")
                + "&order=parcel_id.asc";
        JSONArray parcelStatus;
        try {
            parcelStatus = requestArrayPaged(parcelQuery, true);
        } catch (Exception e) {
            if (!safeMessage(e).toLowerCase(Locale.US).contains("admin_field_note")) {
                throw e;
            }
            parcelQuery = "/rest/v1/parcels?project_id=eq." + enc(project.id)
                    + "&select=" + enc("id,parcel_id,address,owner")
                    + "&order=parcel_id.asc";
            parcelStatus = requestArrayPaged(parcelQuery, true);
        }
        for (int i = 0; i < parcelStatus.length(); i++) {
            JSONObject obj = parcelStatus.getJSONObject(i);
            Models.ParcelOverlay parcel = overlay.overlayFor(obj.optString("id"));
            parcel.parcelId = obj.optString("parcel_id", "");
            parcel.address = obj.optString("address", "");
            parcel.owner = obj.optString("owner", "");
            // When the fallback query omitted the column, this stores an empty string rather than
            // leaving the field unset.
            parcel.adminFieldNote = obj.optString("admin_field_note", "");
        }

        JSONArray parcelRegions = requestArrayPaged("/rest/v1/parcel_regions?project_id=eq." + enc(project.id)
                + "&select=parcel_id,region_code", true);
        for (int i = 0; i < parcelRegions.length(); i++) {
            JSONObject obj = parcelRegions.getJSONObject(i);
            // Uses null as the default, so a row without region_code clears any code rather than
            // storing an empty string.
            overlay.overlayFor(obj.optString("parcel_id")).regionCode = obj.optString("region_code", null);
        }

        JSONArray classifications = requestArrayPaged("/rest/v1/parcel_classifications?project_id=eq." + enc(project.id)
                + "&select=parcel_id,improvement_value,likely_vacant", true);
        for (int i = 0; i < classifications.length(); i++) {
            JSONObject obj = classifications.getJSONObject(i);
            Models.ParcelOverlay parcel = overlay.overlayFor(obj.optString("parcel_id"));
            parcel.likelyVacant = obj.optBoolean("likely_vacant", false);
            // improvement_value is copied only when present and non-null, and hasImprovementValue
            // marks that a zero value is real rather than missing.
            if (!obj.isNull("improvement_value")) {
                parcel.hasImprovementValue = true;
                parcel.improvementValue = obj.optDouble("improvement_value", 0);
            }
        }

        // Only permits with status active count; any such row marks the parcel as permitted.
        JSONArray permits = requestArrayPaged("/rest/v1/permits?project_id=eq." + enc(project.id)
                + "&status=eq.active&select=parcel_id", true);
        for (int i = 0; i < permits.length(); i++) {
            String parcelId = permits.getJSONObject(i).optString("parcel_id", "");
            if (!parcelId.isEmpty()) {
                overlay.overlayFor(parcelId).hasPermit = true;
            }
        }

        // Any submission row for a parcel marks it completed, whatever its worked_at value.
        JSONArray completed = requestArrayPaged("/rest/v1/submissions?project_id=eq." + enc(project.id)
                + "&select=parcel_id,worked_at", true);
        for (int i = 0; i < completed.length(); i++) {
            String parcelId = completed.getJSONObject(i).optString("parcel_id", "");
            if (!parcelId.isEmpty()) {
                overlay.overlayFor(parcelId).completed = true;
            }
        }
        return overlay;
    }

    List<String> loadUserRegions(Models.Project project) throws Exception {
        try {
            refreshSession();
            // If no id is cached, the access token is decoded; when that also yields nothing the
            // filter is sent with an empty user id.
            String uid = userId.isEmpty() ? currentUserIdFromTokenFallback() : userId;
            JSONArray array = requestArrayPaged("/rest/v1/project_member_regions?project_id=eq." + enc(project.id)
                    + "&user_id=eq." + enc(uid)
                    + "&select=region_code", true);
            List<String> regions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                regions.add(array.getJSONObject(i).optString("region_code"));
            }
            return regions;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Result of one successful storage upload: the 2xx status and the response body, with a null
     * body stored as an empty string.
     */
    static final class UploadResult {
        final int status;
        final String text;

        UploadResult(int status, String text) {
            this.status = status;
            this.text = text == null ? "" : text;
        }
    }

    /**
     * Retries up to three attempts. A 401/403 message triggers one refresh and a retry without
     * waiting, a transient error (I/O, timeout, or HTTP 408, 429 or 5xx in the message) waits
     * before retrying, and anything else stops at once. For example, 503 then 503 then 503 waits
     * 750 ms and 1500 ms and ends with "failed after 3 attempt(s)".
     */
    UploadResult uploadObject(String bucket, String objectPath, File file, String contentType) throws Exception {
        Exception lastError = null;
        boolean refreshedAfterAuthFailure = false;
        int attempt = 1;
        while (attempt <= MAX_UPLOAD_ATTEMPTS) {
            try {
                // Runs before every attempt, and an exception from it is caught and classified
                // like an upload failure.
                refreshSession();
                return uploadObjectOnce(bucket, objectPath, file, contentType);
            } catch (Exception e) {
                lastError = e;
                if (isAuthExpiredUploadFailure(e) && !refreshedAfterAuthFailure) {
                    // The auth refresh uses up one attempt.
                    refreshedAfterAuthFailure = true;
                    // This call sits outside the try, so an exception from this refresh leaves
                    // uploadObject directly.
                    refreshSession();
                } else {
                    if (attempt >= MAX_UPLOAD_ATTEMPTS || !isTransientUploadFailure(e)) {
                        break;
                    }
                    sleepBeforeRetry(attempt);
                }
                attempt++;
            }
        }
        if (attempt > MAX_UPLOAD_ATTEMPTS) {
            // The counter can step past the limit before the loop exits, so it is clamped to keep
            // the reported count at most three.
            attempt = MAX_UPLOAD_ATTEMPTS;
        }
        throw new IllegalStateException("Storage upload failed after " + attempt + " attempt(s): " + safeMessage(lastError), lastError);
    }

    private UploadResult uploadObjectOnce(String bucket, String objectPath, File file, String contentType) throws Exception {
        if (!isOnline()) {
            // OfflineException is not classified as transient, so uploadObject stops after this
            // first attempt.
            throw new OfflineException("Tablet is offline. Connect to WiFi/cellular, then tap Run sync now.");
        }
        // Bucket and each path segment are percent-encoded separately so slashes in objectPath
        // stay as folder separators.
        URL url = new URL(SUPABASE_URL + "/storage/v1/object/" + enc(bucket) + "/" + encodePath(objectPath));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY);
        conn.setRequestProperty("Authorization", "Bearer " + tokenStore.accessToken());
        conn.setRequestProperty("Content-Type", contentType);
        // Upsert mode lets a retried upload overwrite an object that a previous attempt already
        // stored at the same path.
        conn.setRequestProperty("x-upsert", "true");
        try (OutputStream output = conn.getOutputStream(); FileInputStream input = new FileInputStream(file)) {
            // Streams the file in 256 KiB chunks, so large photos are never held fully in memory.
            byte[] buffer = new byte[262144];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        String response = readResponse(conn);
        if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
            // The HTTP status goes into the message, and isAuthExpiredUploadFailure and
            // messageHasTransientStatus later match on that text.
            throw new IllegalStateException("Storage upload failed HTTP " + conn.getResponseCode() + ": " + response);
        }
        return new UploadResult(conn.getResponseCode(), response);
    }

    JSONObject insertSubmission(JSONObject row) throws Exception {
        refreshSession();
        // Calls requestRaw directly rather than requestText so a 409 conflict can be inspected
        // instead of thrown; the Prefer header asks the server to return the inserted row.
        RawResponse response = requestRaw("POST", "/rest/v1/submissions", row.toString(), true, "application/json", "return=representation");
        if (response.status >= 200 && response.status < 300) {
            return firstObjectFromResponse(response.text);
        }
        // A conflict on client_uuid means the row was inserted before, so a marker object is
        // returned instead of an error and a replayed submission is not treated as failed.
        if (response.status == 409 && response.text != null && (response.text.contains("client_uuid") || response.text.toLowerCase().contains("duplicate key"))) {
            JSONObject duplicate = new JSONObject();
            duplicate.put("duplicate_client_uuid", true);
            duplicate.put("client_uuid", row.optString("client_uuid"));
            return duplicate;
        }
        throw new IllegalStateException("Supabase HTTP " + response.status + ": " + response.text);
    }

    /**
     * Empty bodies and empty arrays both give an empty object; an array body yields its first
     * element.
     */
    private JSONObject firstObjectFromResponse(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("[")) {
            JSONArray array = new JSONArray(trimmed);
            return array.length() == 0 ? new JSONObject() : array.getJSONObject(0);
        }
        return new JSONObject(trimmed);
    }

    private void applyParcelRegions(Models.Project project, List<Models.ParcelRecord> parcels) {
        try {
            JSONArray array = requestArrayPaged("/rest/v1/parcel_regions?project_id=eq." + enc(project.id)
                    + "&select=parcel_id,region_code", true);
            Map<String, String> regions = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                regions.put(obj.optString("parcel_id"), obj.optString("region_code"));
            }
            for (Models.ParcelRecord parcel : parcels) {
                // Parcels with no region row get null here, clearing any earlier value.
                parcel.regionCode = regions.get(parcel.id);
            }
        } catch (Exception ignored) {
            // Optional enrichment.
        }
    }

    private void applyParcelClassifications(Models.Project project, List<Models.ParcelRecord> parcels) {
        try {
            JSONArray array = requestArrayPaged("/rest/v1/parcel_classifications?project_id=eq." + enc(project.id)
                    + "&select=parcel_id,improvement_value,likely_vacant", true);
            Map<String, JSONObject> classifications = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                classifications.put(obj.optString("parcel_id"), obj);
            }
            for (Models.ParcelRecord parcel : parcels) {
                JSONObject classified = classifications.get(parcel.id);
                // Parcels without a classification row keep whatever values they already had.
                if (classified == null) {
                    continue;
                }
                parcel.likelyVacant = classified.optBoolean("likely_vacant", false);
                if (!classified.isNull("improvement_value")) {
                    parcel.improvementValue = classified.optDouble("improvement_value", 0);
                    parcel.hasImprovementValue = true;
                }
            }
        } catch (Exception ignored) {
            // Optional enrichment.
        }
    }

    private void applyPermitStatus(Models.Project project, List<Models.ParcelRecord> parcels) {
        try {
            JSONArray array = requestArrayPaged("/rest/v1/permits?project_id=eq." + enc(project.id)
                    + "&status=eq.active&select=parcel_id", true);
            Map<String, Boolean> permitted = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                String parcelId = array.getJSONObject(i).optString("parcel_id", "");
                if (!parcelId.isEmpty()) {
                    permitted.put(parcelId, true);
                }
            }
            for (Models.ParcelRecord parcel : parcels) {
                // Every parcel is set explicitly, so parcels without an active permit become
                // false.
                parcel.hasPermit = permitted.containsKey(parcel.id);
            }
        } catch (Exception ignored) {
            // Optional enrichment.
        }
    }

    private void applyCompletedStatus(Models.Project project, List<Models.ParcelRecord> parcels) {
        try {
            JSONArray array = requestArrayPaged("/rest/v1/submissions?project_id=eq." + enc(project.id)
                    + "&select=parcel_id", true);
            Map<String, Boolean> completed = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                // Rows without parcel_id add an empty-string key, which matches only a parcel
                // whose id is empty.
                completed.put(array.getJSONObject(i).optString("parcel_id"), true);
            }
            for (Models.ParcelRecord parcel : parcels) {
                parcel.completed = completed.containsKey(parcel.id);
            }
        } catch (Exception ignored) {
            // Optional enrichment.
        }
    }

    private String currentUserIdFromTokenFallback() {
        ensureUserLoaded();
        return userId;
    }

    /**
     * Reads the claims of a JWT access token: the second dot-separated segment is base64url
     * without padding, and the sub and email claims replace the cached values only when present.
     */
    private void setUserFromAccessToken() {
        try {
            String token = tokenStore.accessToken();
            String[] parts = token.split("\\.");
            // A token with fewer than two segments, including an empty token, leaves the cached
            // identity as it is.
            if (parts.length < 2) {
                return;
            }
            byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
            userId = payload.optString("sub", userId);
            userEmail = payload.optString("email", userEmail);
        } catch (Exception ignored) {
            // Leave best-effort decoded values unchanged.
        }
    }

    private JSONObject requestJson(String method, String path, JSONObject body, boolean auth) throws Exception {
        return requestJson(method, path, body, auth, null);
    }

    private JSONObject requestJson(String method, String path, JSONObject body, boolean auth, String prefer) throws Exception {
        String response = requestText(method, path, body == null ? null : body.toString(), auth, "application/json", prefer);
        if (response == null || response.isEmpty()) {
            return new JSONObject();
        }
        // Responses that are JSON arrays are reduced to their first element, and an empty array
        // becomes an empty object.
        if (response.trim().startsWith("[")) {
            JSONArray array = new JSONArray(response);
            return array.length() == 0 ? new JSONObject() : array.getJSONObject(0);
        }
        return new JSONObject(response);
    }

    private JSONArray requestArray(String method, String path, JSONObject body, boolean auth) throws Exception {
        String response = requestText(method, path, body == null ? null : body.toString(), auth, "application/json", null);
        // An empty body becomes an empty array; a body that is not a JSON array makes the
        // JSONArray constructor throw.
        if (response == null || response.isEmpty()) {
            return new JSONArray();
        }
        return new JSONArray(response);
    }

    /**
     * Fetches pages of 1000 rows by appending limit and offset, and stops at the first page
     * shorter than that. For 2500 rows it requests offsets 0, 1000 and 2000 and stops after the
     * 500-row page. Exactly 1000 rows costs one extra request that returns an empty page, and
     * offsets stop below 100000, so at most 100 pages are read.
     */
    private JSONArray requestArrayPaged(String pathWithoutPagination, boolean auth) throws Exception {
        JSONArray combined = new JSONArray();
        int pageSize = 1000;
        for (int offset = 0; offset < 100000; offset += pageSize) {
            StringBuilder path = new StringBuilder(pathWithoutPagination);
            // The caller's path already holds a query string, so pagination is appended with &; ?
            // is used only when it has none.
            path.append(pathWithoutPagination.contains("?") ? "&" : "?");
            path.append("limit=").append(pageSize).append("&offset=").append(offset);
            JSONArray page = requestArray("GET", path.toString(), null, auth);
            for (int i = 0; i < page.length(); i++) {
                combined.put(page.get(i));
            }
            if (page.length() < pageSize) {
                break;
            }
        }
        return combined;
    }

    private String requestText(String method, String path, String body, boolean auth, String contentType, String prefer) throws Exception {
        RawResponse response = requestRaw(method, path, body, auth, contentType, prefer);
        // Non-2xx responses become IllegalStateException with the status in the message, the text
        // that the retry classifiers match on.
        if (response.status < 200 || response.status >= 300) {
            throw new IllegalStateException("Supabase HTTP " + response.status + ": " + response.text);
        }
        return response.text;
    }

    /**
     * Retry loop for all REST calls. A 401/403 on an authenticated request triggers one refresh
     * and counts as an attempt. Transient statuses (408, 429, 5xx) are retried with backoff until
     * the last attempt, whose response is returned as is. Thrown errors retry only when transient.
     */
    private RawResponse requestRaw(String method, String path, String body, boolean auth, String contentType, String prefer) throws Exception {
        Exception lastError = null;
        boolean refreshedAfterAuthFailure = false;
        int attempt = 1;
        while (attempt <= MAX_REQUEST_ATTEMPTS) {
            try {
                RawResponse response = requestRawOnce(method, path, body, auth, contentType, prefer);
                if (auth && isAuthExpiredStatus(response.status) && !refreshedAfterAuthFailure) {
                    // The auth refresh uses up one attempt.
                    refreshedAfterAuthFailure = true;
                    // Refreshes the tokens so the next attempt's Authorization header, built in
                    // requestRawOnce from the token store, carries the new access token.
                    refreshSession();
                    attempt++;
                    continue;
                }
                // On the final attempt a transient status is not retried; the response is returned
                // and requestText turns it into an exception.
                if (isTransientStatus(response.status) && attempt < MAX_REQUEST_ATTEMPTS) {
                    lastError = new IllegalStateException("Supabase HTTP " + response.status + ": " + response.text);
                    sleepBeforeRetry(attempt);
                    attempt++;
                    continue;
                }
                return response;
            } catch (Exception e) {
                lastError = e;
                // Errors from nested calls, such as the session refresh, are caught here too and
                // classified by type or message.
                if (attempt >= MAX_REQUEST_ATTEMPTS || !isTransientRequestFailure(e)) {
                    break;
                }
                sleepBeforeRetry(attempt);
                attempt++;
            }
        }
        if (attempt > MAX_REQUEST_ATTEMPTS) {
            attempt = MAX_REQUEST_ATTEMPTS;
        }
        // IllegalStateException failures are wrapped with the attempt count, while other errors
        // such as OfflineException or IOException reach the caller unchanged.
        if (lastError instanceof IllegalStateException) {
            throw new IllegalStateException("Supabase request failed after " + attempt + " attempt(s): " + safeMessage(lastError), lastError);
        }
        // lastError is null when the loop ran out right after a token refresh, so a generic
        // failure is thrown instead.
        throw lastError == null ? new IllegalStateException("Supabase request failed") : lastError;
    }

    private RawResponse requestRawOnce(String method, String path, String body, boolean auth, String contentType, String prefer) throws Exception {
        if (!isOnline()) {
            throw new OfflineException("Tablet is offline. Online request skipped.");
        }
        URL url = new URL(SUPABASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY);
        conn.setRequestProperty("Content-Type", contentType);
        // Only set when a caller asks for it, as insertSubmission does to get the inserted row
        // back.
        if (prefer != null) {
            conn.setRequestProperty("Prefer", prefer);
        }
        if (auth) {
            conn.setRequestProperty("Authorization", "Bearer " + tokenStore.accessToken());
        }
        // GET calls pass a null body, so no output stream is opened for them.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream output = conn.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String response = readResponse(conn);
        return new RawResponse(conn.getResponseCode(), response);
    }

    private boolean isTransientUploadFailure(Exception e) {
        return isTransientRequestFailure(e) || messageHasTransientStatus(e);
    }

    private boolean isAuthExpiredUploadFailure(Exception e) {
        String msg = safeMessage(e);
        // DOTALL lets the status match even when the response body in the message spans several
        // lines.
        return msg.matches("(?s).*HTTP (401|403).*");
    }

    private boolean isTransientRequestFailure(Exception e) {
        // Checked first because being offline is not fixed by waiting a few seconds, so it is
        // never retried.
        if (e instanceof OfflineException) {
            return false;
        }
        // Timeouts and other I/O errors count as transient, whether thrown directly or found
        // anywhere in the cause chain.
        if (e instanceof SocketTimeoutException || e instanceof IOException) {
            return true;
        }
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof SocketTimeoutException || cause instanceof IOException) {
                return true;
            }
            cause = cause.getCause();
        }
        return messageHasTransientStatus(e);
    }

    private boolean messageHasTransientStatus(Exception e) {
        String msg = safeMessage(e);
        // Matches statuses embedded in exception text, e.g. "Supabase HTTP 503: ..." counts as
        // transient while "HTTP 400" does not.
        return msg.matches("(?s).*HTTP (408|429|5\\d\\d).*");
    }

    private void sleepBeforeRetry(int attempt) throws InterruptedException {
        Thread.sleep(RETRY_BASE_DELAY_MS * attempt);
    }

    private String safeMessage(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null ? "unknown" : throwable.getMessage();
    }

    private boolean isOnline() {
        try {
            // A provider that throws is treated as offline, so network calls fail fast with
            // OfflineException.
            return onlineProvider == null || onlineProvider.isOnline();
        } catch (Exception ignored) {
            return false;
        }
    }

    private String readResponse(HttpURLConnection conn) throws Exception {
        // Status 400 and above are read from the error stream so that server error bodies make it
        // into exception messages; a missing stream yields an empty string.
        InputStream stream = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String enc(String value) throws Exception {
        // URLEncoder uses form encoding, which turns a space into +, so "Prince George" becomes
        // "Prince%20George". A literal + in the input is already %2B, so only spaces are affected
        // by the replace.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static String encodePath(String objectPath) throws Exception {
        // String.split drops trailing empty strings, so a trailing slash in objectPath is not
        // kept, while a leading slash survives as an empty first segment.
        String[] parts = objectPath.split("/");
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(enc(parts[i]));
        }
        return encoded.toString();
    }

    private boolean isAuthExpiredStatus(int status) {
        return status == 401 || status == 403;
    }

    private boolean isTransientStatus(int status) {
        return status == 408 || status == 429 || (status >= 500 && status <= 599);
    }

    /**
     * Status and body of one HTTP exchange; the body comes from readResponse and is an empty
     * string, not null, when there is no stream.
     */
    private static final class RawResponse {
        final int status;
        final String text;

        RawResponse(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    /**
     * Checked exception kept separate from I/O failures so the retry classifiers never retry an
     * offline condition.
     */
    static final class OfflineException extends Exception {
        OfflineException(String message) {
            super(message);
        }
    }
}
