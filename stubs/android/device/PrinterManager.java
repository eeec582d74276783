package android.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Plain stand-in for the Urovo terminal's printer (device SDK, not available here). It prints to
 * a text file instead of paper: each printed page is appended to the file named by the system
 * property "urovo.printer.output" (default: urovo-printer.txt in the temporary folder), so a run
 * can read what was printed. A barcode is written as "[QR:data]". Its status is what setStatus
 * last set: 0 (ready) at first, -1 when out of paper.
 */
public class PrinterManager {

    private static volatile int sStatus;

    private final StringBuilder mPage = new StringBuilder();

    public static File getOutputFile() {
        return new File(System.getProperty("urovo.printer.output",
                new File(System.getProperty("java.io.tmpdir"), "urovo-printer.txt").getPath()));
    }

    public void setupPage(int width, int height) {
        mPage.setLength(0);
    }

    /**
     * Adds the text to the page and returns the height it takes, one font size per line.
     */
    public int drawTextEx(String text, int x, int y, int width, int height, String fontName,
                          int fontSize, int rotate, int bold, int italic) {
        mPage.append(text);
        if (!text.endsWith("\n")) mPage.append('\n');
        int lines = Math.max(1, text.split("\n", -1).length - (text.endsWith("\n") ? 1 : 0));
        return lines * fontSize;
    }

    public int drawBarcode(String data, int x, int y, int barcodeType, int width, int height, int rotate) {
        mPage.append("[QR:").append(data).append("]\n");
        return width * height;
    }

    public void paperFeed(int length) {
        mPage.append('\n');
    }

    /**
     * Appends the page to the output file; 0 means printed.
     */
    public int printPage(int rotate) {
        try (FileWriter writer = new FileWriter(getOutputFile(), true)) {
            writer.write(mPage.toString());
            return 0;
        } catch (IOException e) {
            return -4;
        }
    }

    public void clearPage() {
        mPage.setLength(0);
    }

    /**
     * Sets the status the printer reports from now on, as a run needs it.
     */
    public static void setStatus(int status) {
        sStatus = status;
    }

    public int getStatus() {
        return sStatus;
    }

    public void close() {
    }
}
