// Stand-in for the mapping SDK (not served on any registry): the allowed values of a field.
package com.esri.core.map;

public abstract class Domain
{
}
