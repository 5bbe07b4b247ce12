/*
 * A stream url paired with its index; name stays null until set.
 */
package app.stream;

public class StreamItem {
    public String name;
    public String url;
    public int index;

    public StreamItem(String url, int index) {
        this.url = url;
        this.index = index;
    }
}
