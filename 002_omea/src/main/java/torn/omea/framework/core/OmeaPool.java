package torn.omea.framework.core;

import java.util.Collection;
import java.util.Comparator;

import torn.omea.framework.meta.ContextMetaData;

/**
 * A set of objects of the same shape: its slots and the pools its references point at.
 */
public interface OmeaPool
{
  String getId();

  ContextMetaData getMetaData();

  boolean contains(OmeaObjectId id);

  Comparator getDefaultComparator();

  boolean isAttribute(String slot);

  boolean isReference(String slot);

  boolean isSlotReadonly(String slot);

  Class getAttributeClass(String slot);

  OmeaPool getReferencedPool(String slot);

  Collection getSlotCollection();
}
