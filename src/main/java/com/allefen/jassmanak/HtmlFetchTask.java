package com.allefen.jassmanak;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast (v1) status page of a live stream, scheme://host:port/7.html of the
 * stream URL, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On the main thread it reports a failure first (with the stream URL) and then always ends with
 * {@link TrackListener#onInfoFetched}, passing {@link ShoutcastInfo#empty()} when nothing was
 * found.
 */
public class HtmlFetchTask extends LoaderTask<String, ShoutcastInfo> {

    public interface TrackListener {
        void onInfoFetched(ShoutcastInfo info);

        void onFetchFailed(String url, int code);
    }

    /** The stream URL names no status page. Asking again would not help. */
    static final int ERROR_BAD_URL = -1;
    /** The status page could not be reached; a later try may work. */
    private static final int ERROR_UNREACHABLE = -2;
    /** The server answered, but not with a status page. Asking again would not help. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * DOTALL lets the body span lines. The greedy group runs to the last </body> in the page.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackListener listener;
    private String url;
    /**
     * 0 means no failure. It is set only in doInBackground and read afterwards in onPostExecute.
     */
    private int error;

    public HtmlFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        URL page;
        try {
            URL stream = new URL(url);
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return ShoutcastInfo.empty();
        }
        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers hand the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, a redirect included, counts as not a status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_STATUS_PAGE;
                return ShoutcastInfo.empty();
            }
            // readAll closes the stream.
            html = Playlist.readAll(connection.getInputStream());
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the
        // title "A, B".
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            error = ERROR_NOT_STATUS_PAGE;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            // STREAMSTATUS is kept as the number the server sent.
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            error = ERROR_NOT_STATUS_PAGE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A failure is reported first, and the empty info follows it.
        if (error != 0) {
            listener.onFetchFailed(url, error);
        }
        listener.onInfoFetched(info);
    }
}
