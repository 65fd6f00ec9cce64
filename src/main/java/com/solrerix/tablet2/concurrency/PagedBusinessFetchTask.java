/*
 * Background task that fetches one page of items, then the total count, through two subclass
 * methods. It bundles both results and any thrown error into a PagedCollectionResult. A cancel
 * flag is checked before each fetch and before delivery, so a cancelled task skips the remaining
 * calls and never reaches resultReceived.
 */
package com.solrerix.tablet2.concurrency;

import android.content.Context;

import com.solrerix.rest.communication.RESTCallResult;

import java.util.ArrayList;

import roboguice.util.RoboAsyncTask;

public abstract class PagedBusinessFetchTask<T> extends RoboAsyncTask<PagedCollectionResult<T>> {

    /**
     * Set only by cancel; read before each fetch step and in onSuccess.
     */
    private boolean canceled;

    public PagedBusinessFetchTask(Context atContext){
        super(atContext);
    }

    public boolean cancel(boolean mayInterrupt){
        canceled = true;
        return super.cancel(mayInterrupt);
    }

    @Override
    public PagedCollectionResult<T> call() throws Exception {
        PagedCollectionResult<T> result = new PagedCollectionResult<>();

        // GetItems runs before GetCount. An exception from either is stored in Error, so
        // DataResult can be filled while TotalCountResult stays null.
        try{
            if(!canceled)
                result.DataResult = GetItems();
            if(!canceled)
                result.TotalCountResult = GetCount();
        }
        catch(Throwable e){
            result.Error = e;
        }

        return result;
    }

    @Override
    protected void onSuccess(PagedCollectionResult<T> t){
        if(!canceled)
            resultReceived(t);
    }

    protected abstract RESTCallResult<ArrayList<T>> GetItems() throws Exception;
    protected abstract RESTCallResult<Integer> GetCount() throws Exception;
    protected abstract void resultReceived(PagedCollectionResult<T> theResult);
}
