package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The guid of an item of an ERS repository. Its string form is
 * <pre>
 *   AB&lt;database&gt;-&lt;module&gt;[-&lt;item&gt;][:&lt;version&gt;]
 * </pre>
 * where database is the repository's database id ([0-9a-z]+), module is a type letter and the module's index in the
 * database (D database root, F folder, P project, M document, L link module; e.g. "M4"), item names something inside
 * the module (see below) and version is the hexadecimal baseline index of a baselined document and its contents
 * (absent for the live item). Items: "12" the object with absolute number 12; "K3", "A3", "T3", "T3m", "V3" kind,
 * attribute definition, attribute type (m: its multi-valued variant) and view 3; "M4.2~M5.7" the link from object 2 of
 * document 4 to object 7 of document 5 (the guid's module is then the link module); "12X5" discussion 5 on object 12
 * ("X5" on the module itself, "12X" a new one), "12C9" comment 9 ("12C" a new one), "12XS" and "12XL" the set of the
 * object's discussions and its locator, "12X5CS" the comments of discussion 5, "XI" the discussion indicators of a
 * document. A baseline's item is an item of its own, frozen, not a revision of the live one: the object id is the
 * whole string, version included, so isEqualId tells a baseline's item from the live one, and isVersionOf takes
 * them as versions of one item.
 */
@ThreadSafe
@Immutable
public class ErsGuid implements Guid, Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_PREFIX = "AB";

    /** Module type letters. */
    public static final char DATABASE = 'D';
    public static final char FOLDER = 'F';
    public static final char PROJECT = 'P';
    public static final char DOCUMENT = 'M';
    public static final char LINK_MODULE = 'L';

    /**
     * Only the item's alphabet is checked here; its shape is told by OBJECT_ITEM, LINK_ITEM and
     * DISCUSSION_ITEM, so a guid such as "AB1-M4-K3" parses yet matches none of them.
     */
    private static final Pattern OBJECT_ID = Pattern.compile("AB([0-9a-z]+)-([DFPML])([0-9]+)(?:-([0-9A-Za-z.~]+))?");
    /**
     * Empty, or hex digits with at most one trailing ':'. The string is split at its first ':', so
     * "AB1-M4:1:" leaves "1:" here and gives version 1.
     */
    private static final Pattern VERSION = Pattern.compile("([0-9a-fA-F]*):?");
    static final Pattern OBJECT_ITEM = Pattern.compile("[0-9]+");
    static final Pattern LINK_ITEM = Pattern.compile("([DFPML][0-9]+)\\.([0-9]+)~([DFPML][0-9]+)\\.([0-9]+)");
    static final Pattern DISCUSSION_ITEM = Pattern.compile("([0-9]*)X([0-9]*)");

    private final String objectId;
    private final String version;
    private final String databaseId;
    private final char moduleType;
    private final String moduleIndex;
    private final String item;

    /**
     * A trailing ':' (as left by a guid undecorated in the web tier) is ignored, so "X:" names the live item and
     * "X:1:" baseline 1. Throws InternalException INVALID_GUID for any other string.
     */
    public ErsGuid(String guidString) {
        if (guidString == null) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, guidString);
        }
        int colon = guidString.indexOf(':');
        String id = colon < 0 ? guidString : guidString.substring(0, colon);
        String ver = colon < 0 ? "" : guidString.substring(colon + 1);
        Matcher m = OBJECT_ID.matcher(id);
        Matcher v = VERSION.matcher(ver);
        if (!m.matches() || !v.matches()) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, guidString);
        }
        ver = v.group(1);
        // "0" and "" both name the live item, so both are kept as unversioned.
        this.version = (ver.length() == 0 || Long.parseLong(ver, 16) == 0L) ? "" : Long.toHexString(Long.parseLong(ver, 16));
        // objectId is the canonical string, with the normalised version and no trailing ':';
        // toString, equals and hashCode all rest on it.
        this.objectId = id + versionSuffix();
        this.databaseId = m.group(1);
        this.moduleType = m.group(2).charAt(0);
        this.moduleIndex = m.group(3);
        this.item = m.group(4);
    }

    public String getObjectId() {
        return objectId;
    }

    public long getVersion() {
        return version.length() == 0 ? 0L : Long.parseLong(version, 16);
    }

    public boolean isVersioned() {
        return version.length() > 0;
    }

    public boolean isEqualId(Guid guid) {
        return guid != null && objectId.equals(guid.getObjectId());
    }

    /**
     * True for any version of the same item, the live one included.
     */
    public boolean isVersionOf(Guid guid) {
        // Only another ErsGuid can qualify. Both sides are reduced to their live guid, so
        // "AB1-M4:3" and "AB1-M4:5" are both versions of "AB1-M4".
        return guid instanceof ErsGuid && getLiveGuid().equals(((ErsGuid) guid).getLiveGuid());
    }

    /**
     * The live item (no version) is later than any of its baselines.
     */
    public boolean isLaterThan(Guid guid) {
        // A live item ranks as Long.MAX_VALUE, so "AB1-M4:3" is earlier than "AB1-M4"; two live
        // guids are neither earlier nor later than each other.
        return isVersionOf(guid) && order(this) > order(guid);
    }

    public boolean isEarlierThan(Guid guid) {
        return isVersionOf(guid) && order(this) < order(guid);
    }

    /**
     * @return the live item of which this guid names a baseline's item (this guid itself for a live item)
     */
    public ErsGuid getLiveGuid() {
        return isVersioned() ? new ErsGuid(modulePart() + (item == null ? "" : "-" + item)) : this;
    }

    private static long order(Guid guid) {
        return guid.isVersioned() ? guid.getVersion() : Long.MAX_VALUE;
    }

    /**
     * True for a document (a module file), live or baselined.
     */
    public boolean isModule() {
        return moduleType == DOCUMENT && item == null;
    }

    /**
     * The routing key of requests about this item: the guid of its module, so all requests about a document and its
     * objects go the same way. A link is routed by its source's document.
     */
    public String getModuleDataIdentifier() {
        // A link's own module is the link module, so "AB1-L3-M4.2~M5.7" is routed by its source
        // "AB1-M4-2", i.e. as "AB1-M4".
        if (isSynthesisedLink()) {
            return getSynthesisedLinkSource().getModuleDataIdentifier();
        }
        return getModuleGuid().toString();
    }

    /**
     * @return true if this guid names a link made up from the ends written in an object's links
     */
    public boolean isSynthesisedLink() {
        return item != null && LINK_ITEM.matcher(item).matches();
    }

    /**
     * @return the guid of the link's source object
     */
    public ErsGuid getSynthesisedLinkSource() {
        Matcher m = linkMatcher();
        // The end keeps this guid's database and version: "AB1-L3-M4.2~M5.7:2" gives source
        // "AB1-M4-2:2".
        return make(m.group(1), m.group(2));
    }

    ErsGuid getSynthesisedLinkTarget() {
        Matcher m = linkMatcher();
        return make(m.group(3), m.group(4));
    }

    private Matcher linkMatcher() {
        Matcher m = item == null ? null : LINK_ITEM.matcher(item);
        if (m == null || !m.matches()) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, toString());
        }
        return m;
    }

    private ErsGuid make(String module, String absoluteNumber) {
        return new ErsGuid(TYPE_PREFIX + databaseId + "-" + module + "-" + absoluteNumber + versionSuffix());
    }

    /**
     * @return the document this item belongs to (the document itself for a document), or null outside documents
     */
    public Guid getContainingDocument() {
        if (isSynthesisedLink()) {
            return getSynthesisedLinkSource().getContainingDocument();
        }
        return moduleType == DOCUMENT ? getModuleGuid() : null;
    }

    /**
     * @return the guid of the object with this absolute number in this guid's module, of the same version
     */
    public ErsGuid getObject(Integer absoluteNumber) {
        return new ErsGuid(modulePart() + "-" + absoluteNumber + versionSuffix());
    }

    /**
     * @return the guid of this item's module, of the same version
     */
    public ErsGuid getModuleGuid() {
        return item == null ? this : new ErsGuid(modulePart() + versionSuffix());
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public char getModuleType() {
        return moduleType;
    }

    public String getModuleIndex() {
        return moduleIndex;
    }

    /**
     * @return the part naming something inside the module, or null for the module itself
     */
    public String getItem() {
        return item;
    }

    String modulePart() {
        return TYPE_PREFIX + databaseId + "-" + moduleType + moduleIndex;
    }

    String versionSuffix() {
        return version.length() == 0 ? "" : ":" + version;
    }

    /**
     * Makes the guid of the link between two objects held in a link module. The source and target must be objects of
     * documents in the link module's database.
     */
    public static ErsGuid createLinkGuid(Guid source, Guid target, Guid linkModule) {
        ErsGuid src = new ErsGuid(source.toString());
        ErsGuid tgt = new ErsGuid(target.toString());
        ErsGuid module = new ErsGuid(linkModule.toString());
        if (src.item == null || tgt.item == null || !OBJECT_ITEM.matcher(src.item).matches()
                || !OBJECT_ITEM.matcher(tgt.item).matches()) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, source + "~" + target);
        }
        // The link module gives database, type and index, the source gives the version; the ends'
        // own databases are not kept. E.g. "AB1-M4-2", "AB1-M5-7" and "AB1-L3" give
        // "AB1-L3-M4.2~M5.7".
        return new ErsGuid(module.modulePart() + "-" + src.moduleType + src.moduleIndex + "." + src.item + "~"
                + tgt.moduleType + tgt.moduleIndex + "." + tgt.item + src.versionSuffix());
    }

    /**
     * Makes the guid of the multi-valued variant of an attribute type.
     */
    public static ErsGuid createMultiAttrTypeGuid(Guid singleValuedType) {
        ErsGuid single = new ErsGuid(singleValuedType.toString());
        // The live guid is used so that "m" lands before the version: "AB1-M4-T3:2" gives
        // "AB1-M4-T3m:2".
        return new ErsGuid(single.getLiveGuid() + "m" + single.versionSuffix());
    }

    @Override
    public String toString() {
        return objectId;
    }

    /**
     * Two guids are equal when they name the same item at the same version.
     */
    @Override
    public boolean equals(Object other) {
        // The version is part of the string, so a baseline's item never equals the live one, and
        // no other Guid class ever equals an ErsGuid.
        return other instanceof ErsGuid && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
