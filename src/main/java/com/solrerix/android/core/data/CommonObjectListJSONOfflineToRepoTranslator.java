/*
 * Handles an offline JSON response by streaming its array of objects into the SQL repository. Each
 * call uses a fresh JSONCommonObjectListToRepoConverter.
 */
package com.solrerix.android.core.data;

import android.util.JsonReader;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.JSONOfflineResponseTranslator;

import org.apache.http.HttpResponse;

public class CommonObjectListJSONOfflineToRepoTranslator<T> extends JSONOfflineResponseTranslator<T> {
	private Class<T> _childtype;
	private IJSONConverterProvider _converterProvider;
	private SQLRepository<T> _repository;

	public CommonObjectListJSONOfflineToRepoTranslator(Class<T> childtype, IJSONConverterProvider converterProvider, SQLRepository<T> repository) {
		super(converterProvider);
		_childtype = childtype;
		_converterProvider = converterProvider;
		_repository = repository;
	}

	@Override
	public T Translate(int index, JsonReader reader, HttpResponse response) throws Exception {
		// The converter stores the items in the repository and returns null, so Translate always
		// returns null. The data reaches callers only through the repository.
		JSONCommonObjectListToRepoConverter<T> c = new JSONCommonObjectListToRepoConverter<T>(_childtype, _converterProvider, _repository);
		return c.Convert(reader, null);
	}
}
