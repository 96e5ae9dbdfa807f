package org.enhydra.shark.api.client.timebase;

/** Stand-in for the workflow engine: a point in time, in milliseconds since 1970. */
public class UtcT {

    public long time;

    public UtcT(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
