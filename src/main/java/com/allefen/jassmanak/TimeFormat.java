package com.allefen.jassmanak;

/** Playback times in milliseconds as "m:ss". */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int time)
    {
        // Zero or negative gives "0:00"; 65999 ms gives 65 s, "1:05". Minutes are not capped:
        // 3600000 gives "60:00".
        int seconds = time > 0 ? time / 1000 : 0;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
