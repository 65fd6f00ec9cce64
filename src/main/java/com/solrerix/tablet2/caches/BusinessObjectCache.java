/*
 * Keeps a most-recent-first list of BusinessObjectReference entries in one shared in-memory field
 * and saves it with Java object serialization to a private app file. The file name comes from the
 * session's current REST client Name. ReadCache loads the file only while the in-memory list is
 * null, and otherwise returns the list it already holds. WriteCache, ClearOfflineRecords and
 * ClearCacheFile each read the list, change it, then rewrite the whole file. ResetCache(false)
 * touches only memory, so the next read reloads from the file.
 */
package com.solrerix.tablet2.caches;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.services.LoggingService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

@Singleton
public class BusinessObjectCache {

    @Inject
    private LoggingService _logger;
    @Inject
    private SessionVariablesProvider _sessionVariables;

    /**
     * File name for the active client's cache. It is rebuilt from the current REST client on each
     * read or clear, and UpdateCacheFile relies on an earlier call having set it.
     */
    private String RECENTS_CACHE_FILENAME;
    /**
     * In-memory copy of the list; null means not loaded yet, so the next ReadCache goes to the
     * file.
     */
    LinkedList<BusinessObjectReference> _cache = null;

    /**
     * With false, only the in-memory list is dropped. With true, ClearCacheFile empties both the
     * list and the stored file.
     */
    public void ResetCache(Context currentContext, boolean memoryAndFile){
        if(!memoryAndFile){
            _cache = null;
        }
        else{
            ClearCacheFile(currentContext);
        }


    }

    public void WriteCache(Context currentContext, BusinessObjectReference boReferenceNameToWrite){
        // Loads or creates the list first, because AddBOToObjectCache iterates _cache and would
        // fail on null.
        ReadCache(currentContext);
        AddBOToObjectCache(boReferenceNameToWrite);
        UpdateCacheFile(currentContext);
    }

    /**
     * Moves a matching entry to the front or adds a new one, keeping at most 15 entries. A match
     * is an equal AutoNumber, and matching is skipped when the incoming AutoNumber is -1 (offline
     * entries). When the incoming name is a "New Record with" placeholder, the stored entry is
     * reused, so its earlier name survives. Example: with 15 entries and no match, the last entry
     * is dropped and the new one is put first, so the size stays 15.
     */
    private void AddBOToObjectCache(BusinessObjectReference boReferenceNameToWrite){
        // If the record exists in the cache, and is online, override it with the updated Reference Name.
        for(BusinessObjectReference boRef : _cache)
            if(boRef.AutoNumber == boReferenceNameToWrite.AutoNumber && boReferenceNameToWrite.AutoNumber != -1)
            {
                if(boReferenceNameToWrite.ReferenceName.startsWith("New Record with"))
                {
                    // Swapping in the stored entry keeps the existing ReferenceName instead of the
                    // placeholder text.
                    _cache.remove(boRef);
                    boReferenceNameToWrite = boRef;
                }
                else
                    _cache.remove(boRef);
                // Leaving the loop right after a removal is required, because continuing the
                // for-each after removing from the same list would make its iterator throw
                // ConcurrentModificationException.
                break;
            }

        // Ensure the cache only ever keeps 15.
        if(_cache.size() >= 15)
            _cache.removeLast();

        // Add newest record read to the front of the cache
        _cache.addFirst(boReferenceNameToWrite);
    }

    public void ClearOfflineRecords(Context currentContext){
        RECENTS_CACHE_FILENAME = _sessionVariables.getCurrentRestClient().Name+"_RecentsCacheFile";
        ReadCache(currentContext);

        // Drops every entry with a negative AutoNumber; the offline BusinessObjectReference
        // constructor sets AutoNumber to -1.
        Linq.Remove(_cache, boRef->boRef.AutoNumber<0);

        UpdateCacheFile(currentContext);
    }

    private void ClearCacheFile(Context currentContext){
        RECENTS_CACHE_FILENAME = _sessionVariables.getCurrentRestClient().Name+"_RecentsCacheFile";
        ReadCache(currentContext);
        // ReadCache runs first so _cache is non-null here, even when nothing was loaded before.
        _cache.clear();
        UpdateCacheFile(currentContext);
    }

    /**
     * Returns the live list rather than a copy, so changes by callers alter the cache until the
     * next write.
     */
    public LinkedList<BusinessObjectReference> ReadCache(Context currentContext){
        RECENTS_CACHE_FILENAME = _sessionVariables.getCurrentRestClient().Name+"_RecentsCacheFile";
        if(_cache == null) {
            try (FileInputStream fis = currentContext.openFileInput(RECENTS_CACHE_FILENAME);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                _cache = (LinkedList<BusinessObjectReference>) ois.readObject();
            } catch (FileNotFoundException fnfException) {
                _logger.Log("Business Object Cache", fnfException.getMessage());
            } catch (IOException ioException) {
                _logger.Log("Business Object Cache", ioException.getMessage());
            } catch (ClassNotFoundException cnfException) {
                _logger.Log("Business Object Cache", cnfException.getMessage());
            }
        }

        // Any load failure (no file on first use, a read error, an unknown class) leaves null,
        // which is replaced by an empty list so callers never get null.
        if(_cache == null)
            _cache = new LinkedList<>();

        return _cache;
    }

    /**
     * Overwrites the file with the whole current list. Errors are only logged, so after a failed
     * write the memory copy can differ from the file.
     */
    private void UpdateCacheFile(Context currentContext){
        try (FileOutputStream fos = currentContext.openFileOutput(RECENTS_CACHE_FILENAME, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(_cache);
        } catch (Exception e) {
            _logger.Log("Business Object Cache", e.getMessage());
        }
    }
}
