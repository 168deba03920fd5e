package com.torlavex.festival.rmservices.impl.util;

import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.impl.RmVoBuilderUtils;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Utilities for the Rm services that are unique for the implementation classes.
 * If an Rm service class needs to use some client interface to accomplish a task
 * or if a feature is needed by 2 service classes then remember to consider adding
 * it here, to avoid code duplication.
 * 
 */
public class RmServicesCommons implements ApplicationListener {
    /**
     * An object timestamp to always be accepted in a save
     * Note a timestamp of zero or less is not valid as the system generates timestamps above zero
     */
    public static final long DEFAULT_OBJECT_DATA_TIMESTAMP = -1L;
    
    /**
     * A default baseline index
     */
    public static final BaselineIndexType DEFAULT_BASELINE_INDEX = null;
    
    /**
     * Where to get configuration properties from
     */
    private final Configuration configuration;

    /**
     * A date formatter to parse a date of an attribute value. Cloned before each use
     */
    private SimpleDateFormat dateAttributeValueFormatter;

    /**
     * A date formatter to parse a datetime of an attribute value. Cloned before each use
     */
    private SimpleDateFormat datetimeAttributeValueFormatter;

    /**
     * Construct the commons utils.
     * 
     * @param configuration - where to get configuration properties from
     */
    public RmServicesCommons(Configuration configuration) {
        // The formatters stay null until an InitialConfigurationEvent arrives, so the date
        // conversion below fails with a NullPointerException if it is called before that event.
        this.configuration = configuration;
    }

    /**
     * Create the date formatters to parse the dates that can be found in an attribute value.
     * 
     * @param applicationEvent application event
     */
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        // Other application events are ignored, so the formatters are built once from the server
        // date and datetime patterns and only replaced if another initial configuration event is
        // received.
        if (applicationEvent instanceof InitialConfigurationEvent) {
            String dateAttributeValueTemplate = configuration.getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT);
            this.dateAttributeValueFormatter = new SimpleDateFormat(dateAttributeValueTemplate);
            String datetimeAttributeValueTemplate = configuration.getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
            this.datetimeAttributeValueFormatter = new SimpleDateFormat(datetimeAttributeValueTemplate);
        }
    }

    /**
     * Make a computed time stamp
     * 
     * @param timeString - time or date string with format can be any of the two defined in configuration
     * 
     * @return the time in seconds; a string that cannot be parsed raises a DataModelException
     */
    public long convertDateAttributeValueToLong(String timeString) {
        // Only the length picks the pattern: exactly 10 characters goes to the date pattern,
        // anything else (including an empty string) goes to the datetime pattern. A null string
        // throws a NullPointerException here.
        if (timeString.length() == FestivalConstants.SERVER_DATE_LENGTH) {
            try {
                // no need to synch SimpleDateFormat;
                SimpleDateFormat sdf = (SimpleDateFormat)this.dateAttributeValueFormatter.clone();
                Date date = sdf.parse(timeString);
                // Milliseconds are truncated to whole seconds, e.g. 1700000000999 ms becomes
                // 1700000000, so two times within the same second give the same value.
                return (date.getTime() / 1000);
            } catch (ParseException pe) {
                // The error carries the input and the pattern that was tried, so the message shows
                // which of the two configured formats the string failed against.
                throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, pe,
                        new Object[] { timeString, this.dateAttributeValueFormatter.toPattern() });
            }
        } else {
            // try full date format
            try {
                SimpleDateFormat sdf = (SimpleDateFormat)this.datetimeAttributeValueFormatter.clone();
                Date date = sdf.parse(timeString);
                return (date.getTime() / 1000);
            } catch (ParseException pe) {
                throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, pe,
                        new Object[] { timeString, this.datetimeAttributeValueFormatter.toPattern() });
            }
        }
    }

    /**
     * Make a attribute value, writable and with all computed permissions
     * 
     * @param hierarchyObject the DM hierarchy object
     * @param attributeDefinitionGuid the guid of the attribute to read
     * 
     * @return an attribute value
     */
    public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject, Guid attributeDefinitionGuid) {
        // The attribute definition is looked up on the object's own specialized kind, not on the
        // kind of its container.
        Kind kind = hierarchyObject.getSpecializedKind();
        AttributeDefinition attributeDefinition = kind.getAttributeDefinition(attributeDefinitionGuid);
        return makeAttributeValue(hierarchyObject, attributeDefinition);
    }

    /**
     * Make a attribute value, not writable and with all computed permissions
     * 
     * @param hierarchyObject the DM hierarchy object
     * @param attributeDefinitionGuid the guid of the attribute to read
     * 
     * @return an attribute value
     */
    public AttributeValue makeReadOnlyAttributeValue(HierarchyObject hierarchyObject, Guid attributeDefinitionGuid) {
        Kind kind = hierarchyObject.getSpecializedKind();
        AttributeDefinition attributeDefinition = kind.getAttributeDefinition(attributeDefinitionGuid);
        return makeReadOnlyAttributeValue(hierarchyObject, attributeDefinition);
    }

    /**
     * Make an attribute value for a table cell
     * 
     * The attribute guid is never filled for a table cell.
     * 
     * @param hierarchyObject the hierarchy objects
     * @param attributeDefinition the attribute definition
     * @param provisionalValue the value
     * @return an attribute value
     */
    public AttributeValue makeTableCellAttributeValue(HierarchyObject hierarchyObject,
            AttributeDefinition attributeDefinition, DrmlValue provisionalValue) {
        ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);

        // Unlike calculateAttributeValueUserPermissions, this assumes the object always has a
        // container and throws if getContainer() returns null.
        Kind moduleKind = hierarchyObject.getContainer().getSpecializedKind();

        boolean deleted = hierarchyObject.isSoftDeleted() || hierarchyObject.isHardDeleted();
        boolean isBaselinedDocument = ((moduleKind.getBaseType() == Kind.KindType.BASELINE));
        // The module-level permissions for this attribute are used as the base, and the object
        // permissions are only combined in at the end.
        UserPermissions moduleKindPermissions = moduleKind.getUserPermissions(attributeDefinition.getGuid());

        // Passing true means table cells are never forced read-only by definition; only a baseline
        // or a deleted object restricts them.
        UserPermissions userPermissions = getUserPermissions(hierarchyObject.getUserPermissions(attributeDefinition),
                moduleKindPermissions, isBaselinedDocument, true, deleted);

        // Without read permission the caller's value is replaced by the empty DRML value, so
        // unreadable data is never exposed.
        DrmlValue drmlValue = userPermissions.isReadable() ? provisionalValue : DrmlValueImpl.EMPTY_DRML;

        // A null attribute guid marks this as a table cell value.
        return new AttributeValueImpl(drmlValue,
                attributeDefinition.getDisplayName(), null, valueType, userPermissions);
    }

    /**
     * Make an attribute value for a main column
     * 
     * The attribute guid of the attribute definition is filled in the value.
     * 
     * @param hierarchyObject the hierarchy objects
     * @param attributeDefinition the attribute definition
     * @param provisionalValue the value of the attribute
     * @return an attribute value
     */
    public AttributeValue makeMainColumnAttributeValue(HierarchyObject hierarchyObject,
            AttributeDefinition attributeDefinition, DrmlValue provisionalValue) {
        // Main column values are always treated as editable by definition, even when the attribute
        // is system maintained.
        UserPermissions userPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition, true);

        DrmlValue drmlValue = userPermissions.isReadable() ? provisionalValue : DrmlValueImpl.EMPTY_DRML;

        ValueType vt = RmVoBuilderUtils.makeValueType(attributeDefinition);
        return new AttributeValueImpl(drmlValue, attributeDefinition.getDisplayName(),
                attributeDefinition.getGuid(), vt, userPermissions);
    }

    /**
     * Make a read only attribute value
     * 
     * @param hierarchyObject the DM hierarchy object
     * @param attributeDefinition the attribute definition for the attribute object
     * 
     * @return an attribute value
     */
    public AttributeValue makeReadOnlyAttributeValue(HierarchyObject hierarchyObject,
            AttributeDefinition attributeDefinition) {

        ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);

        // System maintained attributes are marked as not editable by definition, so they always
        // come out read-only.
        UserPermissions userPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition,
                !attributeDefinition.isSystemMaintained());

        // Read-only is enforced last on top of the computed permissions, so readability is kept
        // but write access is always removed.
        UserPermissions readOnlyAttributeValueUserPermissions = userPermissions
                .combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);

        // The value is only fetched from the object when the permissions are readable.
        DrmlValue drmlValue = readOnlyAttributeValueUserPermissions.isReadable() ? hierarchyObject
                .getValue(attributeDefinition) : DrmlValueImpl.EMPTY_DRML;

        return new AttributeValueImpl(drmlValue, attributeDefinition.getDisplayName(),
                attributeDefinition.getGuid(), valueType, readOnlyAttributeValueUserPermissions);
    }

    /**
     * Make an attribute value
     * 
     * @param hierarchyObject the DM hierarchy object
     * @param attributeDefinition the attribute definition for the attribute object
     * 
     * @return an attribute value
     */
    public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject, AttributeDefinition attributeDefinition) {

        ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);

        UserPermissions userPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition,
                !attributeDefinition.isSystemMaintained());

        DrmlValue drmlValue = userPermissions.isReadable() ? hierarchyObject.getValue(attributeDefinition)
                : DrmlValueImpl.EMPTY_DRML;

        return new AttributeValueImpl(drmlValue, attributeDefinition.getDisplayName(),
                attributeDefinition.getGuid(), valueType, userPermissions);
    }

    /**
     * Calculate the attribute value user permissions
     * 
     * @param hierarchyObject the DM hierarchy object
     * @param attributeDefinition the attribute definition for the attribute object
     * @param isEditableByDefinition indicates if this attribute should be editable or madatory readonly regardless of
     *        other user permissions. Most commonly used when system maintained.
     * 
     * 
     * @return the combine attribute value permissions
     */
    public UserPermissions calculateAttributeValueUserPermissions(HierarchyObject hierarchyObject,
            AttributeDefinition attributeDefinition, boolean isEditableByDefinition) {

        // Objects without a container, such as top-level modules, take their permissions context
        // from their own kind.
        Kind moduleKind = (null == hierarchyObject.getContainer()) ? hierarchyObject.getSpecializedKind()
                : hierarchyObject.getContainer().getSpecializedKind();
        boolean deleted = hierarchyObject.isSoftDeleted() || hierarchyObject.isHardDeleted();
        boolean isBaselinedDocument = ((moduleKind.getBaseType() == Kind.KindType.BASELINE));

        UserPermissions objectUserPermissions = hierarchyObject.getUserPermissions(attributeDefinition);

        // The object permissions are restricted first, and then the combined overload narrows them
        // again against the module-kind permissions. Each step can only lower the permissions, so
        // calling the same flags twice has no further effect.
        UserPermissions userPermissions = getUserPermissions(objectUserPermissions, isBaselinedDocument,
                isEditableByDefinition, deleted);

        UserPermissions attrDefPermissions = moduleKind.getUserPermissions(attributeDefinition.getGuid());

        return getUserPermissions(userPermissions, attrDefPermissions,
                isBaselinedDocument, isEditableByDefinition, deleted);
    }

    /**
     * Calculate the user permissions from components
     * 
     * @param objectUserPermissions the user permissions of the object
     * @param attrDefUserPermissions The attribute definition permissions
     * @param isBaselined indicates if the fetched document was baseliened
     * @param isEditableByDefinition indicates if this object may be editable; if false the result is read only
     * @param isDeleted is the primary object deleted
     * 
     * @return effective user permissions
     */
    public UserPermissions getUserPermissions(UserPermissions objectUserPermissions,
            UserPermissions attrDefUserPermissions, boolean isBaselined, boolean isEditableByDefinition,
            boolean isDeleted) {
        // A kind that holds no permissions of its own for the attribute leaves the object's to decide.
        if (null == attrDefUserPermissions) {
            return getUserPermissions(objectUserPermissions, isBaselined, isEditableByDefinition, isDeleted);
        }
        // Having no permissions on the attribute definition wins outright; the object permissions
        // and the flags are not looked at.
        if (attrDefUserPermissions.equals(UserPermissionsImpl.noPermissions)) {
            return UserPermissionsImpl.noPermissions;
        }

        UserPermissions userPermissions = attrDefUserPermissions;

        // Each condition below can only lower permissions, so the order of these checks does not
        // change the result.
        if (!isEditableByDefinition) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        if (isBaselined) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        if (isDeleted) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        // The object permissions are combined last, so the result is never more permissive than
        // either the attribute definition or the object.
        userPermissions = userPermissions.combineToLessPermissivePermissions(objectUserPermissions);
        return userPermissions;
    }

    /**
     * Calculate the user permissions
     * 
     * @param objectUserPermissions the user permissions of the object
     * @param isBaselined indicates if the fetched document was baseliened
     * @param isEditableByDefinition indicates if this object should always be editable with the users other permission
     *        settings
     * @param isDeleted is the primary object deleted
     * 
     * @return effective user permissions
     */
    public UserPermissions getUserPermissions(UserPermissions objectUserPermissions, boolean isBaselined,
            boolean isEditableByDefinition, boolean isDeleted) {

        // This is the same narrowing as the overload above, but without the attribute-definition
        // permissions and without the no-permission shortcut.
        UserPermissions userPermissions = objectUserPermissions;

        if (!isEditableByDefinition) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        if (isBaselined) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        if (isDeleted) {
            userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
        }

        return userPermissions;
    }
}
