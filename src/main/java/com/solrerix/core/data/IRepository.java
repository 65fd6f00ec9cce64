/*
 * Generic storage contract for one item type, with queries by predicate; Add returns an int whose
 * meaning is left to each implementation.
 */
package com.solrerix.core.data;

import com.solrerix.core.IPredicate;

import java.util.ArrayList;

public interface IRepository<T> {

    public ArrayList<T> GetAll();

    public T GetFirstFor(IPredicate<T> predicate);

    public ArrayList<T> GetAllFor(IPredicate<T> predicate);

    public int Add(T thingToStore);

    public void Update(T thingToStore);

    public void Delete(T thingToDelete);

    public int GetCount();
}
