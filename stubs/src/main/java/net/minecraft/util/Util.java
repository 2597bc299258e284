// Stand-in for Minecraft's Util: the worker pools and small helpers Sanctuary uses.
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared cached pool of daemon I/O threads, plus timestamps of the local time for file names.
 */
public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
    }
}
