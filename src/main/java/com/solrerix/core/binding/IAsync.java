/*
 * Contract for objects that can cancel their pending asynchronous operations.
 */
package com.solrerix.core.binding;

public interface IAsync
{
	void cancelAsynchronousOperations();
}
