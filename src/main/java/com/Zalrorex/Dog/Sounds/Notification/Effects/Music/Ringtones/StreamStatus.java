package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A live stream's status as read from its server's status page: online flag (non-zero when the
 * source is connected), listener counts, bitrate in kbps and the current song.
 */
public class StreamStatus
{
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    public StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = (description != null) ? description : "";
    }

    /**
     * The shared "no status" instance; the screen tells it apart by identity.
     */
    public static StreamStatus empty()
    {
        return EMPTY;
    }

    /**
     * Parses a status line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE"; the song title may contain commas.
     *
     * @throws RuntimeException when the line has fewer fields or a count is not a number.
     */
    public static StreamStatus parse(String line)
    {
        String[] fields = line.trim().split(",", 7);
        return new StreamStatus(number(fields[0]), number(fields[1]), number(fields[2]),
                number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    }

    private static int number(String field)
    {
        return Integer.parseInt(field.trim());
    }

    /**
     * The current song, "" when none.
     */
    public String getDescription()
    {
        return description;
    }
}
