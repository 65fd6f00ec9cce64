/*
 * Deserializes objects while swapping certain class descriptors. When a stream descriptor names a
 * locally loadable serializable class whose name ends in OfflineDataComposite or FormFieldDetail
 * and carries the one serialVersionUID checked for it, the local descriptor of the class named
 * with an added AtVersion7 is returned, so the stored fields are read into that class.
 */
package com.solrerix.core.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Maps descriptors of older serialized class versions to their "AtVersion7" replacements.
 */
public class DecompressibleInputStream extends ObjectInputStream
{
	public DecompressibleInputStream(InputStream is) throws IOException
    {
		super(is);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
    {
		ObjectStreamClass osc = super.readClassDescriptor();

        Class readClass = null;

        try
        {
            // A class that cannot be loaded locally keeps the stream's descriptor unchanged.
            readClass = Class.forName(osc.getName());
        }
        catch (ClassNotFoundException e) { return osc; }

        // lookup returns null for classes that are not serializable, so those also pass through
        // untouched.
        if (ObjectStreamClass.lookup(readClass) == null)
            return osc;

		long serialId = osc.getSerialVersionUID();
		String className = osc.getName();

		if (className.endsWith("OfflineDataComposite"))
        {
            if (serialId == -6587169696487210778L)
            {
                // If the AtVersion7 class cannot be found, ClassNotFoundException propagates out
                // of the read.
                Class foundClass = Class.forName(className + "AtVersion7");
                return ObjectStreamClass.lookup(foundClass);
            }
		}
		else if (className.endsWith("FormFieldDetail"))
        {
			if (serialId == 3983822449705203298L)
            {
                Class foundClass = Class.forName(className + "AtVersion7");
                return ObjectStreamClass.lookup(foundClass);
			}
		}
		return osc;
	}
}
