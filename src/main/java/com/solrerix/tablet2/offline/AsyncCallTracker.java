/*
 * Tracks the progress of a set of asynchronous download calls, each registered under a key with a
 * weight, a sequence number and a status message. A subclass registers its calls in
 * AddCallsToTrack, starts them in BeginAsyncCalls, and reports each call going out and coming back
 * through the Note methods. UpdateProgress combines the per-key counters into one weighted
 * fraction, then fires the progress handler and, once, the complete handler. getCurrentTask turns
 * the calls still in progress into a status line.
 */
package com.solrerix.tablet2.offline;

import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.core.IAction;
import com.solrerix.core.enumeration.Linq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AsyncCallTracker {
    /**
     * Fraction from 0 to 1, written only by UpdateProgress, so it stays 0 until the first update.
     */
    private float _progress;
    protected IAction _completeHandler;

    private IAction _progressChangedHandler;
    /**
     * Latches after the complete handler has fired, so later updates never fire it again.
     */
    private boolean _complete;

    /**
     * Subclasses add their fetch tasks here; isInProgress treats a non-empty list as started, and
     * cancelTasks cancels each one.
     */
    protected ArrayList<FetchTask>  tasksToCancel = new ArrayList<FetchTask>();

    public boolean wasError = false;

    public void setOnProgressChangedHandler(IAction action) { _progressChangedHandler = action; }

    public void setOnCompleteHandler(IAction action)
    {
        _completeHandler = action;
    }

    protected class OutstandingCallTracker{
        private OutstandingCallTracker(float weight, int sequence, String statusMessage) {
            Weight = weight;
            Sequence = sequence;
            StatusMessage = statusMessage;
        }

        private int Sequence;
        private String StatusMessage;
        public float Weight;
        public float ToDownload;
        public float Downloaded;

        public float getProgress()
        {
            // A tracker with no calls sent reports 0 rather than dividing by zero.
            if (ToDownload == 0)
                return 0;
            return Downloaded/ToDownload;
        }

        public boolean inProgress()
        {
            // A tracker whose counts are both 0 counts as not in progress, even though isComplete
            // also returns false for it.
            return ToDownload != Downloaded;
        }

        public boolean isComplete()
        {
            if (ToDownload == 0)
                return false;

            return ToDownload == Downloaded;
        }

        public float getWeightedProgress()
        {
            return getProgress() * Weight;
        }
    }

    /**
     * Insertion order is kept, so status messages and same-sequence trackers come back in the
     * order the calls were added.
     */
    private LinkedHashMap<String, OutstandingCallTracker> _outstandingCallsByKey = new LinkedHashMap<String, OutstandingCallTracker>();

    public AsyncCallTracker() {
        // AddCallsToTrack runs from the base constructor, before any subclass field initializers
        // have run.
        AddCallsToTrack();
    }

    protected abstract void AddCallsToTrack();

    public float getProgress()
    {
        return _progress;
    }

    public boolean isDone(){
        // Exact comparison works because UpdateProgress stores the literal 1 once nothing is in
        // progress.
        return getProgress() == 1;
    }

    public boolean isInProgress() {
        return isDone() == false && tasksToCancel.size() > 0;
    }

    public boolean hasBegun() {
        if (isDone())
            return true;
        return isInProgress();
    }

    private int _highestSequence = 0;

    protected void AddCallToTrack(String key, String statusMessage, float weight, int sequence)
    {
        // Re-adding an existing key replaces its tracker and resets its counts to zero.
        _outstandingCallsByKey.put(key, new OutstandingCallTracker(weight, sequence, statusMessage));
        _highestSequence = Math.max(_highestSequence, sequence);
    }

    protected void RemoveCallToTrack(String key){ _outstandingCallsByKey.remove(key); }

    public void BeginPopulation()
    {
        BeginAsyncCalls();
    }

    protected abstract void BeginAsyncCalls();

    public void BeginPopulation(IAction completeHandler)
    {
        _completeHandler = completeHandler;
        BeginPopulation();
    }

    protected void NoteCallsStartedFor(String key)
    {
        // Counts one call as sent and answered in the same step, so the key ends up with no
        // pending calls.
        NoteOutCallFor(key);
        NoteInCallFor(key);
    }

    protected void NoteOutCallFor(String key)
    {
        // A key that was never added makes get return null, and this line then throws.
        _outstandingCallsByKey.get(key).ToDownload++;
    }

    protected void NoteOutCallsFor(String key, int count)
    {
        _outstandingCallsByKey.get(key).ToDownload += count;
    }

    public void NoteInCallFor(String key)
    {
        _outstandingCallsByKey.get(key).Downloaded++;
    }

    protected boolean IsDoneDownloading(String key){
        return _outstandingCallsByKey.get(key).isComplete();
    }

    protected OutstandingCallTracker getTrackerFor(String key){
        return _outstandingCallsByKey.get(key);
    }

    public String getLoadType() {
        return "Downloading";
    }

    public String getCurrentTask()
    {
        if (wasError)
            return "Error";

        // Only trackers with unanswered calls contribute to the status text.
        ArrayList<Map.Entry<String, OutstandingCallTracker>> inProgress = Linq.Where(_outstandingCallsByKey.entrySet(), arg -> arg.getValue().inProgress());

        if (inProgress.size() == 0)
        {
            if (getProgress() == 0)
                return "Initializing...";
            else
                return "Done!";
        }

        // With in-progress messages "Contacts" and "Notes", this yields "Downloading Contacts,
        // Notes...".
        return getLoadType() + " " + Linq.Join(inProgress,arg -> arg.getValue().StatusMessage,", ") + "...";


    }

    public float GetTotalWeight() { return Linq.Sum(_outstandingCallsByKey.values(),arg -> arg.Weight); }

    public void UpdateProgress()
    {
        //work out the number of completed and outstanding calls and use as representation of loading done so far.
        float done = 0;
        boolean inProgress = false;

        // Sequences are scanned in ascending order from 0. A later sequence counts toward progress
        // only once every earlier sequence has no calls left in progress.
        for(int i =0;i<=_highestSequence; i++)
        {
            boolean sequenceHasInProgress = false;

            ArrayList<OutstandingCallTracker> trackersWithSequence = GetItemsBySequence(i);
            for (OutstandingCallTracker callTracker : trackersWithSequence) {
                done += callTracker.getWeightedProgress();
                if (callTracker.inProgress()) {
                    sequenceHasInProgress = true;
                    inProgress = true;
                }
            }

            // Trackers in later sequences are left out of done, but GetTotalWeight still includes
            // them. For example, with a weight 1 call in sequence 0 at 1 of 2 answered and a
            // weight 3 call in sequence 1, progress is 0.5 / 4 = 0.125.
            if (sequenceHasInProgress)
                break;
        }

        // When no scanned tracker is in progress, progress jumps straight to 1 without dividing.
        if (inProgress)
            _progress = done / GetTotalWeight();
        else
            _progress = 1;

        if (_progressChangedHandler != null) {
            _progressChangedHandler.Do();
        }

        // After an error the progress handler still fires, but the complete handler is suppressed.
        if (wasError)
            return;
        if (!_complete && isDone()) {
            _complete = true;
            if (_completeHandler != null)
                _completeHandler.Do();
        }
    }

    private ArrayList<OutstandingCallTracker> GetItemsBySequence(int sequence) {
        ArrayList<OutstandingCallTracker> itemsBySequence = new ArrayList<OutstandingCallTracker>();

        for(Map.Entry<String,OutstandingCallTracker> item : _outstandingCallsByKey.entrySet()){
            if(item.getValue().Sequence == sequence)
            {
                itemsBySequence.add(item.getValue());
            }
        }

        return itemsBySequence;
    }

    public void cancelTasks()
    {
        for (FetchTask task : tasksToCancel) {
            task.cancel(true);
        }
    }

    public void ThereWasAErrorPreventingDataIntegrity(){
        // The flag is set before UpdateProgress, so that update cannot fire the complete handler.
        wasError = true;
        UpdateProgress();
        cancelTasks();
    }
}
