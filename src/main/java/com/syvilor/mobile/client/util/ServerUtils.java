package com.syvilor.mobile.client.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the field-service server.
 */
public final class ServerUtils {

	private ServerUtils() {
	}

	/**
	 * Signs in with the server's OAuth2 password grant.
	 * 
	 * @return the server's answer, holding the access_token
	 * @throws IOException when the server can't be reached or refuses the login
	 */
	public static JSONObject authWithServer(String url, String username, String password) throws IOException, JSONException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "password"));
		form.add(new BasicNameValuePair("username", username));
		form.add(new BasicNameValuePair("password", password));
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return new JSONObject(execute(post));
	}

	/**
	 * Posts JSON content to the server on behalf of the signed-in user.
	 * 
	 * @return the server's answer
	 * @throws IOException when the server can't be reached or refuses the content
	 */
	public static String postToServer(String url, String content, String accessToken) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", "Bearer " + accessToken);
		StringEntity entity = new StringEntity(content, "UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);
		return execute(post);
	}

	private static String execute(HttpPost post) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (status < 200 || status >= 300) {
			throw new IOException("Server answered " + status + " for " + post.getURI());
		}
		return body;
	}
}
