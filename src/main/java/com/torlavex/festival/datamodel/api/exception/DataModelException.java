/*
 * Defines an unchecked exception whose cause is named by a Reason constant, each carrying a fixed
 * English message template, some with %1s or %2s slots for context values. Both shorter
 * constructors funnel into the three-argument one, which hands reason, cause and context to
 * UncheckedException. getReason recovers the typed Reason from the superclass field.
 */
package com.torlavex.festival.datamodel.api.exception;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class DataModelException extends UncheckedException
{
  public static final long serialVersionUID = 1L;

  /**
   * Templates with two slots take two context values in order: DATE_ATTRIBUTE_NOT_PARSABLE expects
   * the text and then the pattern, and NO_LOCK expects the operation and then the object.
   */
  public static enum Reason implements ReasonInt
  {
    DATE_ATTRIBUTE_NOT_PARSABLE("cannot parse date: %1s using pattern: %2s"),
    NO_ADAPTER("cannot find an adapter for connection to: %1s"),
    NULL_ENUMERATION_VALUE("attempt was made to set an enumeration value to null"),
    DUPLICATE_ENUMERATION_VALUE("enumeration already contains value: '%1s'"),
    ENUMERATION_VALUE_NOT_PRESENT("'%1s' is not present in the enumeration"),
    ATTRIBUTE_DEFINITION_NOT_ENUMERATION("this attribute definition is not an enumeration"),
    TYPE_SYSTEM_MUST_BE_CREATED("all type system objects (Kinds, Attribute definitions and enumerations) must be created on the server before they can be used"),
    CANNOT_REMOVE_FIXED_DEFINITION("attempt was made to remove a fixed attribute definition from a Kind"),
    ATTRIBUTE_DEFINITION_NOT_AVAILABLE("attribute definition '%1s' is not available on this object"),
    PURGE_BEFORE_SOFTDELETE("attempt was made to purge an object before it had been soft deleted"),
    INVALID_STATE_FOR_SOFT_DELETE("cannot soft delete object.  Current state: %1s"),
    INVALID_STATE_FOR_HARD_DELETE("cannot hard delete object.  Current state: %1s"),
    INVALID_STATE_FOR_UNDELETE("cannot undelete object.  Current state: %1s"),
    INVALID_ACTION_ON_SPECIALIZATION("an invalid action was attempted on a specialized type object"),
    SPECIALIZED_KIND_ALREADY("a specialization of this kind already exists on this container"),
    SPECIALIZED_ATTRIBUTE_DEFINITION_ALREADY("a specialization of this Attribute Definition already exists on this container"),
    NOT_AN_ENUMERATION("an enumeration operation was attempted on an attribute definition which does not have the fundamental type ENUMERATION"),
    INVALID_ENUMERATION_REORDER("an invalid reorder of an enumeration was attempted"),
    INVALID_TYPE_CHANGE("attempt was made to change the type of an Attribute Definition which has already been created on the server"),
    CANNOT_CHANGE_DIFFERENT_OBJECT_INSTANCE("a different object instance representing the same remote object has already been modified"),
    CANNOT_MOVE_OBJECT_WITH_NO_PARENT("an object with no current parent cannot be moved to a new parent"),
    CANNOT_MOVE_OBJECT_OF_THIS_KIND("cannot move an object of kind: %1s"),
    CANNOT_RELEASE_LOCK("cannot remove a lock on a changed object"),
    INVALID_TREE_LOCK("attempt was made to place a tree lock on a new object"),
    CANNOT_CHANGE_TYPE_SYSTEM("attempt was made to modify a type object in a session without a writable type system"),
    UNRESOLVED_ATTRIBUTE_DEFINITION("attempt to use an unresolved attribute definition"),
    INVALID_STATE_CHANGE("an invalid state change was attempted"),
    INVALID_PARAMETER("The given parameter is invalid : %1s"),
    END_OF_VIEW("The search operation reached the end of the view"),
    MULTIPLE_DATA_MODELS_UNSUPPORTED("Multiple data models for a given session are not supported"),
    OBJECT_NOT_FOUND("Object identified by '%1s' was not found."),
    OBJECT_DELETED("Object identified by '%1s' was soft deleted."),
    NO_LOCK("The object is not locked. A lock is required for this operation: operation, object: %1s, %2s"),
    NOT_READABLE("Cannot read object identified by '%1s'."),
    NOT_MODIFIABLE("Cannot modify object identified by '%1s'.");

    private final String message;

    Reason(final String message)
    {
      this.message = message;
    }

    @Override
    public String getMessage()
    {
      return message;
    }
  }

  public DataModelException(final Reason reason)
  {
    // Passes an empty array rather than null as context, so reasons whose template has no slots
    // still give the superclass a non-null array.
    this(reason, (Throwable)null, new Object[0]);
  }

  public DataModelException(final Reason reason, final Object... context)
  {
    // Forwards with no cause, passing the caller's values through as the same array, so they line
    // up with the template slots in the order given.
    this(reason, (Throwable)null, context);
  }

  public DataModelException(final Reason reason, final Throwable throwable, final Object... context)
  {
    // Callers with an underlying failure use this form directly, for example new
    // DataModelException(Reason.OBJECT_NOT_FOUND, cause, guid), which fills the one slot of that
    // template with the guid.
    super(reason, throwable, context);
  }

  @Override
  public Reason getReason()
  {
    // The cast holds for every instance built by this class, because each constructor passes a
    // DataModelException.Reason up to the superclass.
    return (Reason)super.reason;
  }
}
