/*
 * Writes every Timber log call as a timestamped line to psc_log.txt in the app's private files,
 * and rotates that file into numbered backups. All file work runs as tasks on one single-thread
 * executor, so callers return at once and writes never interleave. The stream, the line counter
 * and both date formats are touched only from that thread. Once the counted lines reach MAX_LINES,
 * the live file is copied to a timestamped file under the psc directory and deleted. Backups are
 * then pruned to the newest MAX_BACKLOGS, and the next call reopens a fresh psc_log.txt.
 */
package com.alverio.qicoDirect;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PscReleaseLogNew extends Timber.Tree {
    /**
     * Number of timestamped backup files left in the psc directory after pruning.
     */
    private static final int MAX_BACKLOGS = 6;
    /**
     * Threshold on counted message lines, not on bytes, at which the live file is rotated.
     */
    private static final int MAX_LINES = 40000;
    private final PscApplication application;
    /**
     * Opened lazily by the first task, and reset to null after rotation or a failed open so the
     * next task reopens it.
     */
    private FileOutputStream outputStream = null;
    /**
     * Lines counted since the last rotation in this instance. It starts at zero, so lines already
     * in an appended file from an earlier run are not counted.
     */
    private int logLines = 0;
    private final File outputDir;
    private final ScheduledExecutorService service;
    /**
     * The single "d" leaves days below ten unpadded in each line's timestamp.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Used both to name backups and to parse those names back during pruning. A backup whose name
     * no longer parses with this pattern is never counted or deleted.
     */
    private final SimpleDateFormat fileDateFormat;
    /**
     * Captures at least one character between "psc_log" and ".txt", which is the timestamp part of
     * a backup name.
     */
    private final Pattern mPattern;

    public PscReleaseLogNew(PscApplication application) {
        Pattern compile = Pattern.compile("psc_log(.+)\\.txt$");
        this.mPattern = compile;
        this.application = application;
        this.service = Executors.newSingleThreadScheduledExecutor();
        this.outputDir = new File(application.getFilesDir(), "psc");
        this.dateFormat = new SimpleDateFormat("yyyy/MM/d HH:mm:ss.SSS", Locale.US);
        this.fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSSZ", Locale.US);
    }

    @Override
    protected void log(int priority, final String tag, final String message, Throwable t) {
        // Only the tag and message are written; the priority and throwable are ignored.
        this.service.submit(new Runnable() {
            @Override
            public void run() {
                if (PscReleaseLogNew.this.outputStream == null) {
                    try {
                        PscReleaseLogNew pscReleaseLogNew = PscReleaseLogNew.this;
                        // 32768 is Context.MODE_APPEND, so reopening keeps the existing content
                        // and adds to its end.
                        pscReleaseLogNew.outputStream = pscReleaseLogNew.application.openFileOutput("psc_log.txt", 32768);
                    } catch (FileNotFoundException e) {
                        Log.e("Log", e.toString());
                        if (PscReleaseLogNew.this.outputStream != null) {
                            try {
                                PscReleaseLogNew.this.outputStream.close();
                            } catch (IOException e2) {
                                Log.e("Log", e2.toString());
                            }
                            PscReleaseLogNew.this.outputStream = null;
                        }
                    }
                }
                // If the file could not be opened, this message is dropped.
                if (PscReleaseLogNew.this.outputStream == null) {
                    return;
                }
                // Counts the lines in the message so that multi-line messages move the counter
                // further. For example, "a\nb" counts 2, "a\n" counts 1 and an empty message
                // counts 0, although it is still written.
                int size = 0;
                try {
                    StringReader sr = new StringReader(message);
                    BufferedReader br = new BufferedReader(sr);
                    int count = 0;
                    while (br.readLine() != null) {
                        count++;
                    }
                    size = count;
                } catch (IOException e3) {
                    Log.e("Log", e3.toString());
                    size = 1;
                }
                // Each entry has the form "<timestamp> - <tag>, <message>" followed by a newline.
                String log = PscReleaseLogNew.this.dateFormat.format(Calendar.getInstance().getTime()) + " - " + tag + ", " + message + "\n";
                try {
                    PscReleaseLogNew.this.outputStream.write(log.getBytes());
                    PscReleaseLogNew.this.outputStream.flush();
                } catch (IOException e4) {
                    Log.e("Log", e4.toString());
                }
                // The counter grows even when the write above failed.
                PscReleaseLogNew.this.logLines += size;
                // Rotate the current log into the backlog directory once it grows too long
                if (PscReleaseLogNew.this.logLines >= MAX_LINES) {
                    // Resets the counter first, so the next rotation again needs MAX_LINES new
                    // lines whether or not this rotation succeeds.
                    PscReleaseLogNew.this.logLines = 0;
                    try {
                        PscReleaseLogNew.this.outputStream.close();
                    } catch (IOException e5) {
                        Log.e("Log", e5.toString());
                    } finally {
                        PscReleaseLogNew.this.outputStream = null;
                    }
                    // If the directory cannot be made, the live file stays in place, and the next
                    // call reopens it and appends with a counter of zero.
                    if (!PscReleaseLogNew.this.outputDir.exists() && !PscReleaseLogNew.this.outputDir.mkdir()) {
                        Log.e("Log", "mkdir fail");
                        return;
                    }
                    StringBuilder append = new StringBuilder().append("psc_log").append(PscReleaseLogNew.this.fileDateFormat.format(Calendar.getInstance().getTime())).append(".txt");
                    String fileName2 = append.toString();
                    File file = new File(PscReleaseLogNew.this.outputDir, fileName2);
                    try {
                        // Returns false when a file of this name already exists, for example from
                        // a rotation in the same millisecond. The live file is then kept and
                        // appended to.
                        if (!file.createNewFile()) {
                            Log.e("Log", "create file fail");
                            return;
                        }
                    } catch (IOException e6) {
                        Log.e("Log", e6.toString());
                    }
                    // try-with-resources closes both channels even if the copy fails partway.
                    try (FileChannel outChannel = new FileOutputStream(file).getChannel();
                         FileChannel inChannel = PscReleaseLogNew.this.application.openFileInput("psc_log.txt").getChannel()) {
                        long size2 = inChannel.size();
                        // transferFrom may move fewer bytes than asked, so the loop advances by
                        // the returned count until the whole input size is copied.
                        for (long position = 0; position < size2; position += outChannel.transferFrom(inChannel, position, size2)) {
                        }
                    } catch (IOException e8) {
                        Log.e("Log", e8.toString());
                    }
                    // Deleting the live file makes the next call create an empty one. If this
                    // fails, the old content stays and is copied again at the next rotation.
                    if (!new File(PscReleaseLogNew.this.application.getFilesDir(), "psc_log.txt").delete()) {
                        Log.d("Log", "delete fail");
                    }
                    // Filled as a side effect of the filter below, with only the files whose names
                    // parse to a date, each keyed by its epoch milliseconds.
                    final List<Pair<Long, File>> deleteFileList = new LinkedList<>();
                    File[] fileList = PscReleaseLogNew.this.outputDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            Matcher matcher = PscReleaseLogNew.this.mPattern.matcher(pathname.getName());
                            if (matcher.find()) {
                                String dateString = matcher.group(1);
                                if (dateString == null || dateString.isEmpty()) {
                                    return false;
                                }
                                try {
                                    Date date = PscReleaseLogNew.this.fileDateFormat.parse(dateString);
                                    if (date != null) {
                                        deleteFileList.add(new Pair<>(Long.valueOf(date.getTime()), pathname));
                                        return true;
                                    }
                                } catch (ParseException e) {
                                    Log.d("Log", "wrong date format");
                                }
                            }
                            return false;
                        }
                    });
                    // Pruning runs only when both the matched listing and the parsed list hold
                    // more than MAX_BACKLOGS files.
                    if (fileList != null && fileList.length > MAX_BACKLOGS && deleteFileList.size() > MAX_BACKLOGS) {
                        Collections.sort(deleteFileList, new Comparator<Pair<Long, File>>() {
                            @Override
                            public int compare(Pair<Long, File> o1, Pair<Long, File> o2) {
                                // Sorts in ascending time order, oldest first, using the sign of
                                // the difference.
                                long c = ((Long) o1.first).longValue() - ((Long) o2.first).longValue();
                                if (c > 0) {
                                    return 1;
                                }
                                if (c < 0) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        // Deletes the oldest surplus. With 8 parsed backups this removes the first
                        // 2 and keeps 6.
                        for (Pair<Long, File> file2 : deleteFileList.subList(0, deleteFileList.size() - MAX_BACKLOGS)) {
                            if (!((File) file2.second).delete()) {
                                Log.d("Log", "delete log fail");
                            }
                        }
                    }
                }
            }
        });
    }
}
