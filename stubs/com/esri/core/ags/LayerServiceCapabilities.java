// Stand-in for the mapping SDK (not served on any registry): the operations a feature layer allows.
package com.esri.core.ags;

import java.util.Arrays;
import java.util.List;

public class LayerServiceCapabilities
{
    private final List<String> _capabilities;

    /** capabilities as the service lists them, e.g. "Create,Delete,Query,Update,Editing". */
    public LayerServiceCapabilities(String capabilities)
    {
        _capabilities = Arrays.asList((capabilities == null ? "" : capabilities).replace(" ", "").split(","));
    }

    public boolean isCreateSupported()
    {
        return _capabilities.contains("Create");
    }

    public boolean isDeleteSupported()
    {
        return _capabilities.contains("Delete");
    }

    public boolean isEditingSupported()
    {
        return _capabilities.contains("Editing");
    }
}
