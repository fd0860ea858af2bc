/*
 * Logs in to a Spring Security form endpoint, keeps the returned session id as a JSESSIONID
 * cookie, and sends later requests with that cookie. authenticate must run first. It posts
 * Base64-encoded credentials and reads the first Set-Cookie header. It then installs a cookie
 * store holding only a cookie scoped to the URL's host. The execute helpers reuse that store
 * through the inherited execute, returning a body as text or streaming it to a file.
 * checkConnection does a one-off login and then shuts the connection manager down.
 */
package com.vallevia.reporter.plugin.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public class AuthenticatedHttpClient extends DefaultHttpClient {

    /**
     * Session state set by authenticate; these stay null until a response carries a Set-Cookie
     * header.
     */
    String                 jsession  ;
    BasicClientCookie      cookie    ;
    CookieStore cookieStore;
    
    public AuthenticatedHttpClient(){

    }

    public boolean authenticate(String url, String username, String password)
                                                                            throws IOException,
                                                                            EncoderException {
        Base64 base64 = new Base64();

        HttpPost httpPost = new HttpPost(url + "/j_spring_security_check");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("j_username", base64.encodeToString(username.getBytes())));
        nameValuePairs.add(new BasicNameValuePair("j_password", base64.encodeToString(password.getBytes())));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = execute(httpPost);
        Header[] headers = response.getHeaders("Set-Cookie");
        // A new store is created on every call, but it is only installed into the client on
        // success, so a failed login keeps whatever store was installed before.
        cookieStore = new BasicCookieStore(); 
        try {
            if (headers.length > 0) {
                String cookies = headers[0].getValue();
                String[] values = cookies.split(";");
                // Only the first header's first pair is used, whatever its cookie name:
                // "JSESSIONID=ABC123; Path=/app" gives "ABC123".
                jsession = values[0].split("=")[1];

                cookie = new BasicClientCookie("JSESSIONID", jsession);
                // Cookie domain is the URL without scheme, context path and port
                String domain = url.replaceAll("http://", "").replaceAll("https://", "");
                if (domain.contains("/")) {
                    domain = domain.substring(0, domain.indexOf("/"));
                }
                if (domain.contains(":")) {
                    domain = domain.substring(0, domain.lastIndexOf(":"));
                }
                cookie.setDomain(domain);
                cookie.setPath("/");

                cookieStore.addCookie(cookie);

                setCookieStore(cookieStore);
                
                return true;
            }
            return false;
        } finally {
            // Runs on both the true and false paths, closing the response stream so the connection
            // can be released.
            response.getEntity().getContent().close();
        }

    }

    public String getJsession() {
        return jsession;
    }

    /**
     * Reads the whole body with the platform default charset and joins lines with no separators,
     * since readLine strips line endings. The body is read before the status is checked, so a
     * non-200 response throws an IOException that carries the server's text.
     */
    public String executeAuthForString(HttpUriRequest httpUriRequest) throws IOException {
        HttpResponse response = execute(httpUriRequest);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = rd.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            rd.close();
        }
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("ERROR: " + builder.toString() + "\n");
        }
        return builder.toString();
    }

    /**
     * Copies the body whatever the status code is, creating or overwriting the output file. The
     * inner finally closes the file and the outer one closes the response stream.
     */
    public void executeToFile(HttpUriRequest httpUriRequest, File output) throws IOException {
        HttpResponse response = execute(httpUriRequest);
        try {
            FileOutputStream fos = new FileOutputStream(output);
            try {
                IOUtils.copy(response.getEntity().getContent(), fos);
            } finally {
                fos.close();
            }
        } finally {
            response.getEntity().getContent().close();
        }
    }

    /**
     * Returns true only when a session id was captured. Any IOException or EncoderException is
     * printed and yields false. The throwaway client is always shut down, so it cannot be reused.
     */
    public static boolean checkConnection(String url, String username, String password) {
        AuthenticatedHttpClient httpClient = new AuthenticatedHttpClient();
        try {
            httpClient.authenticate(url, username, password);
            if (httpClient.getJsession() == null) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (EncoderException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return false;
    }

}
