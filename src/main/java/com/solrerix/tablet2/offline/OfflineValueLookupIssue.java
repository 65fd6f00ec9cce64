/*
 * Describes an offline issue tied to one manual value-lookup entry, identified by an object key
 * ID, a property and a value, which serve as its category and text. Abandoning it logs the entry
 * and deletes it. The key is then deleted too when nothing else remains stored for it and it has
 * no offline object. Two issues are equal only when the base class agrees and all three
 * identifying values match.
 */
package com.solrerix.tablet2.offline;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.core.HelperMethods;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;

public abstract class OfflineValueLookupIssue extends OfflineIssue
{
    protected int _keyID;
    protected String _property;
    protected String _value;

    @Inject
    protected transient OfflineValueLookupManualEntryRepository _valueRepo;

    @Inject
    protected transient OfflinePropertySetRepository _propertyRepo;

    @Inject
    protected transient OfflineObjectKeyRepository _keyRepo;

    @Inject
    protected transient OfflineDocumentsSQLRepository _docRepo;

    /**
     * The exception goes to the base class; the three identifying values are kept for abandoning
     * and for comparison.
     */
    public OfflineValueLookupIssue(int objectKeyID, String property, String value, Throwable exception)
    {
        super(exception);

        _keyID = objectKeyID;
        _property = property;
        _value = value;
    }

    @Override
    public String getErrorCategory()
    {
        return _property;
    }

    @Override
    public String getErrorText()
    {
        return _value;
    }

    @Override
    public void AbandonChanges() throws Exception
    {
        _logging.Log("Offline", "Abandon Change", _property, _property + ": " + _value);

        _valueRepo.DeleteFor(_keyID, _property);

        // The key may be removed only once it has no unsaved values, no manual entries and no
        // documents left, so an emptied new record doesn't linger.
        int changeCount = _propertyRepo.getCountOfUnsavedValuesFor(_keyID);
        if (changeCount == 0)
        {
            if (_valueRepo.GetAllFor(_keyID).size() == 0)
            {
                if (_docRepo.GetAllFor(_keyID).size() == 0)
                {
                    OfflineObjectKey key = _keyRepo.GetByPrimaryKey(_keyID);
                    // A key with an offline object is kept even when it has no offline data left.
                    if (!key.hasOfflineObject())
                        _keyRepo.Delete(key);
                }
            }
        }
    }

    @Override
    public boolean areDiscardChangesLogged()
    {
        return true;
    }

    @Override
    public boolean doesResolutionStartAnActivity()
    {
        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        if (super.equals(other))
        {
            // The cast relies on super.equals having matched first; equality then needs the key
            // ID, property and value to all agree under HelperMethods.isEqual.
            OfflineValueLookupIssue otherIssue = (OfflineValueLookupIssue) other;
            return HelperMethods.isEqual(_keyID, otherIssue._keyID) &&
                HelperMethods.isEqual(_property, otherIssue._property) &&
                HelperMethods.isEqual(_value, otherIssue._value);
        }

        return false;
    }
}
