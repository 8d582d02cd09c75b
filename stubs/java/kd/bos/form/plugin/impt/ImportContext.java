package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Stand-in for the platform's import context: per imported file, its log and the queue the sheet
 * readers fill with bills; progress reports are counted.
 */
public class ImportContext {
    private final Map<String, ImportLogger> loggers = new HashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();
    private int progressReports;

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, file -> new ImportLogger());
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, file -> new LinkedBlockingQueue<>());
    }

    public void feedbackProgress(int progress, ImportLogger logger, Object extra) {
        progressReports++;
    }

    /** How many times progress was reported, for the host. */
    public int getProgressReports() {
        return progressReports;
    }
}
