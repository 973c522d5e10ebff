package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file in the given folder (when that folder
 * can be written), then hands the exception on to the handler that was installed before.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String directoryPath;

    public CustomizedExceptionHandler(String directoryPath) {
        this.directoryPath = directoryPath;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File directory = new File(directoryPath);
        if (directory.isDirectory() && directory.canWrite()) {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            try (Writer writer = new FileWriter(new File(directory, "crash_" + stamp + ".txt"))) {
                writer.write("Thread: " + thread.getName() + "\n" + trace);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
