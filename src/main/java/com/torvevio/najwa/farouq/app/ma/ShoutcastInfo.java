/*
 * Holds the six counts and the song title taken from one status line. Instances are built only by
 * parse, or shared as the all-zero NONE. parse strips tags, splits on the first six commas and
 * converts the first six fields to ints, so a title containing commas stays whole.
 */
package com.torvevio.najwa.farouq.app.ma;

/**
 * The status of a SHOUTcast v1 server as its 7.html page gives it: one line
 * "current listeners,status,peak,max,unique listeners,bitrate,song title", possibly inside HTML tags.
 */
class ShoutcastInfo {

    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** No SHOUTcast data; always the same instance. */
    static ShoutcastInfo none() {
        return NONE;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the status line of a 7.html page. The song title may hold commas.
     * @throws IllegalArgumentException if the page holds fewer than seven fields or a count is not a number
     */
    static ShoutcastInfo parse(String page) {
        // Removes every tag, so <body>12,1,30,100,9,128,A, B</body> becomes 12,1,30,100,9,128,A,
        // B.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit 7 keeps everything after the sixth comma in the last field, so the example
        // above gets the title "A, B" with its comma.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("not a SHOUTcast status line: " + line);
        }
        int[] counts = new int[6];
        for (int i = 0; i < counts.length; i++) {
            try {
                // Each field is trimmed, so spaces around commas are allowed. A value beyond int
                // range also fails here.
                counts[i] = Integer.parseInt(fields[i].trim());
            }
            catch (NumberFormatException x) {
                throw new IllegalArgumentException("not a number in the SHOUTcast status line: " + fields[i]);
            }
        }
        return new ShoutcastInfo(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                fields[6].trim());
    }
}
