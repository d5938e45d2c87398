/*
 * Schedules periodic background notifications from a remotely configured list and posts them when
 * WorkManager runs the work. sheduleAll reads the JSON list from remote config and keeps entries
 * that are forced or whose name matches the install source. It enqueues one periodic request per
 * kept entry, each under its own tag and unique name. When a request runs, doWork passes the
 * entry's text to NotificationService, started as a foreground service.
 */
package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrirex.browserdownloader.Service.NotificationService;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BckgNotifyWorker extends Worker {
    private static final String TAG = "BckgNotifyWorker";

    public BckgNotifyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Waits on the future for the work with this tag; on interruption or an execution failure it
     * prints the error and returns false.
     */
    private static boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance();
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return running;
    }

    private static final String WORKER_TAG = "periodicBckgWorkerRequest";

    @Keep
    public static class NotifyWorkerParamsList {
        public ArrayList<NotifyWorkerParams> sources;
    }


    @Keep
    public static class NotifyWorkerParams {
        public String name;
        public String idSuf;
        public boolean isForce = false;
        /**
         * In minutes; zero or below means no initial delay is set.
         */
        public int initalDelay = 60;
        /**
         * In minutes, so the default 24 * 60 = 1440 repeats once a day.
         */
        public int repeatInterval = 24 * 60;
        public String text = "";
    }

    private static ArrayList<NotifyWorkerParams> getSourcesConfig(Context context){
        ArrayList<NotifyWorkerParams> listParams = new ArrayList<>();
        String sources = RemoteConfigUnit.getSourcesPush(context);

        // A null or empty config gives an empty list, so sheduleAll schedules nothing.
        if (!TextUtils.isEmpty(sources)){
            String localSource = InstallReffersLogic.getInstallSource(context).toLowerCase();

            Gson gson = new GsonBuilder().create();
            NotifyWorkerParamsList paramsList = gson.fromJson(sources, BckgNotifyWorker.NotifyWorkerParamsList.class);

            if(paramsList != null && paramsList.sources.size() > 0){
                for(NotifyWorkerParams param : paramsList.sources){
                    // Matching ignores case: an install source of "Google" and a name of "google"
                    // both lowercase to "google" and match. isForce entries are kept for every
                    // source.
                    if(param.isForce || TextUtils.equals(param.name.toLowerCase(), localSource)){
                        listParams.add(param);
                    }
                }

            }
        }

        return listParams;
    }

    public static void sheduleAll(Context context){
        for(NotifyWorkerParams params : getSourcesConfig(context)){
            sheduleWorker(context, params);
        }
    }

    protected static void sheduleWorker(Context context, NotifyWorkerParams params) {
        Log.d(TAG, "PeriodicWork in BackGround");

        // The tag is also the unique work name, e.g. idSuf "_a" gives
        // "periodicBckgWorkerRequest_a", so entries with the same idSuf share one schedule.
        String tag = WORKER_TAG + params.idSuf;
        boolean isWorkInQueue = BckgNotifyWorker.isWorkScheduled(tag);

        WorkManager workManager = WorkManager.getInstance(context);

        // Existing work under this tag is cancelled first, so the KEEP policy below does not hold
        // on to the earlier request and its old parameters.
        if (isWorkInQueue) {
            workManager.cancelAllWorkByTag(tag);
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false).setRequiresBatteryNotLow(false)
                .build();

        Data.Builder builder = new Data.Builder();
        // The text travels in the request's input data and doWork reads it back under the same
        // key.
        builder.putString("notifyText", params.text);

        PeriodicWorkRequest.Builder periodicWorkRequestBuilder = new PeriodicWorkRequest.Builder(
                BckgNotifyWorker.class,
                params.repeatInterval, TimeUnit.MINUTES);

        periodicWorkRequestBuilder.addTag(tag);
        if(params.initalDelay > 0) {
            periodicWorkRequestBuilder.setInitialDelay(params.initalDelay, TimeUnit.MINUTES);
        }

        periodicWorkRequestBuilder.setConstraints(constraints);
        periodicWorkRequestBuilder.setInputData(builder.build());

        PeriodicWorkRequest periodicWorkRequest = periodicWorkRequestBuilder.build();
        workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }


    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "PeriodicWork in BackGround");
        Data input = getInputData();

        String text = input.getString("notifyText");
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.putExtra("notifyText", text);
        // The worker reports success as soon as the service start is requested, so WorkManager
        // does not retry this run.
        ContextCompat.startForegroundService(getApplicationContext(), intent);

        return Result.success();
    }

}
