/*
 * Plain holder for a track's url, path, host, type and name.
 */
package app.stream;

public class TrackInfo {
    public String url;
    public String path;
    public String host;
    public String type;
    public String name;
}
