package com.torlavex.festival.generalservices.identity;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * \addtogroup GeneralServices
 *
 * <h1>IdentifiableObjectSet</h1>
 * A set of identifiable objects, at most one per object id (a later version replaces an earlier one), kept in the
 * order they were added and found by guid.
 */
public class IdentifiableObjectSet<T extends Identifiable> extends AbstractCollection<T> {

  private final Map<String, T> objects = new LinkedHashMap<String, T>();

  @Override
  public boolean add(T object) {
    // put returns the object it replaced, so this is false only when this same instance was
    // already stored. A later version under the same object id keeps the first one's place in the
    // order.
    return objects.put(object.getGuid().getObjectId(), object) != object;
  }

  @Override
  public boolean remove(Object object) {
    if (object instanceof Guid) {
      return remove((Guid) object) != null;
    }
    // The contains check means a different version stored under the same object id is left in
    // place.
    if (object instanceof Identifiable && contains(object)) {
      return objects.remove(((Identifiable) object).getGuid().getObjectId()) != null;
    }
    return false;
  }

  /**
   * @return the object removed, or null if none had the guid's object id
   */
  public T remove(Guid guid) {
    return objects.remove(guid.getObjectId());
  }

  @Override
  public boolean contains(Object object) {
    if (object instanceof Guid) {
      return objects.containsKey(((Guid) object).getObjectId());
    }
    // A guid matches on object id alone; an object must also equal the one stored under its object
    // id.
    return object instanceof Identifiable
        && object.equals(objects.get(((Identifiable) object).getGuid().getObjectId()));
  }

  /**
   * @return the object with the guid's object id, or null
   */
  public T find(Guid guid) {
    return guid == null ? null : objects.get(guid.getObjectId());
  }

  /**
   * @return the one object of a set that holds one, or null if it is empty
   */
  public T singleObject() {
    // The assert is checked only with assertions enabled. Without them, a larger set returns the
    // first object added.
    assert objects.size() <= 1 : "more than one object in the set: " + objects.size();
    return objects.isEmpty() ? null : objects.values().iterator().next();
  }

  @Override
  public Iterator<T> iterator() {
    return objects.values().iterator();
  }

  @Override
  public int size() {
    return objects.size();
  }

  @Override
  public void clear() {
    objects.clear();
  }
}
