// Stand-in for the mapping SDK (not served on any registry): the answer of an asynchronous call.
package com.esri.core.map;

public interface CallbackListener<V>
{
    void onCallback(V result);

    void onError(Throwable error);
}
