/*
 * Reports the device's network state and checks whether a host can be reached, in two ways.
 * getConnectivityStatus maps the active Android network to one of three int codes.
 * getConnectivityStatusString turns that code into text, which getUrl and isOnline check before
 * doing any network I/O. isOnline runs the system ping binary through ping, and getPingStats
 * reduces ping's output to an "OK", "WARNING" or "ERROR" string. getUrl fetches a URL over
 * HttpURLConnection and returns the body or the error in a result map, and both ping helpers first
 * pass the host through stripHost.
 */
package com.quaberel.xwalk.modules;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetworkUtil {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;


    /**
     * Only an active Wi-Fi or mobile network gets its own code; having no active network, or an
     * active network of any other type, yields TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Returns null only when getConnectivityStatus yields a value equal to none of the three
     * codes, which is why callers test for null as well as for "NOT_CONNECTED".
     */
    public static String getConnectivityStatusString(Context context) {
        int conn = NetworkUtil.getConnectivityStatus(context);
        String status = null;
        if (conn == NetworkUtil.TYPE_WIFI) {
            status = "WIFI_ENABLED";
        } else if (conn == NetworkUtil.TYPE_MOBILE) {
            status = "MOBILE_DATA_ENABLED";
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            status = "NOT_CONNECTED";
        }

        return status;
    }

    /**
     * Sends one echo request and returns ping's exit status without reading its output; ping exits
     * with 0 when a reply arrived.
     */
    public static int pingHost(String host) throws IOException, InterruptedException {
        host = stripHost(host);

        // The host is passed as its own argument with no shell in between, so its characters are
        // not interpreted; stripHost has already rejected a leading "-" that ping would read as an
        // option.
        String[] cmd = new String[]{"ping", "-c", "1", host};
        Process p = Runtime.getRuntime().exec(cmd);
        p.waitFor();
        return p.exitValue();
    }

    public static String ping(String host, Integer timeoutSec) throws IOException, InterruptedException {
        host = stripHost(host);

        // With a timeout, "-w" sets a deadline in seconds for the whole ping run, so a timeout of
        // 5 adds "-w", "5" before the host.
        String[] cmd = (timeoutSec != null)
                ? new String[]{"ping", "-c", "1", "-w", String.valueOf(timeoutSec), host}
                : new String[]{"ping", "-c", "1", host};
        StringBuffer echo = new StringBuffer();
        Process process = Runtime.getRuntime().exec(cmd);
        // Blocks the calling thread until ping exits; stdout is read only afterwards, and only
        // when the exit value is 0.
        process.waitFor();
        int exitValue = process.exitValue();

        switch (exitValue) {
            case 0: {
                InputStreamReader reader = new InputStreamReader(process.getInputStream());
                BufferedReader buffer = new BufferedReader(reader);
                String line = "";
                while ((line = buffer.readLine()) != null) {
                    echo.append(line + "\n");
                }
                return getPingStats(echo.toString());
            }

            // Exit 1 is ping's result when no reply came back; every other nonzero exit value
            // returns the same fixed text.
            case 1: {
                return "failed, exit = 1";
            }

            default: {
                return "error, exit = 2";
            }
        }
    }

    /**
     * Takes the full text of ping's stdout. The order of the tests matters: the leading space in "
     * 0% packet loss" keeps "100% packet loss" out of the first branch, and the 100% case is
     * tested before the generic "% packet loss" case.
     */
    public static String getPingStats(String pingString) {
        // parse the summary of the ping output
        if (pingString.contains(" 0% packet loss")) {
            int start = pingString.indexOf("/mdev = ");
            int end = pingString.indexOf(" ms\n", start);

            // For a summary line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", skipping
            // the 8 characters of "/mdev = " leaves "10.1/12.3/15.0/1.2", which splits into four
            // parts and gives "OK: 15.0".
            pingString = pingString.substring(start + 8, end);
            String stats[] = pingString.split("/");

            // min/avg/max/mdev, the third value is the maximum
            return "OK: " + stats[2];
        } else if (pingString.contains("100% packet loss")) {
            return "ERROR: 100% packet loss";
        } else if (pingString.contains("% packet loss")) {
            return "WARNING: partial packet loss";
        } else if (pingString.contains("unknown host")) {
            return "ERROR: unknown host";
        } else {
            return "ERROR: unknown error in getPingStats";
        }
    }

    private static String stripHost(String host) {
        String stripped = host.replace("http://", "").replace("https://", "").replace("/", "");
        if (stripped.startsWith("-")) {
            throw new IllegalArgumentException("Invalid host: " + stripped);
        }
        return stripped;
    }

    /**
     * The result map always contains "connectivity", "online" and "duration". It contains either
     * "content" or "error" only when a network is present.
     */
    public static Map<String, Object> getUrl(String strUrl, Integer timeout, Context c) {
        Map<String, Object> output = new HashMap<String, Object>();
        // The clock starts before the connectivity check, so "duration" covers the whole call in
        // milliseconds; for example, 1,500,000,000 ns elapsed is stored as 1500.
        long start = System.nanoTime();

        String status = NetworkUtil.getConnectivityStatusString(c);
        output.put("connectivity", status);
        if (status == null || status.equals("NOT_CONNECTED")) {
            output.put("offline", true);
            output.put("online", false);
        } else {
            // Once a network exists, "offline" is false whether or not the fetch then succeeds,
            // while "online" reports the fetch result.
            output.put("offline", false);
            String responseMessage = null;
            URLConnection connection = null;
            try {
                URL url = new URL(strUrl);

                Log.d("MO", "Checking connection..." + url);

                // NO_PROXY bypasses any configured proxy. The casts to HttpURLConnection throw
                // ClassCastException for a non-HTTP scheme, and the catch block below turns that
                // into an "error" entry.
                connection = url.openConnection(Proxy.NO_PROXY);

                // This setter is static, so it changes the default for every HttpURLConnection in
                // the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                ((HttpURLConnection) connection).setRequestMethod("GET");
                // The timeout is in milliseconds and limits only the connect phase; reading the
                // body has no limit set here.
                connection.setConnectTimeout(timeout);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty("Accept", "*/*");
                connection.setUseCaches(false);

                connection.connect();
                ((HttpURLConnection) connection).getResponseCode();

                // For an HTTP error status, getInputStream throws IOException and sends control to
                // the catch block, which reads the code and message back, giving for example "404
                // Not Found".
                InputStream is = connection.getInputStream();

                Reader reader = null;
                try {
                    reader = new InputStreamReader(is);
                    StringWriter writer = new StringWriter();
                    // Copies the body in chunks of up to 1024 chars; the reader uses the platform
                    // default charset, which is UTF-8 on Android.
                    char[] buff = new char[1024];
                    int n = 0;
                    while ((n = reader.read(buff)) != -1) {
                        writer.write(buff, 0, n);
                    }

                    String result = writer.toString();
                    reader.close();
                    output.put("online", true);
                    Log.d("MO", "Result of checking connection" + result);
                    output.put("content", result);
                } finally {
                    if (reader != null)
                        reader.close();
                }

            } catch (Exception ex) {
                Log.d("MO", "Greška u provjeri veze", ex);
                // If the failure came before a connection existed, for example with a malformed
                // URL, or the connection is not HTTP, the code stays 0 and the message null, so
                // "error" becomes "0 null".
                int responseCode = 0;

                try {
                    if (connection instanceof HttpURLConnection) {
                        responseCode = ((HttpURLConnection) connection).getResponseCode();
                        responseMessage = ((HttpURLConnection) connection).getResponseMessage();
                    }
                } catch (IOException ex1) {
                    Log.e("MO", "Download error: " + (ex1.getMessage() == null ? "FAIL" : ex1.getMessage()));
                }

                Log.e("MO", "Error message: " + responseMessage);
                output.put("online", false);
                output.put("error", responseCode + " " + responseMessage);
            }
        }

        output.put("duration", TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS));

        return output;
    }

    public static Map<String, Object> isOnline(String host, Integer timeout, Context c)
            throws IOException, InterruptedException {
        // "online" becomes true only when the ping summary contains "OK", which getPingStats
        // produces only for 0% packet loss, so partial loss counts as offline. IOException from
        // starting ping propagates to the caller.
        Map<String, Object> output = new HashMap<String, Object>();
        String status = NetworkUtil.getConnectivityStatusString(c);
        output.put("connectivity", status);
        if (status == null || status.equals("NOT_CONNECTED")) {
            output.put("online", false);
        } else {
            String pingResult = NetworkUtil.ping(host, timeout);
            output.put("ping", pingResult);

            if (pingResult != null && pingResult.contains("OK")) {
                output.put("online", true);
            } else {
                output.put("online", false);
            }
        }

        return output;
    }
}
