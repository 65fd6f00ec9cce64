package com.solrerix.android.core.data;

import android.util.JsonReader;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONCommonObjectConverter;
import com.solrerix.core.serialization.JSONConverter;

/**
 * Loops through a JSON array of objects, and converts and adds each one to the Repository in a single transaction.
 */
public class JSONCommonObjectListToRepoConverter<T> extends JSONConverter<T> {
	private Class<T> _childtype;
	private IJSONConverterProvider _converterProvider;
	private SQLRepository<T> _repository;

	public JSONCommonObjectListToRepoConverter(Class<T> childtype, IJSONConverterProvider converterProvider, SQLRepository<T> repository) {
		_childtype = childtype;
		_converterProvider = converterProvider;
		_repository = repository;
	}

	/**
	 * The reader must sit at an array start; an empty array adds nothing. objectClass is unused
	 * and null is always returned.
	 */
	@Override
	public T Convert(final JsonReader reader, Class<T> objectClass) throws Exception {
		_repository.RunAsTransaction(() -> {
			// The lambda cannot throw checked exceptions, so failures leave it wrapped in
			// RuntimeException.
			try {
				// Go in the array
				reader.beginArray();

				// Keep looping through the items, and add them appropriately
				while (reader.hasNext()) {
					_repository.Add(JSONCommonObjectConverter.QuickConvert(reader, _childtype, _converterProvider));
				}

				// Done with array
				reader.endArray();
			}
			catch(Exception e) {throw new RuntimeException(e);}
		});

		return null;
	}
}
