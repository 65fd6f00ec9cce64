/*
 * Downloads an offline program cache and rebuilds its stored copy. The response body is first
 * written to a per-client file on external storage, then parsed from that file. Parsing runs on
 * two threads: a producer deserializes business objects, data sets and views from the JSON and
 * puts them on a bounded queue, and a consumer takes them in order and writes them to the offline
 * repositories. The consumer works inside one transaction: it clears the previous data life of the
 * same name, creates a new one, stores every item, and then links records to their parents.
 * setDataLifeName must be called before translating, because the cache file name, the data life
 * lookup and the new data life's CachedProgram all come from that name.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.os.Environment;
import android.util.JsonReader;

import com.google.inject.Inject;
import com.solrerix.android.core.CodeTimer;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.RepeatedTaskCodeTimer;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONCommonObjectConverter;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.IUserSettingsProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.JSONOfflineResponseTranslator;
import com.solrerix.rest.offline.OfflineBO;
import com.solrerix.tablet2.offline.OfflineDataFacilitator;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataSetEntryRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineFieldValidValueRepository;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineHeaderRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineNewObjectRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineViewColumnRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataSetEntry;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class DataCacheReader extends JSONOfflineResponseTranslator<Void> {

    /**
     * The IsLogging initializer at its declaration runs before this body, so the value read here
     * from the current user's settings overrides the default of true. The injected fields below
     * are only filled in after construction, so this constructor cannot use them.
     */
    @Inject
    public DataCacheReader(IJSONConverterProvider provider,
                           IUserSettingsProvider userSettingsProvider,
                           ICurrentUserProvider currentUserProvider,
                           ICurrentRestClientProvider restClientProvider)
    {
        super(provider);
        IsLogging = userSettingsProvider.getEnableFullLogging(currentUserProvider.getCurrentUser(),
                                                              restClientProvider.getCurrentRestClient().AutoNumber);
    }

    @Inject DataLifeRepository _lifeRepo;
    @Inject OfflineFormRepository _formRepo;
    @Inject OfflineCodedValueRepository _codedValueRepo;
    @Inject OfflineCategoryCodedValueRepository _categoryRepo;
    @Inject OfflineFieldRepository _fieldRepo;
    @Inject OfflineFieldValidValueRepository _validValueRepo;
    @Inject OfflineHeaderRepository _headerRepo;
    @Inject OfflineViewColumnRepository _columnRepo;
    @Inject OfflineDataURLRepository _dataURLRepo;
    @Inject OfflineModuleViewRepository _viewRepo;
    @Inject OfflineNewObjectRepository _newRepo;
    @Inject OfflineDataSetEntryRepository _dataSetRepo;
    @Inject OfflineObjectKeyRepository _keyRepo;
    @Inject OfflineDataFacilitator _dataFacilitator;
    @Inject DataOwnerRepository _dataOwnerRepo;
    @Inject LoggingService _logging;
    @Inject JSONCommonObjectConverter _jsonConverter;


    /**
     * ID of the data life the consumer creates for this download. Every key, data set entry, view,
     * form and lookup row the consumer stores is tagged with it.
     */
    private volatile int _dataLifeID;
    private String _dataLifeName;
    /**
     * Captured from the response before the worker threads start, so the consumer can copy its
     * value into the new data life's LastModified.
     */
    private Header _lastModifiedHeader;

    /**
     * Copies the whole body to a temporary file in the client's cache folder, hands a buffered
     * stream over that file to the base translator, and always closes and deletes the file
     * afterwards, even when parsing fails. IO failures are rethrown unchecked, and the method
     * always returns null.
     */
    @Override
    public Void Translate(int responseCode, InputStream content, HttpResponse response) {

        String folder =  Environment.getExternalStorageDirectory().toString() + "/SampleWorks/ProgramCaches/ForClient" + _dataOwnerRepo.GetCurrentClientAsOwner();

        File programCachesDirectory = new File(folder);

        if(!programCachesDirectory.exists())
        {
            programCachesDirectory.mkdirs();
        }

        // The file is named after the data life, so the name must be set first. Otherwise the file
        // becomes "null.pcache" and the reader overload below rejects the call.
        File file = new File(programCachesDirectory, this._dataLifeName + ".pcache");

        try {
            HelperMethods.WriteStreamToFile(content, file);
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            try {
                super.Translate(responseCode, inputStream, response);
            } finally {
                try{inputStream.close();}catch(IOException ex){throw new RuntimeException(ex);}

                file.delete();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * Runs the producer and the consumer on their own threads, waits for both of them, optionally
     * logs a combined timing report, and then rethrows the first exception either thread raised.
     * Because the call blocks on both joins, it returns only once storage has finished or failed.
     */
    @Override
    public Void Translate(int httpResponseCode, JsonReader reader, HttpResponse response) throws Throwable {

        if(_dataLifeName == null)
            throw new RuntimeException("Data Life not provided.");

        _lastModifiedHeader = response.getFirstHeader("Last-Modified");


        // The capacity of 15 bounds memory: put blocks once 15 items are waiting, so parsing can
        // run at most 15 items ahead of storage.
        BlockingQueue<StorableItems> queue = new ArrayBlockingQueue<>(15);

        Producer producer = new Producer(queue, reader);
        Consumer consumer = new Consumer(queue);

        Thread producerThread = new Thread(producer);
        Thread consumerThread = new Thread(consumer);

        // Holds the first throwable from either thread. Each handler keeps only the first one and
        // interrupts the other thread, so a thread blocked in put or take is woken with an
        // InterruptedException instead of waiting forever on a partner that has died.
        final Throwable[] generatedException = new Throwable[1];

        producerThread.setUncaughtExceptionHandler((Thread th, Throwable ex) -> {
            if(generatedException[0]==null) generatedException[0] = ex;
            consumerThread.interrupt();
        });
        consumerThread.setUncaughtExceptionHandler((Thread th, Throwable ex) -> {
            if(generatedException[0]==null) generatedException[0] = ex;
            producerThread.interrupt();
        });

        CodeTimer totalTime;

        producerThread.start();
        consumerThread.start();

        totalTime = new CodeTimer();
        totalTime.Start();

        // Joining both threads before reading Finished, the timers or generatedException makes
        // their writes from the worker threads visible here.
        producerThread.join();
        consumerThread.join();

        long totalTimeElapsed = totalTime.Stop();

        if(IsLogging)
        {
            StringBuilder report = new StringBuilder();

            // The run counts as completed only when both sides set Finished. A thread that threw
            // leaves its flag false.
            if(producer.Finished && consumer.Finished)
                report.append("Completed in ");
            else
                report.append("Failed after ");

            report.append(HelperMethods.formatMilliseconds((int) totalTimeElapsed)).append(".").append("\r\n");
            report.append("\r\n");
            report.append("CONSUMER REPORT").append("\r\n");
            report.append("----------------------").append("\r\n");
            report.append(consumer.getConsumerReport()).append("\r\n");
            report.append("\r\n");
            report.append("PRODUCER REPORT").append("\r\n");
            report.append("----------------------").append("\r\n");
            report.append(producer.getProducerReport());

            if(producer.Finished && consumer.Finished)
                _logging.Log("Completed " + _dataLifeName, report.toString());
            else
                _logging.Log("Failed " + _dataLifeName, report.toString());

        }

        // The exception is rethrown after the report is logged, so a failed run still produces a
        // log entry when logging is enabled.
        if(generatedException[0]!=null)
            throw generatedException[0];

        return null;
    }

    public void setDataLifeName(String dataLifeName) {
        _dataLifeName = dataLifeName;
    }

    /**
     * One queue entry. Real entries set exactly one of the three fields. An entry with all three
     * null is the end marker, and the consumer treats it as the signal to stop.
     */
    private class StorableItems {
        public DataCacheDataSet DataSet;
        public DataCacheView View;
        public OfflineBO BO;
    }

    /**
     * Parent information remembered for each stored business object, so parents can be resolved
     * once every object is stored. A parentAutoNumber or parentModuleID of 0 means the object has
     * no parent.
     */
    class ParentingKeyInfo {
        public int autoNumber;
        public int moduleID;
        public int parentAutoNumber;
        public int parentModuleID;
    }

    /**
     * Reads the top-level JSON object. For each of the keys BusinessObjects, DataSets and Views
     * (the case of the key is ignored), it streams the array elements one at a time onto the
     * queue. Array order is kept, and because the queue is FIFO the consumer sees items in that
     * same order.
     */
    class Producer implements Runnable {

        private final BlockingQueue<StorableItems> _queue;
        private final JsonReader _reader;

        Producer(BlockingQueue<StorableItems> queue, JsonReader reader) {
            this._queue = queue;
            this._reader = reader;
        }

        public boolean Finished;

        private static final String TASK_DeserializingBusinessObjects = "Deserializing Business Objects";
        private static final String TASK_DeserializingDataSets = "Deserializing Data Sets";
        private static final String TASK_DeserializingViews = "Deserializing Views";
        private String LastTask = "Doing Nothing";

        RepeatedTaskCodeTimer deserializingBusinessObjects = new RepeatedTaskCodeTimer(),
                deserializingDataSets = new RepeatedTaskCodeTimer(),
                deserializingViews = new RepeatedTaskCodeTimer(),
                waitingOnBusinessObjectStorage = new RepeatedTaskCodeTimer(),
                waitingOnDataSetStorage = new RepeatedTaskCodeTimer(),
                waitingOnViewStorage = new RepeatedTaskCodeTimer();

        /**
         * Queue occupancy at the end of each section, shown in the report. A value near 15 means
         * storage was the bottleneck.
         */
        int QueSizeAfterBusinessObjects;
        int QueSizeAfterDataSets;
        int QueSizeAfterViews;

        /**
         * Any failure, including an interrupt from the consumer's handler, is wrapped in a
         * RuntimeException so it reaches the uncaught exception handler. Finished stays false in
         * that case.
         */
        public void run() {

            try {

                CodeTimer waitTimer = new CodeTimer();


                _reader.beginObject();

                while (_reader.hasNext()) {

                    String name = _reader.nextName();

                    if (name.equalsIgnoreCase("BusinessObjects")) {

                        LastTask = TASK_DeserializingBusinessObjects;

                        _reader.beginArray();
                        while (_reader.hasNext()) {
                            // The interrupt is checked before each element, so a consumer failure
                            // stops parsing even if the queue never fills up. An interrupt while
                            // blocked in put also ends the loop.
                            if(Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            deserializingBusinessObjects.Start();
                            OfflineBO obj = (OfflineBO) _jsonConverter.Convert(_reader, OfflineBO.class);
                            deserializingBusinessObjects.Stop();

                            StorableItems items = new StorableItems();
                            items.BO = obj;

                            // Measures how long put blocked on a full queue, that is, how far
                            // storage lagged behind deserialization.
                            waitingOnBusinessObjectStorage.Start();
                            _queue.put(items);
                            waitingOnBusinessObjectStorage.Stop();

                        }
                        _reader.endArray();

                        QueSizeAfterBusinessObjects = _queue.size();

                    } else if (name.equalsIgnoreCase("DataSets")) {

                        LastTask = TASK_DeserializingDataSets;

                        _reader.beginArray();
                        boolean isFirst = true;
                        while (_reader.hasNext()) {
                            if(Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            deserializingDataSets.Start();
                            DataCacheDataSet obj = (DataCacheDataSet) _jsonConverter.Convert(_reader, DataCacheDataSet.class);
                            deserializingDataSets.Stop();

                            StorableItems items = new StorableItems();
                            items.DataSet = obj;

                            waitTimer.Start();
                            _queue.put(items);

                            // The first wait of a section still covers storage of the previous section's items
                            if(isFirst)
                            {
                                waitingOnBusinessObjectStorage.add(waitTimer.Stop());
                                isFirst = false;
                            }
                            else
                            {
                                waitingOnDataSetStorage.add(waitTimer.Stop());
                            }


                        }
                        _reader.endArray();

                        QueSizeAfterDataSets = _queue.size();

                    } else if (name.equalsIgnoreCase("Views")) {

                        LastTask = TASK_DeserializingViews;

                        _reader.beginArray();
                        boolean isFirst = true;
                        while (_reader.hasNext()) {
                            if(Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            deserializingViews.Start();
                            DataCacheView obj = (DataCacheView) _jsonConverter.Convert(_reader, DataCacheView.class);
                            deserializingViews.Stop();

                            StorableItems items = new StorableItems();
                            items.View = obj;

                            waitTimer.Start();
                            _queue.put(items);

                            // Mirrors the data set section: the first view's wait is charged to
                            // data set storage, because the queue still holds data sets at that
                            // point.
                            if(isFirst)
                            {
                                waitingOnDataSetStorage.add(waitTimer.Stop());
                                isFirst = false;
                            }
                            else
                            {
                                waitingOnViewStorage.add(waitTimer.Stop());
                            }
                        }
                        _reader.endArray();

                        QueSizeAfterViews = _queue.size();

                    }
                }

                _reader.endObject();

                //Add ending object. This indicates that the consumer has nothing left to wait for.
                _queue.put(new StorableItems());

                // Set only after the end marker is queued. If the marker is never queued, the
                // consumer keeps waiting on take until the handler interrupts it.
                Finished = true;

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        }

        /**
         * Reports deserialization time per kind (total, count, average, slowest, fastest), then
         * the time spent blocked on the full queue, then the queue size snapshots. The first line
         * names the last section reached when the producer did not finish.
         */
        public String getProducerReport()
        {
            StringBuilder sb = new StringBuilder();

            if(!Finished)
                sb.append("PRODUCER DID NOT FINISH! Last Seen: ").append(LastTask).append("\r\n");

            sb.append("Deserializing on Producer took a total time of ").append(HelperMethods.formatMilliseconds((int) (deserializingBusinessObjects.Sum + deserializingDataSets.Sum + deserializingViews.Sum))).append(".").append("\r\n");

            sb.append(deserializingBusinessObjects.Count).append(" business objects deserialized. Average: ").append(deserializingBusinessObjects.getFormattedAverage()).append(". Slowest: ").append(deserializingBusinessObjects.getFormattedSlowest()).append(". Fastest: ").append(deserializingBusinessObjects.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(deserializingDataSets.Count).append(" data sets deserialized. Average: ").append(deserializingDataSets.getFormattedAverage()).append(". Slowest: ").append(deserializingDataSets.getFormattedSlowest()).append(". Fastest: ").append(deserializingDataSets.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(deserializingViews.Count).append(" root views deserialized. Average: ").append(deserializingViews.getFormattedAverage()).append(". Slowest: ").append(deserializingViews.getFormattedSlowest()).append(". Fastest: ").append(deserializingViews.getFormattedQuickest()).append(".").append("\r\n").append("\r\n");

            sb.append("Waiting on Consumer took a total time of ").append(HelperMethods.formatMilliseconds((int) (waitingOnBusinessObjectStorage.Sum + waitingOnDataSetStorage.Sum + waitingOnViewStorage.Sum))).append(".").append("\r\n");
            sb.append(waitingOnBusinessObjectStorage.getFormattedSum()).append(" spent waiting on storage of business objects. Average: ").append(waitingOnBusinessObjectStorage.getFormattedAverage()).append(". Slowest: ").append(waitingOnBusinessObjectStorage.getFormattedSlowest()).append(". Fastest: ").append(waitingOnBusinessObjectStorage.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(waitingOnDataSetStorage.getFormattedSum()).append(" spent waiting on storage of data sets. Average: ").append(waitingOnDataSetStorage.getFormattedAverage()).append(". Slowest: ").append(waitingOnDataSetStorage.getFormattedSlowest()).append(". Fastest: ").append(waitingOnDataSetStorage.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(waitingOnViewStorage.getFormattedSum()).append(" spent waiting on storage of root views. Average: ").append(waitingOnViewStorage.getFormattedAverage()).append(". Slowest: ").append(waitingOnViewStorage.getFormattedSlowest()).append(". Fastest: ").append(waitingOnViewStorage.getFormattedQuickest()).append(".").append("\r\n").append("\r\n");

            sb.append("Que Size After BusinessObjects: ").append(QueSizeAfterBusinessObjects).append("\r\n");
            sb.append("Que Size After DataSets: ").append(QueSizeAfterDataSets).append("\r\n");
            sb.append("Que Size After Views: ").append(QueSizeAfterViews);

            return sb.toString();
        }

    }

    private boolean IsLogging = true;

    @SuppressWarnings("ConstantConditions")
    class Consumer implements Runnable {

        private final BlockingQueue<StorableItems> queue;

        /**
         * Maps each stored business object's module and autonumber to its offline key ID. It is
         * filled while business objects are stored, read when data sets are stored, and read again
         * when parent IDs are updated.
         */
        IDMapper keyMapper = new IDMapper();

        Consumer(BlockingQueue<StorableItems> queue) {
            this.queue = queue;
        }

        public boolean Finished;

        /**
         * Only the three most recent views are kept, for the failure report.
         */
        private static final int RecentViewMaxSize = 3;

        long timeToClear, timeToUpdateParentIDs;
        RepeatedTaskCodeTimer waitingOnBusinessObject = new RepeatedTaskCodeTimer(), waitingOnDataSet = new RepeatedTaskCodeTimer(), waitingOnView = new RepeatedTaskCodeTimer();
        RepeatedTaskCodeTimer storingBusinessObject = new RepeatedTaskCodeTimer(), storingDataSet = new RepeatedTaskCodeTimer(), storingView = new RepeatedTaskCodeTimer();

        String LastTask = "Doing Nothing";
        private final String TASK_StoringBusinessObjects = "Storing Business Objects";
        private final String TASK_StoringDataSets = "Storing Data Sets";
        private final String TASK_StoringViews = "Storing Views";
        private final String TASK_UpdatingParentIDs = "Updating Parent IDs";
        private final String TASK_Clearing = "Clearing";
        ArrayList<ParentingKeyInfo> _parentingInfo = new ArrayList<>();
        /**
         * A small ring of the latest views. The oldest entry is dropped once it holds
         * RecentViewMaxSize entries.
         */
        Queue<RecentViewInfo> _recentViews = new ArrayDeque<>(RecentViewMaxSize);

        /**
         * Label and key of a view being stored. A Duration of 0 means storing the view never
         * finished, which the report uses to point to the view in progress at the time of a
         * failure.
         */
        public class RecentViewInfo
        {
            public String Label;
            public int ModuleID, AutoNumber;
            public long Duration;
        }

        public void run() {

            // The owner ID is read once on this thread and passed to each business object and data
            // set store.
            final int ownerID =_dataOwnerRepo.GetCurrentClientAsOwner().ID;


            // The clearing, the new data life and every item store all happen inside the life
            // repository's transaction, with the facilitator's chained transaction nested inside
            // it.
            _lifeRepo.RunAsTransaction(()-> {
                _dataFacilitator.ChainTransactions(()->{

                    try {

                        CodeTimer waitTimer = new CodeTimer();
                        waitTimer.Start();

                        // An earlier cache with the same program name is found and its rows
                        // cleared by life ID before the replacement data life is added.
                        DataLife prevCacheLife = _lifeRepo.GetLifeForOfflineProgramCache(_dataLifeName);
                        //delete the old data life
                        if (prevCacheLife != null) {
                            LastTask=TASK_Clearing;
                            _dataFacilitator.ClearByLifeID(prevCacheLife.ID);
                        }

                        timeToClear = waitTimer.Stop();

                        DataLife newCacheLife = new DataLife();
                        newCacheLife.DataOwnerID = ownerID;
                        newCacheLife.ExpirationTypeID = DataLifeRepository.ExpirationType_RefreshOnExpiration;
                        newCacheLife.CachedProgram = _dataLifeName;
                        newCacheLife.LastModified = _lastModifiedHeader.getValue();
                        // Add returns the generated ID. It is stored on the data life and in
                        // _dataLifeID, because every row stored below refers to it.
                        newCacheLife.ID = _lifeRepo.Add(newCacheLife);

                        _dataLifeID = newCacheLife.ID;

                        boolean isConsumerFinished = false;

                        while (!isConsumerFinished) {

                            // The wait timer starts before take, so each recorded wait is the time
                            // spent blocked until the producer delivered the next item.
                            waitTimer.Start();

                            if(Thread.currentThread().isInterrupted())
                                throw new InterruptedException();

                            StorableItems item = queue.take();

                            if (item.BO != null) {

                                LastTask=TASK_StoringBusinessObjects;

                                waitingOnBusinessObject.add(waitTimer.Stop());

                                storingBusinessObject.Start();
                                Store(item.BO, ownerID);
                                storingBusinessObject.Stop();

                            } else if (item.DataSet != null) {
                                LastTask=TASK_StoringDataSets;

                                waitingOnDataSet.add(waitTimer.Stop());

                                storingDataSet.Start();
                                Store(item.DataSet, ownerID);
                                storingDataSet.Stop();

                            } else if (item.View != null) {
                                LastTask=TASK_StoringViews;

                                waitingOnView.add(waitTimer.Stop());

                                // Eviction happens before the add, so the ring never grows past
                                // three. With views A, B, C already held, storing D drops A and
                                // leaves B, C, D.
                                if(_recentViews.size() == RecentViewMaxSize)
                                    _recentViews.poll();

                                RecentViewInfo info = new RecentViewInfo();
                                info.Label = item.View.Label;
                                info.AutoNumber = item.View.AutoNumber;
                                info.ModuleID = item.View.ModuleId;

                                _recentViews.add(info);

                                storingView.Start();
                                Store(item.View);

                                // Duration is set only after Store returns. A failure inside Store
                                // leaves it at 0.
                                info.Duration = storingView.Stop();

                            } else {
                                isConsumerFinished = true;
                            }
                        }

                        // This runs only after the end marker, when every business object has a
                        // key ID in keyMapper, so parents can be resolved whatever their order in
                        // the stream.
                        LastTask=TASK_UpdatingParentIDs;
                        waitTimer.Start();
                        UpdateParentIDs();
                        timeToUpdateParentIDs = waitTimer.Stop();


                        Finished = true;

                    }catch(RuntimeException ex){
                        throw ex;

                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                },true);
            });
        }

        /**
         * The recent views section appears only on failure. The timing sections (clearing,
         * storing, waiting on the producer, updating parent IDs) appear in every report.
         */
        public String getConsumerReport()
        {
            StringBuilder sb = new StringBuilder();

            if(!Finished) {
                sb.append("CONSUMER DID NOT FINISH! Last Seen: ").append(LastTask).append("\r\n");

                if(_recentViews.size() > 0){
                    sb.append("Recent Views: ").append("\r\n");

                    for (RecentViewInfo item : _recentViews)
                    {
                        sb.append(item.Label).append("  |  ModuleID:").append(item.ModuleID).append("  |  AutoNumber:").append(item.AutoNumber);

                        if (item.Duration > 0) {
                            sb.append("  |  Stored in: ").append(HelperMethods.formatMilliseconds((int) item.Duration));
                        } else {
                            sb.append("  |  Did not complete storage.");
                        }

                        sb.append("\r\n");
                    }
                    sb.append("\r\n");
                }
            }

            sb.append("Clearing took ").append(HelperMethods.formatMilliseconds((int) timeToClear)).append("\r\n");


            sb.append("\r\n");
            sb.append("Storing on Consumer took a total time of ").append(HelperMethods.formatMilliseconds((int) (storingBusinessObject.Sum + storingDataSet.Sum + storingView.Sum))).append(".").append("\r\n");

            sb.append(storingBusinessObject.Count).append(" business objects stored. Average: ").append(storingBusinessObject.getFormattedAverage()).append(". Slowest: ").append(storingBusinessObject.getFormattedSlowest()).append(". Fastest: ").append(storingBusinessObject.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(storingDataSet.Count).append(" data sets stored. Average: ").append(storingDataSet.getFormattedAverage()).append(". Slowest: ").append(storingDataSet.getFormattedSlowest()).append(". Fastest: ").append(storingDataSet.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(storingView.Count).append(" root views stored. Average: ").append(storingView.getFormattedAverage()).append(". Slowest: ").append(storingView.getFormattedSlowest()).append(". Fastest: ").append(storingView.getFormattedQuickest()).append(".").append("\r\n").append("\r\n");

            sb.append("Waiting on Producer took a total time of ").append(HelperMethods.formatMilliseconds((int) (waitingOnBusinessObject.Sum + waitingOnDataSet.Sum + waitingOnView.Sum))).append(".").append("\r\n");
            sb.append(waitingOnBusinessObject.getFormattedSum()).append(" spent waiting on deserialization of business objects. Average: ").append(waitingOnBusinessObject.getFormattedAverage()).append(". Slowest: ").append(waitingOnBusinessObject.getFormattedSlowest()).append(". Fastest: ").append(waitingOnBusinessObject.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(waitingOnDataSet.getFormattedSum()).append(" spent waiting on deserialization of data sets. Average: ").append(waitingOnDataSet.getFormattedAverage()).append(". Slowest: ").append(waitingOnDataSet.getFormattedSlowest()).append(". Fastest: ").append(waitingOnDataSet.getFormattedQuickest()).append(".").append("\r\n");
            sb.append(waitingOnView.getFormattedSum()).append(" spent waiting on deserialization of root views. Average: ").append(waitingOnView.getFormattedAverage()).append(". Slowest: ").append(waitingOnView.getFormattedSlowest()).append(". Fastest: ").append(waitingOnView.getFormattedQuickest()).append(".").append("\r\n");

            sb.append("\r\n");
            sb.append("Updating parent IDs took ").append(HelperMethods.formatMilliseconds((int) timeToUpdateParentIDs));

            return sb.toString();
        }

        /**
         * For each stored object that has a parent, looks up the offline key IDs of the child and
         * of the parent and updates the child's parent ID. For example, info (moduleID 5,
         * autoNumber 100, parentModuleID 3, parentAutoNumber 7) becomes UpdateParentID(id of
         * 5/100, id of 3/7). A parent that was not in this download is skipped.
         */
        private void UpdateParentIDs() {

            for (ParentingKeyInfo info : _parentingInfo) {

                // A zero in either parent field means the object has no parent.
                if (info.parentAutoNumber == 0 || info.parentModuleID == 0)
                    continue;

                Integer recordID = keyMapper.getOfflineKeyID(info.moduleID, info.autoNumber);
                Integer parentID = keyMapper.getOfflineKeyID(info.parentModuleID, info.parentAutoNumber);

                if (parentID == null) {
                    if(IsLogging)
                        _logging.Log("Info", "Failed to find parents for " + 0 + " records.");
                    continue;
                }

                _keyRepo.UpdateParentID(recordID, parentID);

            }

        }

        /**
         * Stores one business object as an offline object key under the current data life and
         * owner. It records the new key ID in keyMapper and queues the object's parent information
         * for UpdateParentIDs. A null item is ignored.
         */
        private void Store(OfflineBO boItem, int ownerID) throws IOException {
            if (boItem == null)  return;

            OfflineObjectKey key = new OfflineObjectKey();

            key.ExistingAutoNumber = boItem.Autonumber;
            key.ModuleID = boItem.ModuleID;
            key.ExistingObjectBlob = boItem.Data.getPropertyValuesAsBlob();
            key.ActionLinks = HelperMethods.ConvertToBlob(boItem.ActionLinks, true);
            key.SearchString = boItem.SearchString;
            key.DataOwnerID = ownerID;
            key.DataLifeID = _dataLifeID;
            key.AssetCommonId = boItem.AssetCommonId;


            // The returned key ID is what data set entries and parent links point to, so it must
            // be mapped before any later data set references this object.
            int objectID = _keyRepo.Add(key);

            keyMapper.put(boItem.ModuleID, boItem.Autonumber, objectID);

			ParentingKeyInfo info = new ParentingKeyInfo();
			info.autoNumber = key.ExistingAutoNumber;
			info.moduleID = boItem.ModuleID;
			info.parentAutoNumber = boItem.ParentAutonumber;
			info.parentModuleID = boItem.ParentModuleID;

			_parentingInfo.add(info);

        }

        /**
         * Adds one data set entry per record ID, pointing the data set's URL at the key ID of the
         * business object with that autonumber in the data set's module. This only resolves
         * objects stored earlier in the stream, so business objects must come before data sets.
         */
        private void Store(DataCacheDataSet dataCacheDataSet, int ownerID) throws IOException {

            if (dataCacheDataSet == null)
                return;

            // getOfflineKeyMapForModule never returns null: it creates an empty map for an unseen
            // module. The lookup below then yields null for every record in that module.
            HashMap<Integer, Integer> moduleIDRecordNumberMapping = keyMapper.getOfflineKeyMapForModule(dataCacheDataSet.ModuleID);

            for (int number : dataCacheDataSet.getRecordIds()) {

                OfflineDataSetEntry entry = new OfflineDataSetEntry();
                entry.DataURL = dataCacheDataSet.DataUrl;

                // A record with no stored key is logged and skipped if the assignment throws a
                // NullPointerException, so one missing object does not abort the whole data set.
                try {
                    entry.OfflineObjectKeyID = moduleIDRecordNumberMapping.get(number);
                } catch (NullPointerException ex) {
                    _logging.Log("Missing OfflineObject KeyID", "DataURL: " + entry.DataURL + " ModuleID: " + dataCacheDataSet.ModuleID + " AutoNumber: " + number, ex);
                    continue;
                }
                entry.DataOwnerID = ownerID;
                entry.DataLifeID = _dataLifeID;

                System.out.println("DataSet URL being added:" + entry.DataURL);

                _dataSetRepo.Add(entry);

            }

            // A data set's New content is stored under its URL with "$new" appended, for example
            // "items" becomes "items$new".
            if (dataCacheDataSet.New != null) {
                _newRepo.AddFor(dataCacheDataSet.DataUrl + "$new", dataCacheDataSet.New, _dataLifeID, ownerID);
            }
        }

        /**
         * Adds the root view under its URL, then stores its columns, form, lookups and child views
         * recursively.
         */
        private void Store(DataCacheView view) throws IOException {
            if (view == null) return;

            _viewRepo.AddView(view.Url, view, _dataOwnerRepo.GetCurrentClientAsOwner().ID, _dataLifeID);

            RecursivelyAddViews(view);
        }

        /**
         * Depth-first walk over a view tree. Each view stores its columns, when both the columns
         * and their URL are present, and its form, then adds its direct children in one batch
         * under the view's ItemsUrl before recursing into each child. ChildViews must be non-null,
         * because size() is called on it.
         */
        private void RecursivelyAddViews(DataCacheView rootView) throws IOException {

            int clientID = _dataOwnerRepo.GetCurrentClientAsOwner().ID;

            if(rootView.Columns != null && rootView.ColumnsUrl != null)
                _columnRepo.AddColumns(rootView.ColumnsUrl, rootView.Columns, clientID, _dataLifeID);

            // A form already stored for the same FormUrl is not added again, so views that share a
            // form store it, its fields and their lookups only once.
            if (rootView.Form != null && !_formRepo.hasFormAlready(rootView.FormUrl)) {

                _formRepo.Add(rootView.Form, rootView.FormUrl, clientID, _dataLifeID);

                for (DataCacheField field : rootView.Form.Fields) {

                    if (field == null) continue;

                    int fieldID = _fieldRepo.AddField(rootView.Form.ItemsUrl, field, clientID, _dataLifeID);
                    // Each field gets a data URL row for its lookup URL. Its ID keys the coded
                    // value lists, while header and valid value lists are keyed by the field ID
                    // instead.
                    OfflineDataURL dataURLItem = _dataURLRepo.Add(field.LookupUrl, clientID, _dataLifeID);

                    // Only one kind of lookup is stored per field, chosen in this order: code
                    // types, then category codes, then headers together with values. A field that
                    // carries more than one kind keeps only the first non-empty one.
                    if (field.CodeTypeLookupValues != null && field.CodeTypeLookupValues.size() > 0) {
                        _codedValueRepo.AddCodeTypes(dataURLItem.ID, new ArrayList<>(field.CodeTypeLookupValues), clientID, _dataLifeID);
                    } else if (field.CategoryCodeLookupValues != null && field.CategoryCodeLookupValues.size() > 0) {
                        _categoryRepo.AddCodeTypes(dataURLItem.ID, new ArrayList<>(field.CategoryCodeLookupValues), clientID, _dataLifeID);
                    } else if (field.Headers != null && field.Values != null) {

                        _headerRepo.Add(fieldID, field.Headers, clientID, _dataLifeID);
                        _validValueRepo.AddValues(fieldID, field.Values, clientID, _dataLifeID);
                    }

                }

            }

            if (rootView.ChildViews.size() == 0)
                return;

            _viewRepo.AddChildViews(new ArrayList<>(rootView.ChildViews), rootView.ItemsUrl, clientID, _dataLifeID);


            for (DataCacheView childView : rootView.ChildViews)
            {
                RecursivelyAddViews(childView);
            }
        }

        /**
         * Two-level map from module ID to autonumber to offline key ID. For example, put(5, 100,
         * 42) makes getOfflineKeyID(5, 100) return 42, while getOfflineKeyID(6, 100) returns null.
         */
        private class IDMapper
        {
            HashMap<Integer, HashMap<Integer, Integer>> Keys = new HashMap<>();
            public void put(Integer module, Integer autoNumber, Integer id){
                HashMap<Integer, Integer> moduleIDKeys = getOfflineKeyMapForModule(module);
                moduleIDKeys.put(autoNumber, id);
            }

            /**
             * Creates and registers an empty map for a module it has not seen, so callers can add
             * to or read from the result without a null check.
             */
            public HashMap<Integer, Integer> getOfflineKeyMapForModule(int moduleID)
            {
                HashMap<Integer, Integer> moduleIDKeys = Keys.get(moduleID);

                if(moduleIDKeys == null)
                {
                    moduleIDKeys = new HashMap<>();
                    Keys.put(moduleID, moduleIDKeys);
                }

                return moduleIDKeys;
            }

            /**
             * Unlike getOfflineKeyMapForModule, this creates nothing: it returns null when either
             * the module or the autonumber is unknown.
             */
            public Integer getOfflineKeyID(int moduleID, int autoNumber)
            {
                HashMap<Integer, Integer> moduleIDKeys = Keys.get(moduleID);

                if(moduleIDKeys == null)
                    return null;

                return moduleIDKeys.get(autoNumber);
            }
        }


    }

}
